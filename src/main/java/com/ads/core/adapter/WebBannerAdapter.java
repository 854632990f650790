/*
 * Adapter for the "web" network: the base handle attaches a WebBannerAd built from the url extra
 * and the border flag.
 */
package com.ads.core.adapter;

import android.app.Activity;

import com.ads.core.BannerAdView;
import com.ads.core.banner.WebBannerAd;
import com.ads.core.model.AdConfig;

/**
 * Network "web": the page at extras url.
 */
final class WebBannerAdapter extends AdAdapter {

	WebBannerAdapter(BannerAdView view, AdConfig ration) {
		super(view, view.activityRef.get(), ration);
	}

	@Override
	protected com.ads.core.banner.BannerAdView newBanner(Activity activity) {
		// A ration without a url extra passes null as the address.
		return new WebBannerAd(activity, ration.extras.get("url"), border());
	}
}
