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
import info.selnorex.ads.InsAdvActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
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

/** The fullscreen ad that GameEntry2Activity starts, and the next cycle's after Play. */
@RunWith(RobolectricTestRunner.class)
public class AdsFullscreenTest {

	// Priority 3 names an activity the app lacks and never loads; priority 2 beats priority 1.
	private static final List<String> ADS = Arrays.asList("info.selnorex.ads.MissingActivity",
			AdsNotifyActivity.class.getName(), MoreGameActivity.class.getName());

	@After
	public void tearDown() {
		StubServer.stop();
		StubServer.root = new File("stubs/www");
	}

	@Test
	public void opensTheHighestPriorityLoadedAdAndTheNextCycleTakesTheNewConfig() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FullscreenAdManager.init(RuntimeEnvironment.getApplication()); // no cycle left from another test
		Activity activity = Robolectric.buildActivity(GameEntry2Activity.class).create().get();
		assertEquals(AdsNotifyActivity.class.getName(), shownAd(activity));

		// the served config now has the priority-1 ad and one of a network the app has no adapter for
		File ads = new File(Files.createTempDirectory("www").toFile(), "ads.example/config/ads.json");
		ads.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(ads)) {
			out.write("{\"ads\": {\"fullscreen\": {\"time\": 3, \"ration\": [{\"ad\": {\"name\": \"video\", "
					+ "\"network\": \"video\"}, \"priority\": 2}, {\"ad\": {\"name\": \"more-games\", "
					+ "\"network\": \"house\", \"className\": \"" + MoreGameActivity.class.getName() + "\"}, \"priority\": 1}]}}}");
		}
		StubServer.root = ads.getParentFile().getParentFile().getParentFile();
		MoreGameActivityTest.waitFor(() -> false, 500); // the first cycle ends after it shows its ad
		Activity step = Robolectric.buildActivity(InsAdvActivity.class).create().get();
		assertEquals(MoreGameActivity.class.getName(), shownAd(step));
	}

	/** The first of the config's ads that the running cycle opens, waiting up to ten seconds. */
	private static String shownAd(Activity activity) throws Exception {
		String shown = null;
		for (int i = 0; i < 200 && shown == null; i++) {
			MoreGameActivityTest.waitFor(() -> false, 50);
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (shown == null && intent.getComponent() != null && ADS.contains(intent.getComponent().getClassName())) {
					shown = intent.getComponent().getClassName();
				}
			}
		}
		return shown;
	}
}
