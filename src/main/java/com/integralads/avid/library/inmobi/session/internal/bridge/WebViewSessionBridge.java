/*
 * Relays ad-session state and video events to a page in a WebView by running script calls in it.
 * Events sent before the page reports ready are queued and replayed in arrival order once it is.
 * setWebView or refresh runs syncWithWebView, which stores readiness and always sends the session
 * context first; only when ready does it then send the deferred-ready call, flush the queue and
 * notify the listener. markDeferredReady may come before or after readiness.
 */
package com.integralads.avid.library.inmobi.session.internal.bridge;

import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class WebViewSessionBridge
{
    public interface SessionListener
    {
        void onSessionReady();
    }

    private final ArrayList<PendingEvent> pendingEvents = new ArrayList();
    private final com.integralads.avid.library.inmobi.session.internal.b_2 adSession;
    /**
     * Set only by syncWithWebView from the check on the held view, and cleared whenever a
     * different view is attached; while false, events are queued.
     */
    private boolean ready;
    /**
     * Never cleared once set, so every later sync that finds the page ready sends the
     * deferred-ready call again.
     */
    private boolean deferredReady;
    private com.integralads.avid.library.inmobi.h.b_2<WebView> webViewHolder;
    private SessionListener listener;

    public WebViewSessionBridge(com.integralads.avid.library.inmobi.session.internal.b_2 adSession)
    {
        this.adSession = adSession;
        this.webViewHolder = new com.integralads.avid.library.inmobi.h.b_2(null);
    }

    private void publishVideoEvent(String event, JSONObject data)
    {

        String dataJson;
        if (data != null) {
            dataJson = data.toString();
        }else{
            dataJson = null;
        }
        // A null payload or one with empty text yields the one-argument call; otherwise the
        // payload is spliced in as a literal, e.g. event start with {"a":1} gives
        // publishVideoEvent("start",{"a":1}).
        if (!TextUtils.isEmpty(dataJson)) {
            executeScript("publishVideoEvent(" + JSONObject.quote(event) + "," + dataJson + ")");
        } else {
            executeScript("publishVideoEvent(" + JSONObject.quote(event) + ")");
        }
    }


    private void executeScript(String script)
    {
        com.integralads.avid.library.inmobi.a_2.a(this.webViewHolder.a(), script);
    }

    private void syncWithWebView()
    {
        WebView view = this.webViewHolder.a();
        // With no view nothing runs, not even the context script, and ready keeps its current
        // value.
        if (view != null)
        {
            boolean isReady = com.integralads.avid.library.inmobi.a_2.a(view);
            this.ready = isReady;
            setSessionContext();
            if (isReady)
            {
                publishDeferredReady();
                flushPendingEvents();
                notifyListener();
            }
        }
    }

    private void publishDeferredReady()
    {
        if ((isReady()) && this.deferredReady) {
            executeScript("publishReadyEventForDeferredAdSession()");
        }
    }

    private void setSessionContext()
    {
        executeScript("setAvidAdSessionContext(" + this.adSession.b().toString() + ")");
    }

    private void notifyListener()
    {
        if (listener != null) {
            listener.onSessionReady();
        }
    }

    private void flushPendingEvents()
    {
        Iterator<PendingEvent> iterator = this.pendingEvents.iterator();
        while (iterator.hasNext())
        {
            PendingEvent event = iterator.next();
            publishVideoEvent(event.getName(), event.getData());
        }
        // Cleared only after all are sent; each is published directly, so none is queued again.
        this.pendingEvents.clear();
    }

    public void setWebView(WebView webView)
    {
        if (this.webViewHolder.a() != webView)
        {
            this.webViewHolder.a(webView);
            // Reset before syncing so a null view leaves the bridge not ready and new events go
            // back into the queue.
            this.ready = false;
            syncWithWebView();
        }
    }

    public void setListener(SessionListener listener)
    {
        this.listener = listener;
    }

    public void setNativeViewState(String state)
    {
        // The state is inserted unquoted, so it must already be valid script text such as JSON,
        // unlike setAppState, which quotes its argument.
        executeScript("setNativeViewState(" + state + ")");
    }

    public void publishOrQueueEvent(String event,JSONObject data)
    {
        if (isReady()) {
            publishVideoEvent(event,data);
        } else {
            this.pendingEvents.add(new PendingEvent(1,event,data));
        }
    }

    public boolean isReady()
    {
        return this.ready;
    }

    public void refresh()
    {
        syncWithWebView();
    }

    public void setAppState(String state)
    {
        executeScript("setAppState(" + JSONObject.quote(state) + ")");
    }

    public void detachWebView()
    {
        setWebView(null);
    }

    public void setMediaState(String state)
    {
        com.integralads.avid.library.inmobi.a_2.c(this.webViewHolder.a(), state);
    }

    public void markDeferredReady()
    {
        this.deferredReady = true;
        publishDeferredReady();
    }
}
