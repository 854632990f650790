/*
 * Hosts a Flash game page in a WebView and reads the game's config.xml to decide whether an
 * overlay control view is added and which of two page variants is loaded. The control overlay and
 * a top ad banner are added as separate windows through the WindowManager, so flags record whether
 * each is attached and each is removed by hand on exit or destroy. A Handler runs the delayed and
 * UI-thread work: message 0 builds the quit popup five seconds after creation, 2 reveals its exit
 * button, 1 starts MaskActivity and 3 cancels a touch gesture. Once the popup exists, releasing
 * the back key opens and closes it. When either ad fails, maskPending is set, and onStop then
 * decides whether the mask screen starts.
 */
package com.renvalin.flash;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ads.core.BannerAdView;
import com.ads.core.BannerAdView.AdEventListener;
import com.ads.core.BannerAdView.AdPosition;
import com.ads.core.BannerAdView.AdType;
import com.renvalin.controls.ControlManager;
import com.renvalin.controls.ControlState;
import com.renvalin.controls.Display;
import com.renvalin.controls.FlashInputView;
import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.GameConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the click listener for the quit popup's buttons and as the ad listener for the top
 * banner; the quit banner gets its own anonymous listener.
 */
public class FlashPlayerActivity extends ActivityGroup
		implements OnClickListener, AdEventListener {
	private WebView webView;
	private FrameLayout rootLayout;
	private PopupWindow quitPopup;
	private WindowManager windowManager;
	private FlashInputView inputView;
	private LayoutParams controlParams;
	private BannerAdView topBanner;
	private BannerAdView quitBanner;
	ProgressBar loadingBar;
	Button exitButton;
	Button moreButton;
	private LayoutParams bannerParams;
	String apkId;
	private LayoutInflater inflater;
	/**
	 * Set when either banner reports a failed ad, so the next onStop posts message 1. It is
	 * cleared in onResume and when exit is tapped, so only a failure since the last resume counts.
	 */
	boolean maskPending = false;
	/**
	 * Set just before finish() from the exit button, so the popup's dismiss listener stops showing
	 * the top banner again.
	 */
	boolean exitRequested = false;
	/**
	 * A default used only until onCreate reads the real density; it converts the 300x250 dp quit
	 * popup size to pixels.
	 */
	private int densityDpi = 240;
	/**
	 * True while inputView is attached to the window manager; onDestroy checks it before calling
	 * removeView.
	 */
	private boolean controlAdded;
	private String pendingUrl = "";
	/**
	 * Becomes true only once message 0 has built the popup; until then, releasing the back key is
	 * consumed with no effect.
	 */
	private boolean quitAdAvailable = false;
	private boolean adReady = false;
	private boolean topBannerVisible = false;
	/**
	 * Tracks whether topBanner is attached as a window; the exit click and onDestroy both check
	 * it, so removeView runs at most once.
	 */
	private boolean topBannerAdded = false;
	boolean adLoaded = false;
	boolean quitPopupShowing = false;
	private String currentUrl = "";
	/**
	 * Selects which page variant FlashConfig.getRomPagePath returns; onCreate can force it false,
	 * and the keypad listener flips it.
	 */
	boolean useAltUrl = true;

	/**
	 * The Handler is bound to the looper of the thread that constructs the activity, so its
	 * messages run there and may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			Intent intent;
			RelativeLayout rootView;
			LinearLayout popupAdLayout;
			switch (msg.what) {
			case 0: {
				// build the quit popup with its ad
				if (quitPopup == null) {
					quitPopup = new PopupWindow(FlashPlayerActivity.this);
				}
				// Converts dp to pixels: at densityDpi 240, 300*240/160 = 450 px wide and
				// 250*240/160 = 375 px high, with integer division truncating.
				quitPopup.setWidth((densityDpi * 300) / DisplayMetrics.DENSITY_DEFAULT);
				quitPopup.setHeight((densityDpi * 250) / DisplayMetrics.DENSITY_DEFAULT);
				// dispatchKeyEvent makes the popup focusable after showing it and non-focusable
				// after dismissing it.
				quitPopup.setFocusable(false);
				quitPopup.setOutsideTouchable(true);
				quitPopup.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.adborder));
				quitPopup
						.setOnDismissListener(new OnDismissListener() {
							@Override
							public final void onDismiss() {
								// After exit is requested this does nothing; otherwise any
								// dismissal, whether by outside touch or by the back key, shows
								// the top banner again.
								if (!exitRequested) {
									quitPopup.setFocusable(false);
									quitPopupShowing = false;
									showTopBanner();
								}
							}
						});

				rootView = ((RelativeLayout) inflater.inflate(
						R.layout.quit, null, false));
				popupAdLayout = rootView
						.findViewById(R.id.adv_view);
				popupAdLayout.setMinimumWidth((densityDpi * 300) / DisplayMetrics.DENSITY_DEFAULT);
				popupAdLayout.setMinimumHeight((densityDpi * 250) / DisplayMetrics.DENSITY_DEFAULT);
				// These fields are reassigned on each build, and the ad listener and message 2
				// reach the views through them.
				loadingBar = rootView
						.findViewById(R.id.loading);
				exitButton = rootView
						.findViewById(R.id.button_exit);
				exitButton.setOnClickListener(FlashPlayerActivity.this);
				moreButton = rootView
						.findViewById(R.id.button_more);
				moreButton.setOnClickListener(FlashPlayerActivity.this);

				// The quit banner is created once, while its listener is replaced each time this
				// message runs.
				if (quitBanner == null) {
					quitBanner = new BannerAdView(FlashPlayerActivity.this,
							AdType.Rect, "Flash game: quit adv",
							AdPosition.center);
				}

				quitBanner
						.setAdEventListener(new AdEventListener() {
							@Override
							public final void onAdLoaded() {
								// Once adLoaded is set, message 2 leaves the views alone because
								// this callback has already revealed the exit button.
								adLoaded = true;
								if (loadingBar != null
										&& loadingBar
												.getVisibility() != View.GONE) {
									loadingBar.setVisibility(View.GONE);
								}
								if (exitButton != null
										&& exitButton
												.getVisibility() != View.VISIBLE) {
									exitButton.setVisibility(View.VISIBLE);
								}

								if ("off"
										.length() != 0
										&& !"off"
												.equals("off")
										&& !FlashHelper
												.isAppCenterInstalled(FlashPlayerActivity.this)) {
									moreButton.setVisibility(View.VISIBLE);
								} else {
									moreButton.setVisibility(View.INVISIBLE);
								}

							}

							@Override
							public final void onAdFailed() {
								// A failed quit ad only sets maskPending, so the mask screen
								// starts at the next onStop unless a resume or the exit button
								// clears it first.
								maskPending = true;
							}
						});
				popupAdLayout.addView(quitBanner, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				quitPopup.setContentView(rootView);

				// From here on, the back key toggles this popup.
				quitAdAvailable = true;
				break;
			}
			case 1: {
				// show the mask screen
				intent = new Intent(FlashPlayerActivity.this,
						MaskActivity.class);
				// CLEAR_TASK together with NEW_TASK clears the task the mask activity would join
				// before starting it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

				break;
			}

			case 2: {
				// let the user exit even if the quit ad has not loaded
				if (!adLoaded) {
					if (loadingBar != null
							&& loadingBar.getVisibility() != View.GONE) {
						loadingBar.setVisibility(View.GONE);
					}
					if (exitButton != null
							&& exitButton.getVisibility() != View.VISIBLE) {
						exitButton.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			case 3: {
				// cancel the current touch gesture in the web view
				MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				webView.onTouchEvent(event);
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with apkid; that id locates config.xml and the
		// page files.
		this.apkId = extras.getString("apkid");

		// Reset before parsing: only a FlashDpad or FlashKeys tag turns controls on. Display is
		// static state shared with the controls package.
		Display.controlsEnabled = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display.screenWidth = metrics.widthPixels;
		Display.screenHeight = metrics.heightPixels;
		densityDpi = metrics.densityDpi;

		// Read control settings from the game config
		FileInputStream fis = null;
		try {
			// The directory string is joined to the file name directly, so the path is correct
			// only if it already ends with a separator.
			String configXMLpath = GameConfig.getGameDir(this.apkId)+ "config.xml";

			fis = new FileInputStream(configXMLpath);
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();

			xpp.setInput(fis, "UTF-8");

			int event = xpp.getEventType();

			// Any exception, such as a missing file, bad XML, too few values or a non-numeric
			// value, ends parsing silently. Whatever was set before the failure, controlsEnabled
			// included, stays in effect.
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String type = xpp.getName();
					if (type.equals("FlashDpad")) {
						Display.controlsEnabled = true;
						// The first attribute of FlashDpad, whatever its name, is parsed as the
						// layout mode.
						ControlState.layoutMode = Integer.parseInt(xpp
								.getAttributeValue(0));
					} else if (type.equals("FlashKeys")) {
						Display.controlsEnabled = true;
						// The first attribute is a pipe-separated list that needs at least eight
						// integers; with fewer, an exception ends parsing after controlsEnabled is
						// already true.
						String keyArr[] = xpp.getAttributeValue(0).split(
								"\\|");
						// A 23-entry default table; only slots 1-4 and 11-14 are overwritten
						// below.
						int keyCodes[] = new int[] { 0, 21, 22, 19, 20, 0, 0, 0,
								0, 0, 0, 54, 52, 31, 62, 0, 0, 0, 1018, 0, 0,
								0, 1022 };
						// Adjust keys
						keyCodes[1] = Integer.parseInt(keyArr[0]);
						// List entries 0-3 fill slots 1-4 and entries 4-7 fill slots 11-14; for
						// example, "5|6|7|8|9|10|11|12" gives keyCodes[1]=5 through keyCodes[4]=8
						// and keyCodes[11]=9 through keyCodes[14]=12.
						keyCodes[2] = Integer.parseInt(keyArr[1]);
						keyCodes[3] = Integer.parseInt(keyArr[2]);
						keyCodes[4] = Integer.parseInt(keyArr[3]);
						keyCodes[11] = Integer.parseInt(keyArr[4]);
						keyCodes[12] = Integer.parseInt(keyArr[5]);
						keyCodes[13] = Integer.parseInt(keyArr[6]);
						keyCodes[14] = Integer.parseInt(keyArr[7]);
						// set custom keycodes
						ControlState.setKeyCodes(keyCodes);

					}
				// START_TAG has no break and falls through to this case's break, which ends the
				// switch without further effect.
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				event = xpp.next();
			}

		} catch (Exception e) {

		} finally {
			// The stream is closed whether or not parsing failed, and a close error is ignored.
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}
		// On these screen heights, and whenever no controls are configured (a missing or
		// unreadable config included), the non-alternate page is used.
		if (Display.screenHeight == 480 || Display.screenHeight == 320
				|| Display.screenHeight == 240) {
			useAltUrl = false;
		}
		if (!Display.controlsEnabled) {
			useAltUrl = false;
		}

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The FrameLayout holds only the web view; the banner and the controls are separate
		// windows above it.
		rootLayout = new FrameLayout(this);
		setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		webView = new FlashWebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// setPluginsEnabled serves API levels below 8, and PluginState serves 8 and up.
		if (Build.VERSION.SDK_INT < 8) {
			webView.getSettings().setPluginsEnabled(true);
		} else {
			webView.getSettings().setPluginState(PluginState.ON);
		}
		// File access is needed because the page is loaded from a file URI below.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
						 true);
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.BLACK);

		webView.setWebViewClient(new FlashWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		// If the selected page file does not exist, nothing is loaded and the web view stays
		// black.
		File f = new File(FlashConfig.getRomPagePath(this.apkId,useAltUrl));
		if (f.exists()) {
			webView.loadUrl(Uri.fromFile(f).toString());
		}
		rootLayout.addView(webView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		topBanner = new BannerAdView(this, AdType.Banner,
				"flash game topbanner", AdPosition.right);

		topBanner.setGravity(android.view.Gravity.TOP
				| android.view.Gravity.CENTER_HORIZONTAL);

		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		// A TYPE_SYSTEM_ALERT window floats above the activity and needs the system alert window
		// permission; being non-focusable, it lets key events keep reaching the activity.
		bannerParams = new LayoutParams();
		bannerParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		bannerParams.format = PixelFormat.TRANSPARENT;

		bannerParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		bannerParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		bannerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		bannerParams.x = 0;
		bannerParams.y = 0;
		bannerParams.width = LayoutParams.WRAP_CONTENT;
		bannerParams.height = LayoutParams.WRAP_CONTENT;

		// Added through the application's window manager, this window does not go away with the
		// activity's views, so topBannerAdded records that it must be removed by hand.
		windowManager.addView(topBanner, bannerParams);
		topBannerAdded = true;
		topBanner.setAdEventListener(this);
		topBanner.bringToFront();

		if (Display.controlsEnabled) {
			inputView = new FlashInputView(this);
			// Touches and keys from the overlay are forwarded to the web view; focus is requested
			// first so that dispatched keys reach the page.
			inputView.setFlashTouchListener(new FlashInputView.TouchListener() {
				@Override
				public final void onTouch(MotionEvent event) {
					webView.onTouchEvent(event);
				}

				@Override
				public final void onKey(KeyEvent key) {
					webView.requestFocus();
					webView.dispatchKeyEvent(key);
				}
			});

			// Each keypad event flips useAltUrl and loads the other variant only if its file
			// exists; the flag stays flipped even when the file is missing.
			inputView.getVKeypad().listener = new ControlManager.Listener() {
				@Override
				public void onEvent() {
					useAltUrl = !useAltUrl;
					File f = new File(FlashConfig.getRomPagePath(FlashPlayerActivity.this.apkId,useAltUrl));
					if (f.exists()) {
						webView.loadUrl(Uri.fromFile(f).toString());
					}
				}
			};

			controlParams = new LayoutParams();
			// A full-screen TYPE_PHONE window stacked over the activity, kept non-focusable like
			// the banner.
			controlParams.type = LayoutParams.TYPE_PHONE;
			controlParams.format = PixelFormat.TRANSPARENT;

			controlParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
			controlParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

			controlParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			controlParams.x = 0;
			controlParams.y = 0;
			controlParams.width = LayoutParams.FILL_PARENT;
			controlParams.height = LayoutParams.FILL_PARENT;
			windowManager.addView(inputView, controlParams);
			controlAdded = true;
		}

		// The popup is built only after 5000 ms; until then, releasing back does nothing.
		handler.sendEmptyMessageDelayed(0, 5000);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears maskPending, so an ad failure before this resume no longer starts the mask screen
		// at the next stop.
		maskPending = false;

		showTopBanner();
		webView.resumeTimers();
		// WebView.onResume is invoked by reflection; if it cannot be found or called, the step is
		// skipped.
		callWebView("onResume");

		if (Display.controlsEnabled) {
			inputView.setVisibility(View.VISIBLE);
			inputView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// pauseTimers pauses timers for every WebView in the process; resumeTimers in onResume
		// undoes it.
		webView.pauseTimers();
		callWebView("onPause");

		hideTopBanner();

		if (Display.controlsEnabled) {
			inputView.onPause();
			// The overlay is a separate window, so it is hidden here; otherwise it would stay on
			// screen while the activity is paused.
			inputView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Starts MaskActivity only if an ad failed since the last resume and exit was not tapped.
		if (maskPending) {
			handler.sendEmptyMessage(1);
		}

		if (Display.controlsEnabled) {

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FlashHelper.showInstallNotification(FlashPlayerActivity.this);
		if (Build.VERSION.SDK_INT < 8) {
			webView.getSettings().setPluginsEnabled(false);
		} else {
			webView.getSettings().setPluginState(PluginState.OFF);
		}

		webView.clearView();
		webView.destroy();

		if (topBannerAdded) {
			windowManager.removeView(topBanner);
			topBannerAdded = false;
		}
		
		// controlAdded is checked too, because removeView throws for a view that is not attached.
		if (Display.controlsEnabled && controlAdded) {
			windowManager.removeView(inputView);
			controlAdded = false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {

		boolean returnValue = true;
		int action = keyEvent.getAction();
		int keyCode = keyEvent.getKeyCode();

		// Only the back key's release is intercepted; its press and every other key go through
		// normal dispatch. Returning true consumes the release even before the popup exists.
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

			if (quitAdAvailable) {
				// The banner is hidden whether the popup opens or closes; on close, the dismiss
				// listener shows it again.
				hideTopBanner();

				if (quitPopup != null) {
					if (quitPopup.isShowing()) {
						if (Display.controlsEnabled) {
							inputView.setVisibility(View.VISIBLE);
						}

						quitPopupShowing = false;

						quitPopup.dismiss();
						quitPopup.setFocusable(false);

					} else {
						if (Display.controlsEnabled) {
							inputView.setVisibility(View.GONE);
						}

						quitPopupShowing = true;

						quitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
						quitPopup.setFocusable(true);

						// Posted rather than run inline, so it runs after this key event returns.
						handler.sendEmptyMessageDelayed(2, 0);
					}
				}
			}
		} else {
			returnValue = super.dispatchKeyEvent(keyEvent);
		}

		return returnValue;
	}

	final void showTopBanner() {
		topBanner.setVisibility(View.VISIBLE);
		topBannerVisible = true;
	}

	private void hideTopBanner() {
		topBanner.setVisibility(View.GONE);
		topBannerVisible = false;
	}

	/**
	 * A top banner failure has the same effect as a quit-ad failure: the mask screen starts at the
	 * next onStop unless cleared first.
	 */
	@Override
	public final void onAdFailed() {
		maskPending = true;
	}

	/**
	 * Only flags change here; the banner's visibility is left to showTopBanner and hideTopBanner.
	 */
	@Override
	public final void onAdLoaded() {
		adReady = true;
		topBannerVisible = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_exit: {

			if (quitPopup != null) {
				if (quitPopup.isShowing()) {
					quitPopup.dismiss();
				}
			}

			// Cleared so that leaving through exit never starts the mask screen from onStop.
			maskPending = false;

			// check topbanner is added
			if (topBannerAdded) {
				// The banner window is removed before finish, and the cleared flag keeps onDestroy
				// from removing it again.
				windowManager.removeView(topBanner);
				topBannerAdded = false;

			}

			// Once set, later dismiss callbacks leave the banner hidden.
			exitRequested = true;
			finish();
			break;
		}
		case R.id.button_more: {

			String uriString = "";

			if (uriString.length() > 0) {
				Uri uri = Uri.parse(uriString);

				final String url_scheme = uri.getScheme();

				if (url_scheme.equals("market")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.setData(uri);
					startActivity(intent);
					break;
				} else if (url_scheme.equals("local")) {
					// assets
				} else if (url_scheme.equals("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.setData(uri);

					startActivity(intent);
					break;
				} else if (url_scheme.equals("zzcs")) {
				}
			}
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the web view; if it
	 * is missing, inaccessible or throws, the call is skipped silently.
	 */
	private void callWebView(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}
}
