/*
 * Launches one entry activity with a launcher intent, pumps the main looper along the wall clock,
 * then prints what shows and saves a PNG of the window. The output lists the visible texts of the
 * window, those of a showing dialog and the next started activity. StubServer runs for the whole
 * run.
 */
package info.selnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Starts the app as a launcher does, in Robolectric (the Android host here): no test, left out of
 * the default run. -Dactivity=GameEntry2Activity starts the second entry, -Dseconds=N how long it
 * runs, -Dscreenshot=FILE where the PNG goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Takes a simple class name in info.selnorex; a name that is not an Activity there fails
		// in forName or asSubclass.
		String name = System.getProperty("activity", "GameEntryActivity");
		int seconds = Integer.getInteger("seconds", 8);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/data/data/com.mmgames.tuga.md_sonic3/files").mkdirs();
		StubServer.start();
		// The component names the same class that is loaded below, so the intent matches what a
		// launcher sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.mmgames.tuga.md_sonic3", "info.selnorex." + name));
		Class<? extends Activity> type = Class.forName("info.selnorex." + name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
		// seconds × 10 rounds of a real 100 ms sleep plus 100 ms of looper time, so the default of
		// 8 gives 80 rounds.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " shows:");
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			print(dialog.getWindow().getDecorView());
		}
		// peek reads the intent without taking it off the queue.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) {
			System.out.println("== started: " + next.getComponent());
		}
		// Each side is at least 1 because createBitmap rejects a zero size, which a root that was
		// never laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("screenshot", "target/start-" + name + ".png");
		// Made absolute first, so a bare file name still has a parent directory to create.
		new File(png).getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + new File(png).getAbsolutePath());
		StubServer.stop();
	}

	/**
	 * Walks depth first in child order; a view that is not VISIBLE is skipped with all its
	 * children, and empty texts are not printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
