/*
 * Hook points that callers invoke during ad setup and rotation; every method returns at once and
 * has no effect.
 */
package com.ads.common;

import android.app.Activity;
import android.content.Context;

import com.ads.core.model.AdConfig;

/**
 * Per-network steps around a ration: a network's SDK set up before a fullscreen load, a ration
 * reported when a rotation moves on to it, a rotation held back after a click. The networks here
 * are the app's own banners and its interstitial activity, which need none of them.
 */
public final class AdHelper {

	public static void prepare(Activity activity, AdConfig ration) {
	}

	public static void sendRation(Context context, AdConfig ration) {
	}

	public static void scheduleRotate(Context context, int delayMillis) {
	}
}
