/*
 * Screen that prompts the user to install Flash Player from the market, with a top banner ad and a
 * quit popup. onCreate builds the layout and banner, then posts message 0, which builds the popup
 * two seconds later and sets popupReady. After that, Back key-ups toggle the popup, and each
 * opening posts message 2 so the exit button appears within eight seconds even without an ad. Ad
 * failures set shouldShowMask, which onResume clears and onStop turns into message 1, launching
 * MaskActivity.
 */
package com.renvalin.flash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ads.core.AdSettings;
import com.ads.core.BannerAdView;
import com.mmgames.tuga.md_sonic3.R;

public class InstallFlashActivity extends Activity implements View.OnClickListener, BannerAdView.AdEventListener {
	private LayoutInflater inflater;
	/**
	 * Set by any ad-failure callback and cleared by onResume and the exit button; if it is still
	 * set when the activity stops, onStop launches MaskActivity.
	 */
	boolean shouldShowMask = false;

	private RelativeLayout rootLayout;
	private LinearLayout adContainer;
	private Button installButton;

	/**
	 * Fallback density until onCreate reads the display's densityDpi; the popup sizes are scaled
	 * from it.
	 */
	private int dpi = 240;
	private String label = "";
	/**
	 * Stays false until message 0 has built the quit popup, so earlier Back key-ups are consumed
	 * with no effect.
	 */
	private boolean popupReady = false;
	private boolean adLoaded = false;
	boolean bannerHidden = false;
	/**
	 * Set when the quit ad loads, which makes the eight-second fallback of message 2 do nothing.
	 */
	boolean quitAdShown = false;
	boolean quitPopupShowing = false;

	private String title = "";

	BannerAdView topAdView;

	PopupWindow quitPopup;
	private BannerAdView quitAdView;
	ProgressBar loadingBar;
	Button exitButton;
	Button moreButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.dpi = dm.densityDpi;
		this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		AdSettings.setKeyword("flash game start");
		AdSettings.setTestMode(true);
		setContentView(R.layout.install_flash);
		this.rootLayout = findViewById(R.id.install_flash);
		this.adContainer = findViewById(R.id.adv_container);
		this.installButton = this.findViewById(R.id.button_install_flash);
		this.installButton.setOnClickListener(this);

