/*
 * Scripts run only on a non-null view; c inserts the state unquoted into the call.
 */
package com.integralads.avid.library.inmobi;

import android.webkit.WebView;

/**
 * Stand-in for the ad-verification library's script helper that WebViewSessionBridge calls (the
 * library is outside code that can't be had). It runs scripts in the bridged web view.
 */
public class a_2 {

	/** Runs the script in the view's page, when there is a view; the page's URL stays. */
	public static void a(WebView view, String script) {
		if (view != null) {
			view.evaluateJavascript(script, null);
		}
	}

	/** Whether the view has loaded a page the bridge can talk to. */
	public static boolean a(WebView view) {
		return view != null && view.getUrl() != null;
	}

	/** Hands the media state to the page's setMediaState. */
	public static void c(WebView view, String state) {
		a(view, "setMediaState(" + state + ")");
	}
}
