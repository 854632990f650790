/*
 * Holds static, process-wide state for the controls: an enable flag per button, the key-code table
 * that key indexes look up, the DPad layout mode, and fields for screen positions and radii.
 */
package com.renvalin.controls;

import android.graphics.Point;

/**
 * Global static configuration shared by the touch controls: key codes, layout mode and enable flags.
 */
public final class ControlState {
	public static boolean buttonAEnabled = false;
	public static boolean buttonBEnabled = false;
	public static boolean buttonEEnabled = false;
	public static boolean buttonCEnabled = false;
	public static boolean buttonDEnabled = false;
	public static boolean buttonFEnabled = false;
	public static boolean buttonGEnabled = false;
	public static boolean buttonHEnabled = false;
	public static boolean buttonIEnabled = false;
	public static boolean buttonJEnabled = false;
	public static boolean buttonKEnabled = false;
	public static boolean menuEnabled = false;
	public static boolean pauseEnabled = false;
	
	/**
	 * Indexed by keyIndex values; DPad uses 0 to 8, with 0 when there is no direction.
	 */
	public static final int[] keyCodes = new int[23];
	public static int layoutMode = 0;
	// 0 = all four directions
	// 1 = left/right only
	// 2 = up/down only
	
	public static void setKeyCodes(int[] data) {
		// Copies exactly 23 entries, so data shorter than that throws
		// ArrayIndexOutOfBoundsException, and any extra entries are ignored.
		for (int i=0; i<keyCodes.length; i++) {
			keyCodes[i] = data[i];
		}
	}
	
	public static int keyCodeAt(int keyIdx) {
		// No range check: a keyIdx outside 0 to 22 throws.
		return keyCodes[keyIdx];
	}
	
	public static final int[] keyCodesBackup = new int[23];

	public static Point dpadCenter;
	public static int dpadRadius;
	public static int dpadOffset;
	public static int dpadHitRadius;

	public static Point leftPos, rightPos;
	public static int leftRadius, rightRadius;

	public static Point aPos, bPos, cPos, dPos, ePos, fPos, gPos, hPos;
	public static int buttonRadius;
	public static int buttonGap;

	public static Point menuPos;
	public static int menuRadius;
	public static Point pausePos;
	public static int pauseRadius;
	public static Point jPos;
	public static int jRadius;
	public static Point kPos;
	public static int kRadius;
	
}
