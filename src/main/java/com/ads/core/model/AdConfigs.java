/*
 * Holds the ration list and the counters of one rotation.
 */
package com.ads.core.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * One rotation: rations tried in order, shown again from the first one repeat times, each for
 * time seconds.
 */
public final class AdConfigs {
	public int time;
	public int repeat;
	/** Index of the ration being tried; BannerAdView moves it down on a failure. */
	public int position;
	public ArrayList<AdConfig> rations = new ArrayList<AdConfig>();

	/**
	 * The first ration again while repeat lasts, then null.
	 */
	public AdConfig getNextRation(Context context) {
		// Each call uses up one repeat and resets position to 0. With repeat 2, two calls return
		// the first ration and the third returns null.
		if (rations.isEmpty() || repeat <= 0) return null;
		repeat--;
		position = 0;
		return rations.get(0);
	}
}
