/*
 * Static screen metrics and the controls flag, which other classes set and read, plus loading of
 * control images by file name.
 */
package com.renvalin.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.selnorex.engineinterface.GameEngineUtil;

/**
 * Screen size and density the controls are laid out for, and whether a flash game shows them.
 */
public final class Display {
	public static int screenWidth;
	public static int screenHeight;
	public static int densityDpi;
	public static boolean controlsEnabled = false;

	/**
	 * A control image from the folder GameEngineUtil.copyGamePadRes unpacks res/raw/inputs into;
	 * null when it is not there.
	 */
	public static Bitmap loadBitmap(String name) {
		// decodeFile returns null instead of throwing when the file is missing or cannot be
		// decoded.
		return BitmapFactory.decodeFile(GameEngineUtil.getInputResDir() + name);
	}
}
