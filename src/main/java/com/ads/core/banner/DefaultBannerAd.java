/*
 * Fallback image banner. It takes its picture from a per-type rotating list, sets a fixed link,
 * reports loaded right after construction and ignores clicks.
 */
package com.ads.core.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ads.core.BannerAdView.AdType;
import com.mmgames.tuga.md_sonic3.R;

public final class DefaultBannerAd extends ImageBannerAd {

	private static int noNetworkIndex = 0;

	private static int unavailableIndex = 0;

	private static final int[] noNetworkIcons = {
		R.drawable.no_network
	};

	private static final int[] unavailableIcons = {
		R.drawable.network_unavailable
	};

	public DefaultBannerAd(Activity activity, AdType type) {
		super(activity, nextIcon(activity, type), false);

		setLink("http://m.promo-site.example/?from=acmeplay-default-banner&"
				+ "utm_source=acmeplaytools&utm_medium=default-banner&"
				+ "utm_campaign=acmeplay%2Bdefault%2Bbanner");

		notifyLoadedDelayed();
	}

	@Override
	public final void onClick(View v) {
		// 默认Banner不响应点击
	}

	/**
	 * Synchronized because the rotation indexes are static and shared by all instances. The Rect
	 * type uses the unavailable list and any other type uses the no-network list; each list has
	 * one entry, so the index always wraps back to 0.
	 */
	private static synchronized Drawable nextIcon(Context context, AdType type) {
		int[] icons = null;
		int index = 0;

		if (type == AdType.Rect) {
			icons = unavailableIcons;
			index = unavailableIndex;
		} else {
			icons = noNetworkIcons;
			index = noNetworkIndex;
		}

		int count = icons.length;
		int resid = icons[index];
		if (++index == count) {
			index = 0;
		}

		if (type == AdType.Rect) {
			unavailableIndex = index;
		} else {
			noNetworkIndex = index;
		}

		return context.getResources().getDrawable(resid);
	}
}
