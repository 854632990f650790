package com.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ads.core.banner.LinkBannerAd;
import com.renvalin.flash.InstallFlashActivity;

import info.selnorex.MoreGameActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The top banner of InstallFlashActivity against the served ad config. */
@RunWith(RobolectricTestRunner.class)
public class AdsBannerTest {

	@After
	public void tearDown() {
		StubServer.stop();
		StubServer.root = new File("stubs/www");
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

	@Test
	public void aRationWithNoAdapterLeavesTheShownBannerAndAClosedScreenLeavesNoThread() throws Exception {
		File root = Files.createTempDirectory("www").toFile();
		File image = new File(root, "ads.example/banner/promo.png");
		image.getParentFile().mkdirs();
		Files.copy(new File("stubs/www/ads.example/banner/promo.png").toPath(), image.toPath());
		File ads = new File(root, "ads.example/config/ads.json");
		ads.getParentFile().mkdirs();
		// the second rotation's ration is of a network the app has no adapter for
		Files.write(ads.toPath(), ("{\"ads\": {\"banner\": [{\"time\": 1, \"repeat\": 1, \"ration\": [{\"name\": \"image-promo\", "
				+ "\"network\": \"image\", \"extras\": {\"image\": \"http://ads.example/banner/promo.png\"}}]}, "
				+ "{\"time\": 1, \"repeat\": 1, \"ration\": [{\"name\": \"video\", \"network\": \"video\"}]}]}}}").getBytes());
		StubServer.root = root;
		StubServer.start();
		ActivityController<InstallFlashActivity> controller = Robolectric.buildActivity(InstallFlashActivity.class).setup();
		final BannerAdView banner = topBanner(controller.get());
		MoreGameActivityTest.waitFor(() -> banner.activeRation != null, 10000);

		// a second later the video ration fails; the image banner still shown keeps its picture
		MoreGameActivityTest.waitFor(() -> false, 2500);
		assertEquals("image-promo", banner.activeRation.name);
		assertNotNull(((ImageView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getDrawable());

		controller.pause().stop().destroy();
		final ThreadPoolExecutor scheduler = (ThreadPoolExecutor) banner.scheduler;
		MoreGameActivityTest.waitFor(() -> scheduler.getPoolSize() == 0, 15000);
		assertEquals(0, scheduler.getPoolSize());
	}
}
