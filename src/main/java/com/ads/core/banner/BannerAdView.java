/*
 * Base banner container with a white background that forwards load, dismissal and click events to
 * one listener. onLoaded and onDismissed each clear the listener, so at most one of them reaches a
 * given listener, and later clicks reach no one until a listener is set again.
 */
package com.ads.core.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.RelativeLayout;

/**
 * Banner广告抽象View。
 *
 */
public abstract class BannerAdView extends RelativeLayout {

    /**
     * Created without a looper, so it posts to the thread that built the view.
     */
    private final Handler handler = new Handler();

    protected BannerAdListener listener = null;

    protected final void notifyLoadedDelayed() {
        // Posting defers onLoaded until after the subclass constructor returns, so a listener set
        // right after construction still receives it.
        handler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (listener != null) {
                    listener.onLoaded();
                    listener = null;
                }
            }
        }, 1L);
    }

    /**
     * 构造方法。
     *
     * @param context Activity
     */
    public BannerAdView(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);
    }

    /**
     * 设置Banner广告加载侦听器。
     *
     */
    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    protected final void dismiss() {
        if (listener != null) {
            listener.onDismissed();
            listener = null;
        }
    }

    protected final void notifyClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }

    /**
     * 销毁Banner。
     *
     */
    public void destroy() {
        setAdListener(null);
        setOnTouchListener(null);
    }
}