		this.topAdView = new BannerAdView(this, BannerAdView.AdType.Banner, "topbanner", BannerAdView.AdPosition.right);
		this.topAdView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.adContainer.addView(this.topAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.topAdView.setAdEventListener(new BannerAdView.AdEventListener() {
			public final void onAdLoaded() {
			}

			public final void onAdFailed() {
				InstallFlashActivity.this.shouldShowMask = true;
			}
		});
		// Delays building the quit popup by two seconds; onDestroy removes this message if the
		// screen goes first.
		handler.sendEmptyMessageDelayed(0, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the foreground clears any earlier ad failure, so only a failure reported
		// after this resume makes onStop show the mask.
		this.shouldShowMask = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.shouldShowMask) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The popup and the pending popup-build and exit-button messages go with the screen; a mask
		// launch queued by onStop still runs.
		handler.removeMessages(0);
		handler.removeMessages(2);
		if (quitPopup != null && quitPopup.isShowing()) quitPopup.dismiss();
		FlashHelper.showInstallNotification(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Returning true for Back's key-up keeps the default back handling from finishing the
		// activity.
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.popupReady) {
				// The banner is hidden on every toggle; when the popup closes, the dismiss
				// listener set in message 0 makes it visible again.
				this.topAdView.setVisibility(View.GONE);
				this.bannerHidden = false;
				if (this.quitPopup != null) {
					if (this.quitPopup.isShowing()) {
						this.quitPopupShowing = false;
						this.quitPopup.dismiss();
						this.quitPopup.setFocusable(false);
					} else {
						this.quitPopupShowing = true;
						this.quitPopup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, 0);
						this.quitPopup.setFocusable(true);
						// Each opening queues a fallback that reveals the exit button after eight
						// seconds if the quit ad has not loaded.
						handler.sendEmptyMessageDelayed(2, 8000L);
					}

				}

			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_install_flash: {
			// Opens the Flash Player page of the market app; startActivity throws
			// ActivityNotFoundException if no app handles market URIs.
			Uri uri = Uri.parse("market://details?id=com.adobe.flashplayer");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		}
		case R.id.button_exit: {
			if (this.quitPopup != null && this.quitPopup.isShowing()) {
				this.quitPopup.dismiss();
			}
			// Cleared so that the onStop following finish does not launch MaskActivity.
			this.shouldShowMask = false;
			this.finish();
			break;
		}
		case R.id.button_more: {
			// The title field is used as a URI: an empty one does nothing, and market or http URIs
			// are handed to ACTION_VIEW.
			String uriStr = this.title;
			if (uriStr.length() > 0) {
				Uri uri = Uri.parse(uriStr);
				String scheme = uri.getScheme();
				if (scheme.equals("market")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else if (scheme.equals("local")) {
				} else if (scheme.equals("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else if (scheme.equals("zzcs")) {
				}
			}
			break;
		}
		}
	}

	/**
	 * Marks the screen so that onStop launches MaskActivity unless a resume clears the flag first.
	 */
	public final void onAdFailed() {
		this.shouldShowMask = true;
	}

	public final void onAdLoaded() {
		this.adLoaded = true;
		this.bannerHidden = true;
	}

	private final Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// Build the quit popup with its ad view
				if (quitPopup == null) {
					quitPopup = new PopupWindow(InstallFlashActivity.this);
				}
				// Converts 300x250 dp to pixels using the default density of 160, so at 240 dpi
				// the popup is 450x375 pixels.
				quitPopup.setWidth(300 * dpi / DisplayMetrics.DENSITY_DEFAULT);
				quitPopup.setHeight(250 * dpi / DisplayMetrics.DENSITY_DEFAULT);
				quitPopup.setFocusable(false);
				quitPopup.setOutsideTouchable(true);
				quitPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.adborder));
				// Runs for every dismissal, whether from Back, the exit button or an outside
				// touch, and restores the banner, the showing flag and the unfocused state.
				quitPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public final void onDismiss() {
						quitPopup.setFocusable(false);
						quitPopupShowing = false;
						topAdView.setVisibility(View.VISIBLE);
						bannerHidden = true;
					}

				});

				RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.quit, null, false);
				LinearLayout adContainer = rootView.findViewById(R.id.adv_view);
				adContainer.setMinimumWidth(300 * dpi / DisplayMetrics.DENSITY_DEFAULT);
				adContainer.setMinimumHeight(250 * dpi / DisplayMetrics.DENSITY_DEFAULT);
				loadingBar = rootView.findViewById(R.id.loading);
				exitButton = rootView.findViewById(R.id.button_exit);
				exitButton.setOnClickListener(InstallFlashActivity.this);
				moreButton = rootView.findViewById(R.id.button_more);
				moreButton.setOnClickListener(InstallFlashActivity.this);
				// The popup and the ad view are reused if they already exist, while the layout and
				// buttons are inflated afresh each time this message runs.
				if (quitAdView == null) {
					quitAdView = new BannerAdView(InstallFlashActivity.this, BannerAdView.AdType.Rect,
							"Flash Game: quit adv", BannerAdView.AdPosition.center);
				}
				quitAdView.setAdEventListener(new BannerAdView.AdEventListener() {

					public final void onAdLoaded() {
						// Hiding the spinner and showing the exit button here does the same job as
						// the fallback in message 2.
						quitAdShown = true;
						if (loadingBar != null && loadingBar.getVisibility() != View.GONE) {
							loadingBar.setVisibility(View.GONE);
						}
						if (exitButton != null && exitButton.getVisibility() != View.VISIBLE) {
							exitButton.setVisibility(View.VISIBLE);
						}
						String moreAppPosition = "off";
						if (!moreAppPosition.isEmpty() && !moreAppPosition.equals("off") && !FlashHelper.isAppCenterInstalled(InstallFlashActivity.this)) {
							moreButton.setVisibility(View.VISIBLE);
						} else {
							moreButton.setVisibility(View.INVISIBLE);
						}
					}

					public final void onAdFailed() {
						shouldShowMask = true;
					}
				});

				adContainer.addView(quitAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				quitPopup.setContentView(rootView);
				popupReady = true;
				break;
			}
			case 1: {
				// NEW_TASK with CLEAR_TASK clears any existing task the mask activity would join
				// before starting it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
				Intent intent = new Intent(InstallFlashActivity.this, MaskActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			}
			case 2:
				// Let the user exit even if the quit ad never loaded
				if (!quitAdShown) {
					if (loadingBar != null && loadingBar.getVisibility() != View.GONE) {
						loadingBar.setVisibility(View.GONE);
					}
					if (exitButton != null && exitButton.getVisibility() != View.VISIBLE) {
						exitButton.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

}
