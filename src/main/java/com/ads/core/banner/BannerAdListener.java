/*
 * Receives load, dismissal and click events from BannerAdView.
 */
package com.ads.core.banner;

/**
 * Banner广告加载侦听器。
 *
 */
public interface BannerAdListener {
	void onLoaded();
	void onDismissed();
	void onClicked();
}
