/*
 * Connects a banner WebView to its WebBannerAd. A finished page shows the banner and a load error
 * hides it, while any navigation is handed to the system instead of loading in place.
 */
package com.ads.core.banner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Banner广告Web浏览事件处理类。
 *
 */
public final class BannerWebViewClient extends WebViewClient {

    private WebBannerAd owner;

    public BannerWebViewClient(WebBannerAd adview) {
        owner = adview;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = view.getContext();
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true stops the WebView from loading every URL itself; if no activity handles
        // the intent, the exception is printed and nothing opens.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        owner.show();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode,
                                      String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        owner.hide();
    }
}
