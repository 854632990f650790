/*
 * Adapter for the "default" network: the base handle attaches a DefaultBannerAd sized by the
 * view's type.
 */
package com.ads.core.adapter;

import android.app.Activity;

import com.ads.core.BannerAdView;
import com.ads.core.banner.DefaultBannerAd;
import com.ads.core.model.AdConfig;

/**
 * Network "default": the no-network banner.
 */
final class DefaultBannerAdapter extends AdAdapter {

	DefaultBannerAdapter(BannerAdView view, AdConfig ration) {
		super(view, view.activityRef.get(), ration);
	}

	@Override
	protected com.ads.core.banner.BannerAdView newBanner(Activity activity) {
		// Reads viewRef directly, so the view must still be live when handle runs.
		return new DefaultBannerAd(activity, viewRef.get().type);
	}
}
