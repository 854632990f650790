/*
 * Static helpers around the flash game: isAppCenterInstalled probes the package manager for an
 * app-center package, showInstallNotification goes on only when that probe finds nothing, and
 * computeFitSize scales a content size into the canvas dimensions held in FlashConfig, which must
 * be set before it is called.
 */
package com.renvalin.flash;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.GameConfig;

public final class FlashHelper {

	public static final String dataDir = GameConfig.getStorageRoot() + "/.zzcs/";
	/**
	 * No trailing slash here, unlike FlashPaths.Paths.flashDir, so callers must add the separator
	 * themselves.
	 */
	public static final String flashDir = GameConfig.getStorageRoot() + "/.zzcs/flash";

	// Returns true if any of the '|'-separated packages is installed
	public static boolean isAppCenterInstalled(Context context) {
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		String appPackageName = "info.selnorex.appcenter";
		// The split allows several package names in one string; with a single name the loop makes
		// one lookup.
		String[] packages = appPackageName.split("\\|");
		PackageInfo packageInfo = null;
		for (int i = 0; i < packages.length; i++) {
			try {
				// A missing package throws instead of returning null, so packageInfo stays null
				// and the loop moves on to the next name; the first hit ends the search.
				packageInfo = pm.getPackageInfo(packages[i], 0);
			} catch (PackageManager.NameNotFoundException e) {
				// package not installed
			}
			if (packageInfo != null) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static void showInstallNotification(Context context) {
		if (!isAppCenterInstalled(context)) {
			String moreAppPosition = "off";
			if (!moreAppPosition.equals("off") && !moreAppPosition.isEmpty()) {
				String appPkgs = "";
				if (!appPkgs.isEmpty()) {
					PackageManager pm = context.getPackageManager();
					PackageInfo packageInfo = null;
					try {
						packageInfo = pm.getPackageInfo("", 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
					if (packageInfo == null) {
						final RemoteViews view = new RemoteViews(context.getPackageName(),
								R.layout.suggest_notification);
						String showText = "";
						view.setImageViewResource(R.id.suggest_notification_icon, R.drawable.ic_notification);
						showText = "Get more classic games in ArcadeHub. Have a try now:-)";
						view.setTextViewText(R.id.suggest_notification_text, showText);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(""));
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
						Notification notification = new Notification(R.drawable.ic_notification, "Get more games:-)",
								System.currentTimeMillis());
						notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
						notification.contentView = view;
						notification.contentIntent = pendingIntent;
						NotificationManager manager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notification.defaults |= Notification.DEFAULT_SOUND;
						manager.notify(10020, notification);
					}
				}
			}
		}
	}

	/**
	 * Fits width by height into the canvas while keeping the aspect ratio, with integer division
	 * truncating. For an 800x480 canvas and 400x300 content, scaledHeight is 600, which is above
	 * 480, so the height-limited branch gives 640x480. A zero width or height throws
	 * ArithmeticException, and an unset 0x0 canvas yields {0,0}.
	 */
	public static int[] computeFitSize(int width, int height) {
		int scaledHeight = FlashConfig.canvasWidth * height / width;
		int fitWidth,fitHeight;
		if (scaledHeight > FlashConfig.canvasHeight) {
			fitWidth = FlashConfig.canvasHeight * width / height;
			fitHeight = FlashConfig.canvasHeight;
		} else {
			fitWidth = FlashConfig.canvasWidth;
			fitHeight = scaledHeight;
		}
		return new int[]{fitWidth,fitHeight};
	}

}
