package com.ads.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import info.selnorex.GameEntry2Activity;
import info.selnorex.MoreGameActivity;
import info.selnorex.MoreGameActivityTest;
import info.selnorex.ads.AdsNotifyActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The fullscreen ad that GameEntry2Activity starts. */
@RunWith(RobolectricTestRunner.class)
public class AdsFullscreenTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void opensTheHighestPriorityLoadedAd() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FullscreenAdManager.init(RuntimeEnvironment.getApplication()); // no cycle left from another test
		Activity activity = Robolectric.buildActivity(GameEntry2Activity.class).create().get();

		// Priority 3 names an activity the app lacks and never loads; priority 2 beats priority 1.
		List<String> ads = Arrays.asList("info.selnorex.ads.MissingActivity", AdsNotifyActivity.class.getName(),
				MoreGameActivity.class.getName());
		String shown = null;
		for (int i = 0; i < 200 && shown == null; i++) {
			MoreGameActivityTest.waitFor(() -> false, 50);
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (shown == null && intent.getComponent() != null && ads.contains(intent.getComponent().getClassName())) {
					shown = intent.getComponent().getClassName();
				}
			}
		}
		assertEquals(AdsNotifyActivity.class.getName(), shown);
	}
}
