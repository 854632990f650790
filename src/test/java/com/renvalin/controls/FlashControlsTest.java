package com.renvalin.controls;

import static com.renvalin.flash.FlashGameTest.touch;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashControlsTest {

	@Before
	public void setUp() {
		Display.screenWidth = 800;
		Display.screenHeight = 480;
	}

	@Test
	public void leavingAButtonReleasesItsKeyAndTheSpecialButtonFiresOncePerPress() {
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

	@Test
	public void liftingOneFingerReleasesOnlyItsButtonAndTheUpDownPadSendsNoSideKey() {
		int[] codes = new int[23];
		codes[2] = KeyEvent.KEYCODE_DPAD_RIGHT;
		codes[11] = KeyEvent.KEYCODE_Z;
		ControlState.setKeyCodes(codes);
		final List<KeyEvent> keys = new ArrayList<KeyEvent>();
		FlashInputView.TouchListener listener = new FlashInputView.TouchListener() {
			public void onTouch(MotionEvent event) {
			}

			public void onKey(KeyEvent key) {
				keys.add(key);
			}
		};
		FlashInputView view = new FlashInputView(RuntimeEnvironment.getApplication());
		view.setFlashTouchListener(listener);

		// a first finger on no control, the second on the right button, the third on the lower one
		touch(view, MotionEvent.ACTION_DOWN, 400, 100);
		touch(view, MotionEvent.ACTION_POINTER_2_DOWN, 400, 100, 728, 312);
		touch(view, MotionEvent.ACTION_POINTER_3_DOWN, 400, 100, 728, 312, 632, 408);
		keys.clear();
		touch(view, MotionEvent.ACTION_POINTER_2_UP, 400, 100, 728, 312, 632, 408);
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.ACTION_UP, keys.get(0).getAction());
		assertEquals(KeyEvent.KEYCODE_Z, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(1).getAction());

		// up/down layout: a touch right of the pad's centre is no direction
		ControlState.layoutMode = 2;
		try {
			keys.clear();
			view = new FlashInputView(RuntimeEnvironment.getApplication());
			view.setFlashTouchListener(listener);
			touch(view, MotionEvent.ACTION_DOWN, 120, 360);
			assertEquals(1, keys.size());
			assertEquals(0, keys.get(0).getKeyCode());
		} finally {
			ControlState.layoutMode = 0;
		}
	}

	/** A touch with one pointer per x, y pair, pointer ids counting from 0. */
	private static void touch(FlashInputView view, int action, int... xy) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
