/*
 * WebView for banners with a transparent background, JavaScript enabled and scrollbars hidden.
 */
package com.ads.core.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

/**
 * Banner广告Web容器View，背景透明。
 *
 */
public final class BannerWebView extends WebView {

    private WebBannerAd owner;

    @SuppressWarnings("deprecation")
    public BannerWebView(Context context, WebBannerAd adview) {
        super(context);

        owner = adview;

        setBackgroundColor(Color.TRANSPARENT);

        getSettings().setJavaScriptEnabled(true);

        // Link taps and load results are routed to owner through this client.
        setWebViewClient(new BannerWebViewClient(owner));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWillNotCacheDrawing(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }
}
