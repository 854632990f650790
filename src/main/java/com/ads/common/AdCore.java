/*
 * Each requestLoad starts its own thread, which downloads and parses the config and then calls
 * every registered Callback on that same thread. register and the snapshot in listeners() share
 * the class lock. Because delivery walks a copy of the set, a callback can register others during
 * delivery without disturbing the loop. init just calls requestLoad, and any I/O or JSON error
 * ends that thread silently.
 */
package com.ads.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Fetches the ad config JSON in the background and hands it to every registered listener. A failed
 * fetch reaches no one.
 */
public final class AdCore {

	public static boolean debug = false;

	private static final String CONFIG_URL = "http://ads.example/config/ads.json";

	/**
	 * Weak, so a banner's loader goes with its view; registering twice keeps one entry.
	 */
	private static final Set<Callback> listeners = Collections.newSetFromMap(new WeakHashMap<Callback, Boolean>());

	public static interface Callback {
		void onConfigReceived(JSONObject config);
	}

	/**
	 * A callback added while a download is in flight is still called for that download, as long as
	 * it is added before the snapshot is taken.
	 */
	public static synchronized void register(Callback... callbacks) {
		listeners.addAll(Arrays.asList(callbacks));
	}

	private static synchronized ArrayList<Callback> listeners() {
		return new ArrayList<Callback>(listeners);
	}

	public static void init(Context context) {
		requestLoad(context);
	}

	public static void requestLoad(Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject config = new JSONObject(fetch(CONFIG_URL));
					for (Callback callback : listeners()) {
						callback.onConfigReceived(config);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Reads the whole body and decodes it as UTF-8, with 15-second connect and read limits. An
	 * error status makes getInputStream throw, and that exception reaches requestLoad's catch. The
	 * finally block disconnects in every case.
	 */
	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
