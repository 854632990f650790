/*
 * Banner that loads a URL into a hidden BannerWebView and becomes visible only when the page
 * finishes. BannerWebViewClient calls show on success, which reveals the web view and optional
 * frame and posts onLoaded. On a load error it calls hide, which hides them and sends onDismissed.
 * Both paths clear the listener, so only the first outcome delivered reaches it.
 */
package com.ads.core.banner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * 可展示远程Web资源的Banner广告。
 * <p/>
 * <b>本类实例化时后台自动加载Web资源，如果加载成功则会自动显示。</b>
 *
 */
public final class WebBannerAd extends BannerAdView {

    private BannerWebView webView;

    private View frameView;

    /**
     * 构造方法。
     *
     * @param activity 呈现广告的Activity
     * @param url      Web资源地址
     * @param border   是否绘制边框
     */
    public WebBannerAd(Activity activity, String url, boolean border) {
        super(activity);

        webView = new BannerWebView(activity, this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(webView, lp);

        // The frame is built as in ImageBannerAd, a density-selected nine-patch laid over the
        // content, but stays hidden until show.
        if (border) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            String respath = null;

            if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                respath = "/com/freezgame/tools/assets/mdpi/frame.9.png";
            } else {
                respath = "/com/freezgame/tools/assets/hdpi/frame.9.png";
            }

            InputStream frameStream = getClass().getResourceAsStream(respath);
            Bitmap bitmap = BitmapFactory.decodeStream(frameStream);
            try { frameStream.close(); } catch (IOException e) { }
            byte[] chunk = bitmap.getNinePatchChunk();
            NinePatchDrawable d = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);

            frameView = new View(activity);
            frameView.setBackgroundDrawable(d);
            addView(frameView, lp);
            frameView.setVisibility(GONE);
        }

        // Hidden before loadUrl so no blank page shows; the load runs asynchronously and the
        // constructor returns at once.
        webView.setVisibility(GONE);
        webView.loadUrl(url);
    }

    public final void show() {
        webView.setVisibility(VISIBLE);
        if (frameView != null) {
            frameView.setVisibility(VISIBLE);
        }

        notifyLoadedDelayed();
    }

    public final void hide() {
        webView.setVisibility(GONE);
        if (frameView != null) {
            frameView.setVisibility(GONE);
        }

        dismiss();
    }

    @Override
    public final void destroy() {
        // The base call drops the listeners before the web view is destroyed and released.
        super.destroy();

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
