package com.aldevio.avid.library.inmobi.session.internal.bridge;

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
    private final com.aldevio.avid.library.inmobi.session.internal.b_2 adSession;
    private boolean ready;
    private boolean deferredReady;
    private com.aldevio.avid.library.inmobi.h.b_2<WebView> webViewHolder;
    private SessionListener listener;

    public WebViewSessionBridge(com.aldevio.avid.library.inmobi.session.internal.b_2 adSession)
    {
        this.adSession = adSession;
        this.webViewHolder = new com.aldevio.avid.library.inmobi.h.b_2(null);
    }

    private void publishVideoEvent2(String paramString, JSONObject data)
    {

        String str;
        if (data != null) {
            str = data.toString();
        }else{
            str = null;
        }
        if (!TextUtils.isEmpty(str)) {
            executeScript("publishVideoEvent(" + JSONObject.quote(paramString) + "," + str + ")");
        } else {
            executeScript("publishVideoEvent(" + JSONObject.quote(paramString) + ")");
        }
    }


    private void executeScript(String paramString)
    {
        com.aldevio.avid.library.inmobi.a_2.a(this.webViewHolder.a(), paramString);
    }

    private void syncWithWebView()
    {
        WebView view = this.webViewHolder.a();
        if (view != null)
        {
            boolean isReady = Boolean.valueOf(com.aldevio.avid.library.inmobi.a_2.a(view)).booleanValue();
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
        Iterator localIterator = this.pendingEvents.iterator();
        while (localIterator.hasNext())
        {
            PendingEvent localPendingEvent = (PendingEvent)localIterator.next();
            publishVideoEvent2(localPendingEvent.getName(), localPendingEvent.getData());
        }
        this.pendingEvents.clear();
    }

    public void setWebView(WebView paramWebView)
    {
        if (this.webViewHolder.a() != paramWebView)
        {
            this.webViewHolder.a(paramWebView);
            this.ready = false;
            syncWithWebView();
        }
    }

    public void setListener(SessionListener paramSessionListener)
    {
        this.listener = paramSessionListener;
    }

    public void setNativeViewState2(String paramString)
    {
        executeScript("setNativeViewState(" + paramString + ")");
    }

    public void publishOrQueueEvent(String paramString,JSONObject data)
    {
        if (isReady()) {
            publishVideoEvent2(paramString,data);
        } else {
            this.pendingEvents.add(new PendingEvent(1,paramString,data));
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

    public void setAppState2(String paramString)
    {
        executeScript("setAppState(" + JSONObject.quote(paramString) + ")");
    }

    public void detachWebView()
    {
        setWebView(null);
    }

    public void setMediaState(String paramString)
    {
        com.aldevio.avid.library.inmobi.a_2.c(this.webViewHolder.a(), paramString);
    }

    public void markDeferredReady()
    {
        this.deferredReady = true;
        publishDeferredReady();
    }
}
