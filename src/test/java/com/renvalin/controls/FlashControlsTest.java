package com.renvalin.controls;

import static com.renvalin.flash.FlashGameTest.touch;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashControlsTest {

	@Test
	public void leavingAButtonReleasesItsKeyAndTheSpecialButtonFiresOncePerPress() {
		Display.screenWidth = 800;
		Display.screenHeight = 480;
		int[] codes = new int[23];
		codes[11] = KeyEvent.KEYCODE_Z;
		ControlState.setKeyCodes(codes);
		final List<KeyEvent> keys = new ArrayList<KeyEvent>();
		final int[] counts = new int[2];
		FlashInputView view = new FlashInputView(RuntimeEnvironment.getApplication());
		view.setFlashTouchListener(new FlashInputView.TouchListener() {
			public void onTouch(MotionEvent event) {
				counts[0]++;
			}

			public void onKey(KeyEvent key) {
				keys.add(key);
			}
		});
		view.getVKeypad().listener = new ControlManager.Listener() {
			public void onEvent() {
				counts[1]++;
			}
		};

		// the right button of the diamond, then off it onto no control
		touch(view, MotionEvent.ACTION_DOWN, 728, 312);
		touch(view, MotionEvent.ACTION_MOVE, 400, 100);
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_Z, keys.get(1).getKeyCode());
		assertEquals(0, counts[0]);
		touch(view, MotionEvent.ACTION_UP, 400, 100);

		// a press that slides off the special button, then two that stay on it: each fires once
		touch(view, MotionEvent.ACTION_DOWN, 72, 72);
		touch(view, MotionEvent.ACTION_MOVE, 400, 100);
		touch(view, MotionEvent.ACTION_UP, 400, 100);
		for (int press = 0; press < 2; press++) {
			touch(view, MotionEvent.ACTION_DOWN, 72, 72);
			touch(view, MotionEvent.ACTION_MOVE, 75, 75);
			touch(view, MotionEvent.ACTION_UP, 75, 75);
		}
		assertEquals(3, counts[1]);
		assertEquals(2, keys.size());
	}
}
