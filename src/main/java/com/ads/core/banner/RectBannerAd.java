/*
 * Image banner that picks its drawable in rotation from a per-type list, sets a fixed link opened
 * on tap, and reports loaded after construction.
 */
package com.ads.core.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ads.core.BannerAdView.AdType;
import com.mmgames.tuga.md_sonic3.R;

public final class RectBannerAd extends ImageBannerAd {

	private static int bannerIndex = 0;

	private static int rectIndex = 0;

	private static final int[] bannerIcons = {
		R.drawable.banner1, R.drawable.banner2
	};

	private static final int[] rectIcons = {
		R.drawable.rect1
	};

	public RectBannerAd(Activity activity, AdType type) {
		super(activity, nextIcon(activity, type), false);

		setLink("http://m.promo-site.example/?from=acmeplay-default-banner&"
				+ "utm_source=acmeplaytools&utm_medium=default-banner&"
				+ "utm_campaign=acmeplay%2Bdefault%2Bbanner");

		notifyLoadedDelayed();
	}

	/**
	 * The Rect type cycles the one-entry rect list, and other types alternate the two banner
	 * images. Index 0 gives banner1 and moves to 1; the next call gives banner2, ++index reaches
	 * 2, the count, and wraps to 0.
	 */
	private static synchronized Drawable nextIcon(Context context, AdType type) {
		int[] icons = null;
		int index = 0;

		if (type == AdType.Rect) {
			icons = rectIcons;
			index = rectIndex;
		} else {
			icons = bannerIcons;
			index = bannerIndex;
		}

		int count = icons.length;
		int resid = icons[index];
		if (++index == count) {
			index = 0;
		}

		if (type == AdType.Rect) {
			rectIndex = index;
		} else {
			bannerIndex = index;
		}

		return context.getResources().getDrawable(resid);
	}
}
