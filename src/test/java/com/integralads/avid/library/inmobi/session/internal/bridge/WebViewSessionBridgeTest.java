package com.integralads.avid.library.inmobi.session.internal.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.integralads.avid.library.inmobi.session.internal.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewSessionBridgeTest {

	/** A web view that keeps every script run in its page. */
	static class PageView extends WebView {
		final List<String> scripts = new ArrayList<String>();

		PageView() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	@Test
	public void queuedEventsReachTheReadyPageInOrderAndStopOnceDetached() throws Exception {
		WebViewSessionBridge bridge = new WebViewSessionBridge(new b_2(new JSONObject("{\"id\":\"s1\"}")));
		final int[] readyCalls = new int[1];
		bridge.setListener(new WebViewSessionBridge.SessionListener() {
			public void onSessionReady() {
				readyCalls[0]++;
			}
		});
		bridge.publishOrQueueEvent("AdStarted", new JSONObject("{\"volume\":1}"));
		bridge.publishOrQueueEvent("AdPaused", null);
		bridge.markDeferredReady();

		// a view with no page yet gets the session context, and nothing else
		PageView view = new PageView();
		bridge.setWebView(view);
		assertEquals(Arrays.asList("setAvidAdSessionContext({\"id\":\"s1\"})"), view.scripts);
		assertEquals(0, readyCalls[0]);

		view.loadUrl("about:blank");
		bridge.refresh();
		assertEquals(Arrays.asList("setAvidAdSessionContext({\"id\":\"s1\"})",
				"setAvidAdSessionContext({\"id\":\"s1\"})",
				"publishReadyEventForDeferredAdSession()",
				"publishVideoEvent(\"AdStarted\",{\"volume\":1})",
				"publishVideoEvent(\"AdPaused\")"), view.scripts);
		assertEquals(1, readyCalls[0]);

		bridge.publishOrQueueEvent("AdResumed", null);
		bridge.setAppState("active");
		assertEquals("setAppState(\"active\")", shadowOf(view).getLastEvaluatedJavascript());
		assertEquals("publishVideoEvent(\"AdResumed\")", view.scripts.get(5));

		bridge.detachWebView();
		bridge.publishOrQueueEvent("AdStopped", null);
		bridge.markDeferredReady();
		assertEquals(7, view.scripts.size());
	}
}
