/*
 * Fullscreen adapter whose ad is an activity of this app. load checks through the PackageManager
 * that the ration's className resolves, and show starts it.
 */
package com.ads.core.adapter;

import android.app.Activity;
import android.content.Intent;

import com.ads.core.model.AdConfig;

/**
 * Fullscreen network "house": the app's activity named by className, such as
 * info.selnorex.ads.AdsNotifyActivity. It has loaded when this app declares that activity.
 */
final class ActivityAdAdapter extends AdAdapter {

	/**
	 * There is no banner view, so viewRef holds null and the banner callbacks return early.
	 */
	ActivityAdAdapter(Activity activity, AdConfig ration) {
		super(null, activity, ration);
	}

	private Intent intent(Activity activity) {
		return new Intent().setClassName(activity, ration.className);
	}

	@Override
	public void load() {
		try {
			Activity activity = activityRef.get();
			// This throws when the activity has been collected or the component is not declared,
			// and the catch then leaves loaded false.
			activity.getPackageManager().getActivityInfo(intent(activity).getComponent(), 0);
			loaded = true;
		} catch (Exception e) {
		}
	}

	@Override
	public void show() {
		Activity activity = activityRef.get();
		if (activity != null) activity.startActivity(intent(activity));
	}
}
