package com.ads.core.banner;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * 带跳转链接的图片Banner广告。
 *
 */
public final class LinkBannerAd extends ImageBannerAd {

    /**
     * 构造方法。
     *
     * @param activity
     *            呈现广告的Activity
     * @param drawable
     *            Banner广告图片
     * @param link
     *            Banner广告目标地址
     * @param border
     *            是否绘制边框
     */
    public LinkBannerAd(Activity activity, Drawable drawable, String link, boolean border) {
        super(activity, drawable, border);

        setLink(link);

        // Posted rather than called directly, so a listener set right after construction still
        // receives onLoaded.
        notifyLoadedDelayed();
    }
}
