/*
 * Covers two small screens: InstallFlashActivity's button starts a market view intent for the
 * player's package, and once an ad failure has been reported, stopping the screen starts
 * MaskActivity. MaskActivity finishes two seconds after it resumes.
 */
package com.renvalin.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mmgames.tuga.md_sonic3.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The install screen and the mask screen. */
@RunWith(RobolectricTestRunner.class)
public class FlashScreensTest {

	@Test
	public void installButtonOpensMarketAndAnAdFailureMasksOnStop() {
		// The controller is kept so the same instance can later be paused and stopped.
		ActivityController<InstallFlashActivity> c = Robolectric.buildActivity(InstallFlashActivity.class).setup();
		InstallFlashActivity install = c.get();
		install.findViewById(R.id.button_install_flash).performClick();
		Intent market = shadowOf(install).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.adobe.flashplayer", market.getDataString());

		// The failure is reported while resumed; the mask is expected only after pause, stop and a
		// looper drain.
		install.onAdFailed();
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MaskActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void maskClosesTwoSecondsAfterEachResume() {
		ActivityController<MaskActivity> c = Robolectric.buildActivity(MaskActivity.class).setup();
		// 1900 ms and then 100 more straddle the two-second delay: still open at 1.9 s, finishing
		// at 2.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(c.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(c.get().isFinishing());
	}
}
