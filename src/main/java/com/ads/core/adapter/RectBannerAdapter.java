/*
 * Adapter for the "house" banner network: the base handle attaches a RectBannerAd sized by the
 * view's type.
 */
package com.ads.core.adapter;

import android.app.Activity;

import com.ads.core.BannerAdView;
import com.ads.core.banner.RectBannerAd;
import com.ads.core.model.AdConfig;

/**
 * Network "house": the app's own banners.
 */
final class RectBannerAdapter extends AdAdapter {

	RectBannerAdapter(BannerAdView view, AdConfig ration) {
		super(view, view.activityRef.get(), ration);
	}

	@Override
	protected com.ads.core.banner.BannerAdView newBanner(Activity activity) {
		// Reads viewRef directly, so the view must still be live here.
		return new RectBannerAd(activity, viewRef.get().type);
	}
}
