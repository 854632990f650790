package com.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.ads.core.banner.LinkBannerAd;
import com.renvalin.flash.InstallFlashActivity;

import info.selnorex.MoreGameActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The top banner of InstallFlashActivity against the served ad config. */
@RunWith(RobolectricTestRunner.class)
public class AdsBannerTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static BannerAdView topBanner(Activity activity) {
		int id = activity.getResources().getIdentifier("adv_container", "id", activity.getPackageName());
		return (BannerAdView) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
	}

	@Test
	public void topBannerShowsServedRationPassingOverTheFailingOneAndCloses() throws Exception {
		StubServer.start();
		Activity activity = Robolectric.setupActivity(InstallFlashActivity.class);
		final BannerAdView banner = topBanner(activity);
		MoreGameActivityTest.waitFor(() -> banner.activeRation != null, 10000);

		// The rotation's first ration has no image on the server: the second one is shown.
		assertEquals("image-promo", banner.activeRation.name);
		assertTrue(banner.getChildAt(0) instanceof LinkBannerAd);
		CloseButtonView close = (CloseButtonView) banner.getChildAt(1);

		close.performClick();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void configServerDownShowsNoBanner() throws Exception {
		StubServer.stop();
		Activity activity = Robolectric.setupActivity(InstallFlashActivity.class);
		final BannerAdView banner = topBanner(activity);
		MoreGameActivityTest.waitFor(() -> false, 3000);

		assertEquals(0, banner.getChildCount());
		assertFalse(activity.isFinishing());
	}
}
