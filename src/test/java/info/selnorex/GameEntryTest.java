/*
 * Runs GameEntryActivity and GameEntry2Activity as a launcher would start them, with StubServer
 * answering network requests from files under its root directory. setUp marks storage mounted,
 * deletes the engine.jar, libgens.so and quick.sv files an earlier test may have left, and starts
 * the server. tearDown stops the server and restores the static state the tests change: the server
 * root and three GameConfig flags. Tests wait for background work with
 * MoreGameActivityTest.waitFor, then follow each started intent by building the next activity from
 * it.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.ads.GameActivity;
import info.selnorex.ads.InsAdvActivity;
import info.selnorex.settings.EmulatorSettings;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Both entry screens, started as a launcher starts them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameEntryTest {
	/**
	 * Ends in a slash, so file names are appended directly.
	 */
	private static final String FILES = "/data/data/com.mmgames.tuga.md_sonic3/files/";

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(FILES).mkdirs();
		// Deleting these first means their presence after the init proves this run created them.
		for (String name : new String[] {"engine.jar", "libgens.so", "quick.sv"}) {
			new File(FILES + name).delete();
		}
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
		// Restored because one test points the static root at a temp directory.
		StubServer.root = new File("stubs/www");
		// These statics outlive a test: one test turns keymapEnabled on, and play turns
		// autoLoadQuickSave on.
		GameConfig.keymapEnabled = false;
		GameConfig.autoLoadQuickSave = false;
		GameConfig.multiGameMode = false;
	}

	@Test
	public void entryInitsTheGameAndPlayLeadsThroughTheAdStepToTheGame() throws Exception {
		final GameEntryActivity entry = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		assertEquals("MD Game", ((TextView) entry.findViewById(R.id.game_name)).getText().toString());
		assertNotNull(((ImageView) entry.findViewById(R.id.game_icon)).getDrawable());
		// The entry records the display width in GameConfig when it starts.
		assertEquals(entry.getResources().getDisplayMetrics().widthPixels, GameConfig.screenWidth);
		// The init dialog is the latest shown; it closes when the init finishes, which the test
		// waits up to five seconds for.
		final Dialog init = ShadowDialog.getLatestDialog();
		assertTrue(init.isShowing());
		MoreGameActivityTest.waitFor(() -> !init.isShowing(), 5000);
		assertFalse(init.isShowing());
		String dir = GameConfig.getGameDir("md_game");
		// The init leaves a non-empty game zip and an unchanged copy of the app's config.xml in
		// the game directory.
		assertTrue(new File(dir + "mdgame.zip").length() > 0);
		assertEquals(new String(Files.readAllBytes(Paths.get(dir + "config.xml"))),
				new String(Files.readAllBytes(Paths.get("src/main/assets/config.xml"))));
		assertTrue(new File(FILES + "engine.jar").exists());
		assertTrue(new File(FILES + "libgens.so").exists());

		// Play sets autoLoadQuickSave and starts InsAdvActivity first, not the game.
		entry.findViewById(R.id.play).performClick();
		assertTrue(GameConfig.autoLoadQuickSave);
		Intent ad = shadowOf(entry).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), ad.getComponent().getClassName());
		// The ad step passes romname, apkid and gametype 5 on to GameActivity and finishes itself.
		Activity step = Robolectric.buildActivity(InsAdvActivity.class, ad).setup().get();
		Intent game = shadowOf(step).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("mdgame", game.getStringExtra("romname"));
		assertEquals("md_game", game.getStringExtra("apkid"));
		assertEquals(5, game.getIntExtra("gametype", 0));
		assertTrue(step.isFinishing());
		// The TextView GameActivity shows sits as the first child of the content view's first
		// child; its text names the rom zip.
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(GameActivity.class, game).setup().get().findViewById(android.R.id.content);
		String shown = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
		assertTrue(shown, shown.startsWith("Running mdgame.zip"));
	}

	@Test
	public void configServerOpeningTheAppCenterRelabelsTheBottomButton() throws Exception {
		// Writes the client config at the path the server answers for this package; openappcenter
		// is the string true, not a JSON boolean.
		File root = Files.createTempDirectory("www").toFile();
		File config = new File(root, "config.example/client/1/config/simulators.com.mmgames.tuga.md_sonic3/1");
		config.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(config)) {
			out.write("{\"version\": {\"openappcenter\": \"true\"}}");
		}
		StubServer.root = root;
		final GameEntryActivity entry = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		final TextView bottom = (TextView) entry.findViewById(R.id.game_entry_bottom_text);
		// The relabel happens only after the config fetch returns, so the test waits for it.
		MoreGameActivityTest.waitFor(() -> bottom.getText().toString().startsWith("Play"), 5000);
		assertEquals("Play 1000+ in 1", bottom.getText().toString());
	}

	@Test
	public void keymapFileReachesTheKeySettings() throws Exception {
		// The keymap under .zzcs on the storage root maps a name from EmulatorSettings.keys to a
		// code; with keymapEnabled, the entry stores 42 under that name in the default
		// preferences.
		File keymap = new File(GameConfig.getStorageRoot() + "/.zzcs/keymap.xml");
		keymap.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(keymap)) {
			out.write("<keys><key name=\"" + EmulatorSettings.keys[1] + "\">42</key></keys>");
		}
		GameConfig.keymapEnabled = true;
		Activity entry = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		assertEquals(42, PreferenceManager.getDefaultSharedPreferences(entry).getInt(EmulatorSettings.keys[1], 0));
	}

	@Test
	public void withoutWritableSdCardBothEntriesOnlyAlert() {
		// External storage pointed at a path that does not exist leaves no writable card, so each
		// entry shows only the no-SD alert and finishes on OK.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent-sdcard"));
		for (Class<? extends Activity> type : new Class[] {GameEntryActivity.class, GameEntry2Activity.class}) {
			Activity entry = Robolectric.buildActivity(type).setup().get();
			AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(entry.getText(R.string.remote_in_noSD), shadowOf(alert).getMessage());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(entry.isFinishing());
		}
	}

	@Test
	public void backOnEitherEntryAsksBeforeQuitting() {
		for (Class<? extends Activity> type : new Class[] {GameEntryActivity.class, GameEntry2Activity.class}) {
			Activity entry = Robolectric.buildActivity(type).setup().get();
			// Cancel leaves the entry open; OK afterwards finishes it.
			assertEquals(DialogInterface.BUTTON_NEGATIVE, quit(entry, DialogInterface.BUTTON_NEGATIVE));
			assertFalse(entry.isFinishing());
			quit(entry, DialogInterface.BUTTON_POSITIVE);
			assertTrue(entry.isFinishing());
		}
	}

	/**
	 * Presses back on key up, checks the quit question, clicks the given button and drains the
	 * looper so the click's work has run; the button is returned for the caller to assert in line.
	 */
	private static int quit(Activity entry, int button) {
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure to quit?", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return button;
	}

	@Test
	public void secondEntryLoadsToTouchAndATouchStartsTheGame() throws Exception {
		GameEntry2Activity entry = Robolectric.buildActivity(GameEntry2Activity.class).setup().get();
		// The ad container already holds one child when setup returns.
		assertEquals(1, ((LinearLayout) entry.findViewById(R.id.adv_container)).getChildCount());
		final TextView status = (TextView) entry.findViewById(R.id.init_status);
		assertEquals("Loading ...", status.getText().toString());
		// A touch while loading starts nothing.
		entry.findViewById(R.id.gameentry_frame).performClick();
		assertEquals(null, shadowOf(entry).getNextStartedActivity());
		// The bar runs on the wall clock: ten seconds.
		MoreGameActivityTest.waitFor(() -> status.getText().toString().startsWith("TOUCH"), 15000);
		assertEquals("TOUCH THE SCREEN TO CONTINUE", status.getText().toString());
		entry.findViewById(R.id.gameentry_frame).performClick();
		Intent ad = shadowOf(entry).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("mdgame", ad.getStringExtra("romname"));
		// Unlike the first entry, the second finishes itself as it starts the ad step.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void secondEntryTellsOfARomItCannotCopyAndStillEndsLoading() throws Exception {
		File game = new File(GameConfig.getGameDir("md_game"));
		game.getParentFile().mkdirs();
		Files.createSymbolicLink(game.toPath(), Paths.get(game + "-gone")); // the game's folder links to nothing
		// Copying into the dangling link fails; the entry shows a toast but still reaches the
		// touch prompt.
		GameEntry2Activity entry = Robolectric.buildActivity(GameEntry2Activity.class).setup().get();
		final TextView status = (TextView) entry.findViewById(R.id.init_status);
		MoreGameActivityTest.waitFor(() -> status.getText().toString().startsWith("TOUCH"), 15000);
		assertEquals("TOUCH THE SCREEN TO CONTINUE", status.getText().toString());
		assertEquals("Failed to init resource, please check your phone space and try again.", ShadowToast.getTextOfLatestToast());
	}
}
