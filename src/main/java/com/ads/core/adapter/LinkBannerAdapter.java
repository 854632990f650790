/*
 * Builds an image banner in two steps. The picture is downloaded on the view's scheduler, then the
 * banner is created and attached on the view's handler thread. A failure at either step reports a
 * dismissal.
 */
package com.ads.core.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.ads.core.AdLoader;
import com.ads.core.BannerAdView;
import com.ads.core.banner.LinkBannerAd;
import com.ads.core.model.AdConfig;

/**
 * Network "image": the picture at extras image, opening extras link. The picture is fetched on
 * the view's scheduler; a missing one fails the ration.
 */
final class LinkBannerAdapter extends AdAdapter {

	LinkBannerAdapter(BannerAdView view, AdConfig ration) {
		super(view, view.activityRef.get(), ration);
	}

	@Override
	public void handle() {
		final BannerAdView view = viewRef.get();
		view.scheduler.execute(new Runnable() {
			@Override
			public void run() {
				// Only the finished result is posted back to the handler.
				final Drawable image = AdLoader.fetchImage(ration.extras.get("image"));
				view.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (image == null) throw new Exception("No image");
							attach(new LinkBannerAd(activityRef.get(), image, ration.extras.get("link"), border()));
						} catch (Exception e) {
							// A null picture and a LinkBannerAd constructor that throws both end
							// here, and the view then moves to its next ration.
							onDismissed();
						}
					}
				});
			}
		});
	}
}
