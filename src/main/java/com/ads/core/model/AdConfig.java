/*
 * Builds one ration from JSON using only opt getters, so absent or mistyped keys fall back to
 * defaults instead of throwing.
 */
package com.ads.core.model;

import com.ads.core.adapter.AdAdapter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * One ration: an ad of one network. null gives the empty ration.
 */
public final class AdConfig {
	public String name;
	public String network;
	public String className;
	/** Network settings, e.g. image, link, url, border and targetPackage. */
	public HashMap<String, String> extras = new HashMap<String, String>();
	public double cpm;
	public int closeSeconds;
	public int priority;
	public int weight;
	/** The fullscreen adapter, set once it has loaded without throwing. */
	public AdAdapter adapter;

	public AdConfig(JSONObject json) {
		// A null object leaves the defaults: null strings, zero numbers and an empty extras map.
		if (json == null) return;
		name = json.optString("name", null);
		network = json.optString("network", null);
		className = json.optString("className", null);
		cpm = json.optDouble("cpm", 0.0);
		// A missing closeSeconds or weight reads as 0.
		closeSeconds = json.optInt("closeSeconds");
		weight = json.optInt("weight");
		JSONObject extra = json.optJSONObject("extras");
		if (extra != null) {
			for (Iterator<String> keys = extra.keys(); keys.hasNext();) {
				String key = keys.next();
				// Each value is stored as its string form, so a number 5 becomes "5" and a nested
				// object becomes its JSON text.
				extras.put(key, extra.optString(key));
			}
		}
	}
}
