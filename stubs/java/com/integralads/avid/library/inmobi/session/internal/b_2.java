/*
 * b returns the context given at construction.
 */
package com.integralads.avid.library.inmobi.session.internal;

import org.json.JSONObject;

/**
 * Stand-in for the ad-verification library's ad session that WebViewSessionBridge reports to (the
 * library is outside code that can't be had): it holds the session context handed to the page.
 */
public class b_2 {

	private final JSONObject context;

	public b_2(JSONObject context) {
		this.context = context;
	}

	public JSONObject b() {
		return context;
	}
}
