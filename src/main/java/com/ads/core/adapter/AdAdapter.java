/*
 * Base of the network adapters. create picks a subclass from the ration's network string, handle
 * builds and attaches the network banner, and the BannerAdListener callbacks report to the owning
 * BannerAdView. The view and the activity are held weakly, so each callback first checks that the
 * view still exists and does nothing once it is gone. Subclasses either override newBanner, which
 * handle passes to attach, or override handle itself to build the banner asynchronously.
 */
package com.ads.core.adapter;

import android.app.Activity;

import com.ads.core.BannerAdView;
import com.ads.core.banner.BannerAdListener;
import com.ads.core.model.AdConfig;

import java.lang.ref.WeakReference;

/**
 * Turns one ration into an ad of its network: a banner shown in a BannerAdView, or a fullscreen
 * ad that is loaded first and shown later.
 */
public abstract class AdAdapter implements BannerAdListener {

	protected final WeakReference<BannerAdView> viewRef;
	protected final WeakReference<Activity> activityRef;
	protected final AdConfig ration;
	/**
	 * Banner built by handle; it stays null until attach runs, and release checks for that.
	 */
	protected com.ads.core.banner.BannerAdView banner;
	/** Set by load() when the fullscreen ad is ready to show. */
	public volatile boolean loaded = false;

	protected AdAdapter(BannerAdView view, Activity activity, AdConfig ration) {
		viewRef = new WeakReference<BannerAdView>(view);
		activityRef = new WeakReference<Activity>(activity);
		this.ration = ration;
	}

	/**
	 * The banner adapter of the ration's network, or null for a network this app has none for.
	 */
	public static AdAdapter create(BannerAdView view, AdConfig ration) {
		// Network names are compared exactly and case-sensitively, so a null or unknown network
		// gives null.
		if ("image".equals(ration.network)) return new LinkBannerAdapter(view, ration);
		if ("web".equals(ration.network)) return new WebBannerAdapter(view, ration);
		if ("house".equals(ration.network)) return new RectBannerAdapter(view, ration);
		if ("default".equals(ration.network)) return new DefaultBannerAdapter(view, ration);
		return null;
	}

	/**
	 * The fullscreen adapter of the ration's network, or null for a network this app has none for.
	 */
	public static AdAdapter create(Activity activity, AdConfig ration) {
		if ("house".equals(ration.network)) return new ActivityAdAdapter(activity, ration);
		return null;
	}

	/**
	 * Builds the banner on the view's thread; it reports back through the BannerAdListener calls.
	 */
	public void handle() {
		// A subclass that keeps this handle must override newBanner, because attach cannot take
		// the null that the base method returns.
		attach(newBanner(activityRef.get()));
	}

	protected com.ads.core.banner.BannerAdView newBanner(Activity activity) {
		return null;
	}

	protected final void attach(com.ads.core.banner.BannerAdView banner) {
		this.banner = banner;
		banner.setAdListener(this);
	}

	/** Whether the ration asks for the framed border. */
	protected final boolean border() {
		// A missing value, or anything other than "true" in any letter case, gives false.
		return Boolean.parseBoolean(ration.extras.get("border"));
	}

	public void load() {
	}

	public void show() {
	}

	public void release() {
		if (banner != null) banner.destroy();
	}

	@Override
	public void onLoaded() {
		BannerAdView view = viewRef.get();
		if (view == null) return;
		// The banner is shown on the view's handler thread, and the next rotation is then
		// scheduled.
		view.handler.post(new BannerAdView.ShowAdTask(view, banner));
		view.scheduleRotateAd();
	}

	@Override
	public void onDismissed() {
		BannerAdView view = viewRef.get();
		if (view == null) return;
		// A dismissal counts as a failure for the view and moves it on to the next ration.
		view.notifyAdFailed();
		view.advanceRation();
	}

	@Override
	public void onClicked() {
		BannerAdView view = viewRef.get();
		if (view != null) view.delayRotation();
	}
}
