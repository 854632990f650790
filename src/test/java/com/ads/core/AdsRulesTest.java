package com.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ads.core.model.AdConfigs;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config parser and readers of AdLoader, the rotation's repeat, and AdUtils.buildPackageName. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

	@Test
	public void parserSkipsEmptyRotationsAndInstalledTargetsAndReadersFallBack() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AdLoader loader = new AdLoader(new WeakReference<Context>(app), BannerAdView.AdType.Banner);
		assertEquals(300, loader.getReloadSeconds());
		assertTrue(loader.shouldShowDefaultAd());

		loader.onConfigReceived(new JSONObject("{ads: {banner: ["
				+ "{time: 0, repeat: 1, ration: [{name: a, network: house}]},"
				+ "{time: 5, repeat: 0, ration: [{name: b, network: house}]},"
				+ "{time: 5, repeat: 2, ration: [{name: own, network: image, extras: {targetPackage: '"
				+ app.getPackageName() + "'}}, {name: c, network: house, cpm: 1.5, closeSeconds: 9}]}]},"
				+ "config: {reload: 120, ShowDefaultAd: false, DefaultAdRefresh: 'soon'}}"));

		assertEquals(1, loader.rotations.size());
		AdConfigs rotation = loader.rotations.get(0);
		assertEquals(1, rotation.rations.size());
		assertEquals("c", rotation.rations.get(0).name);
		assertEquals(9, rotation.rations.get(0).closeSeconds);
		assertEquals(120, loader.getReloadSeconds());
		assertFalse(loader.shouldShowDefaultAd());
		assertEquals(20, loader.getDefaultRefreshSeconds());

		// The first ration comes back while repeat lasts, from the top again, then null.
		rotation.position = 1;
		assertSame(rotation.rations.get(0), rotation.getNextRation(app));
		assertEquals(0, rotation.position);
		assertSame(rotation.rations.get(0), rotation.getNextRation(app));
		assertNull(rotation.getNextRation(app));
	}

	@Test
	public void packageNameHasTwoSegmentsOfFourToSixLetters() {
		String name = AdUtils.buildPackageName("order-1", "product-1");
		assertTrue(name, name.matches("com\\.[a-z]{4,6}\\.[a-z]{4,6}"));
		assertEquals(name, AdUtils.buildPackageName("order-1", "product-1"));
	}
}
