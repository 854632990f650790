/*
 * Drives one type-4 game end to end on an 800x480-dp screen. gameAssets builds a zip laid out like
 * an APK, holding a config, a zipped SWF and the app's page template, and Type4Entry serves it as
 * its assets, so the entry's init writes a normal and a scaled player page from it. The test polls
 * for both pages, clicks play and builds FlashPlayerActivity from the recorded intent. It then
 * swaps a PageView into the player's private webView field to record what the on-screen controls
 * forward. Type4Entry.assets must be set before the activity is built, because getAssets reads
 * that static.
 */
package com.renvalin.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mmgames.tuga.md_sonic3.R;
import com.renvalin.controls.FlashInputView;

import info.selnorex.GameEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** A type-4 game from the entry's init through the player screen and its touch controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class FlashGameTest {

	/** The entry screen over a game's own assets: a type-4 config, its archive and the app's template. */
	public static class Type4Entry extends GameEntryActivity {
		/**
		 * Static because Robolectric creates the activity itself; the test sets it before
		 * buildActivity, and every Type4Entry instance shares it.
		 */
		static AssetManager assets;

		/**
		 * Returns the static instead of the app's own assets, so assets read through this activity
		 * come from the zip gameAssets built.
		 */
		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	/** Takes the keys and touches the player hands its page. */
	static class PageView extends WebView {
		/**
		 * Holds each key event in arrival order; the test reads the action and key code of each.
		 */
		final List<KeyEvent> keys = new ArrayList<KeyEvent>();
		/**
		 * Counts touches that reach the page: a touch on the d-pad does not arrive here, while one
		 * at (400, 100) does.
		 */
		int touches;

		PageView(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// List.add always returns true, so every key reports as handled.
			return keys.add(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The pre-increment makes the result always true, so each touch is both counted and
			// consumed.
			return ++touches > 0;
		}
	}

	@Test
	public void entryWritesFittedPagesAndPlayerRunsThemWithControls() throws Exception {
		// Storage is marked mounted and the files directory is created before the entry starts, so
		// the init has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/data/data/com.mmgames.tuga.md_sonic3/files").mkdirs();
		Type4Entry.assets = gameAssets();
		PackageInfo flashPlayer = new PackageInfo();
		flashPlayer.packageName = "com.adobe.flashplayer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flashPlayer);

		// setup() drives the activity to resumed, and the page files may still be absent when it
		// returns.
		Type4Entry entry = Robolectric.buildActivity(Type4Entry.class).setup().get();
		File normal = new File(FlashConfig.getRomPagePath("flashtest", false));
		File scaled = new File(FlashConfig.getRomPagePath("flashtest", true));
		// the init task runs on its own thread; the scaled page is its last file
		for (int i = 0; i < 100 && !(scaled.exists() && read(scaled).endsWith("</html>\n")); i++) {
			Thread.sleep(100);
		}
		// 400x300 fitted to the 800x480 screen is 640x480; the scaled page is two thirds of it
		assertTrue(read(normal).contains("src=\"flash.swf\" name=\"flash.swf\" width=\"640\" height=\"480\""));
		// Both sizes are written as doubles: 640 × 2 / 3 gives 426.6666666666667 and 480 × 2 / 3
		// gives 320.0.
		assertTrue(read(scaled).contains("width=\"426.6666666666667\" height=\"320.0\""));

		// Drains the main looper so anything the init posted back has run before play is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		entry.findViewById(R.id.play).performClick();
		// The click only records the intent; nothing starts on its own, so the test builds the
		// player from it by hand.
		Intent play = shadowOf(entry).getNextStartedActivity();
		assertEquals("flashtest", play.getStringExtra("apkid"));
		FlashPlayerActivity player = Robolectric.buildActivity(FlashPlayerActivity.class, play).setup().get();
		// The player's first load is the normal page as a file URI, not the scaled one.
		assertEquals(Uri.fromFile(normal).toString(), shadowOf((WebView) field(player, "webView")).getLastLoadedUrl());
		FlashInputView controls = (FlashInputView) field(player, "inputView");
		assertTrue(controls.isAttachedToWindow() && controls.getVisibility() == View.VISIBLE);
		// the page starts at the top of the screen, as the controls' window does
		int[] at = new int[2];
		((View) field(player, "webView")).getLocationOnScreen(at);
		assertEquals(0, at[1]);

		// The real WebView is replaced after setup, so keys and touches the player forwards later
		// land in PageView; the name must match the player's private field.
		PageView page = new PageView(player);
		setField(player, "webView", page);
		touch(controls, MotionEvent.ACTION_DOWN, 60, 360);
		touch(controls, MotionEvent.ACTION_UP, 60, 360);
		// left on the d-pad is the first of FlashKeys
		assertEquals(2, page.keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, page.keys.get(0).getAction());
		assertEquals(29, page.keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, page.keys.get(1).getAction());
		assertEquals(29, page.keys.get(1).getKeyCode());
		assertEquals(0, page.touches);
		// (400, 100) lies on no control, so the controls hand it on to the page as a touch instead
		// of a key.
		touch(controls, MotionEvent.ACTION_DOWN, 400, 100);
		assertEquals(1, page.touches);
		touch(controls, MotionEvent.ACTION_UP, 400, 100);
		// (72, 72) hits a control that loads the scaled page into the current webView; it sends no
		// key, as the unchanged count of 2 shows.
		touch(controls, MotionEvent.ACTION_DOWN, 72, 72);
		assertEquals(Uri.fromFile(scaled).toString(), shadowOf(page).getLastLoadedUrl());
		assertEquals(2, page.keys.size());

		// Five seconds of looper time pass before back is pressed, so delayed work posted since
		// the start has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Back on key up opens the quit popup instead of finishing at once.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow quit = (PopupWindow) field(player, "quitPopup");
		assertTrue(quit.isShowing());
		View exit = quit.getContentView().findViewById(R.id.button_exit);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(player.isFinishing());
	}

	/**
	 * Builds two zip layers: the SWF is zipped in memory and stored as assets/flash00 inside a
	 * temp .apk that also holds the config and the app's own flash.html, read by a path relative
	 * to the working directory. The AssetManager is created reflectively and pointed at the temp
	 * file through addAssetPath.
	 */
	private static AssetManager gameAssets() throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream game = new ZipOutputStream(archive);
		game.putNextEntry(new ZipEntry("flash.swf"));
		// FWS version 10, then the frame: 15-bit fields 0, 8000, 0, 6000 twips (400x300 px)
		game.write(new byte[] {'F', 'W', 'S', 10, 21, 0, 0, 0, 0x78, 0, 0x03, (byte) 0xe8, 0, 0, 0x0b, (byte) 0xb8, 0});
		game.close();
		File apk = File.createTempFile("type4", ".apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		out.putNextEntry(new ZipEntry("assets/config.xml"));
		// ApkId flashtest is the id the page paths and the play intent carry; FlashKeys lists
		// eight bar-separated key codes, and the d-pad's left sends the first.
		out.write(("<config><GameType value=\"4\"/><ApkId value=\"flashtest\"/><FlashDpad type=\"0\"/>"
				+ "<FlashKeys keys=\"29|32|51|47|62|66|44|46\"/></config>").getBytes());
		out.putNextEntry(new ZipEntry("assets/flash00"));
		out.write(archive.toByteArray());
		out.putNextEntry(new ZipEntry("assets/flash.html"));
		out.write(Files.readAllBytes(new File("src/main/assets/flash.html").toPath()));
		out.close();
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		return assets;
	}

	/** A touch at (x, y) handed to the view as the window hands it on. */
	public static void touch(View view, int action, int x, int y) {
		// The event has down time, event time and meta state 0; its coordinates are taken as
		// relative to the view, since dispatchTouchEvent receives them that way.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static String read(File file) throws Exception {
		// Decodes with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Searches only the runtime class's declared fields, so a private field there is found but an
	 * inherited one is not.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Same lookup as field, but writes the value, replacing the object the owner holds.
	 */
	private static void setField(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
