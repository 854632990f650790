/*
 * Starts GameActivity under Robolectric with romname, apkid and gametype extras and drives it as a
 * player would, through key events and clicks on the engine's view. That view is the first child
 * of the content frame: its child 0 is the status TextView, and children 1 and 2 are the Save and
 * Load buttons. Robolectric only records started activities, so pickSlot builds SaveSlotsActivity
 * from the requested intent and hands its result back. GameConfig and GameEngineUtil hold static
 * state that the tests change, so setUp resets it first.
 */
package info.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.GameConfig;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.settings.EmulatorSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The running game with the engine stand-in, as the entries' Play leaves it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

	/**
	 * The app's private files folder; setUp removes any quick.sv there, so only the quick-save
	 * test ever finds one.
	 */
	private static final String FILES = "/data/data/com.mmgames.tuga.md_sonic3/files/";

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(FILES).mkdirs();
		new File(FILES + "quick.sv").delete();
		// The game started with apkid md1 and romname mdgame is expected to show "Running
		// mdgame.zip", so an empty mdgame.zip in md1's folder is enough for it to run.
		GameConfig.createDir(GameConfig.getGameDir("md1"));
		new FileOutputStream(GameConfig.getGameDir("md1") + "mdgame.zip").close();
		// Kept off so that starting a game loads nothing; the quick-save test turns it on and
		// expects it to be off again after one load.
		GameConfig.autoLoadQuickSave = false;
		// Cleared so that initGameEngine initialises again in every test instead of relying on the
		// flag an earlier test left set.
		GameEngineUtil.mInited = false;
		assertTrue(GameEngineUtil.initGameEngine(RuntimeEnvironment.getApplication()));
	}

	private static GameActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("romname", "mdgame").putExtra("apkid", "md1").putExtra("gametype", 5);
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	private static ViewGroup engineView(Activity game) {
		return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String shown(Activity game) {
		return ((TextView) engineView(game).getChildAt(0)).getText().toString();
	}

	private static void press(Activity game, int keyCode) {
		// Each press of the bound DPAD_UP raises the status's "Bound keys pressed" count by one.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Clicks the engine's Save (1) or Load (2) button and picks the slot at position on the slot screen. */
	private static SaveSlotsActivity pickSlot(GameActivity game, int button, int position) {
		engineView(game).getChildAt(button).performClick();
		IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SaveSlotsActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(button == 1, request.intent.getBooleanExtra("extra_mode", false));
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class, request.intent).setup().get();
		ListView list = slots.getListView();
		// Positions count from 0: position 1 is slot2.sv and position 0 is slot1.sv.
		list.performItemClick(null, position, position);
		// Without this hand-back, GameActivity never learns which slot was picked; a screen that
		// set no result passes that on as it is.
		shadowOf(game).receiveResult(request.intent, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		return slots;
	}

	@Test
	public void savesIntoSlotTwoAndLoadsItBack() throws Exception {
		GameActivity game = start();
		assertTrue(shown(game), shown(game).startsWith("Running mdgame.zip"));
		// Trace: this press makes the count 1 and slot2.sv stores it; the next press makes it 2,
		// and loading slot2.sv brings back 1.
		press(game, KeyEvent.KEYCODE_DPAD_UP);
		pickSlot(game, 1, 1);
		ZipFile slot = new ZipFile(GameConfig.getGameDir("md1") + "slot2.sv");
		assertTrue(slot.getEntry("screenshot.png").getSize() > 0);
		assertNotNull(slot.getEntry("state"));
		slot.close();

		press(game, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(shown(game).contains("Bound keys pressed: 2"));
		SaveSlotsActivity slots = pickSlot(game, 2, 1);
		ListView list = slots.getListView();
		// Row 1 now shows the saved slot with a drawable on its left (compound drawable index 0),
		// while row 0, never saved, ends with "empty".
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertFalse(row.getText().toString().contains("empty"));
		assertNotNull(row.getCompoundDrawables()[0]);
		assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().endsWith("empty"));
		assertTrue(shown(game), shown(game).contains("Bound keys pressed: 1\nState loaded from: slot2.sv"));
	}

	@Test
	public void failedEngineLoadAndRomUnpackAreTriedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GameEngineUtil.mInited = false;
		GameEngineUtil.mGameEngine = null;
		// engine.jar brings no engine class: the first load fails
		assertFalse(GameEngineUtil.initGameEngine(new ContextWrapper(app) {
			public ClassLoader getClassLoader() {
				return ClassLoader.getPlatformClassLoader();
			}
		}));
		// The same call on the plain application must then succeed, so a failed load leaves
		// initialisation open for another try.
		assertTrue(GameEngineUtil.initGameEngine(app));
		assertNotNull(GameEngineUtil.mGameEngine);

		// a folder in the way of the ROM set's file makes the unpacking fail
		File rom = new File(GameEngineUtil.getMAMEResDir() + "README.txt");
		rom.mkdirs();
		// The first copyMAMERes hits the folder; once the folder is deleted, the second call must
		// write README.txt as a file, so a failed unpack is not taken as done.
		GameEngineUtil.copyMAMERes(app);
		rom.delete();
		GameEngineUtil.copyMAMERes(app);
		assertTrue(rom.isFile());
	}

	@Test
	public void failedSaveIsShownAndLeavesNoSlotFile() {
		GameActivity game = start();
		GameEngineUtil.mSaveStateMethod = null; // the engine's state write throws
		// Position 0 is slot1.sv; after the failed write no slot1.sv may remain, full or partial.
		pickSlot(game, 1, 0);
		assertEquals("Save failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(GameConfig.getGameDir("md1") + "slot1.sv").exists());
	}

	@Test
	public void emptySlotIsRefusedForLoading() {
		GameActivity game = start();
		SaveSlotsActivity slots = pickSlot(game, 2, 0);
		// The empty slot is refused on the slot screen itself: the screen stays open with a toast,
		// and the game still reports no loaded state.
		assertFalse(slots.isFinishing());
		assertEquals("This slot is empty.", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(game).endsWith("State loaded from: none"));
	}

	@Test
	public void quickSaveIsLoadedOnceAfterTheDelay() throws Exception {
		// A zip whose only entry, state, holds "7"; once it is loaded, that value is expected as
		// the bound-key count.
		ZipOutputStream quick = new ZipOutputStream(new FileOutputStream(FILES + "quick.sv"));
		quick.putNextEntry(new ZipEntry("state"));
		quick.write("7".getBytes());
		quick.close();
		GameConfig.autoLoadQuickSave = true;
		GameActivity game = start();
		assertTrue(shown(game).contains("Bound keys pressed: 0"));
		// Right after start the count is still 0; the load only happens once the main looper has
		// run for quickLoadDelay milliseconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameConfig.quickLoadDelay));
		assertTrue(shown(game), shown(game).contains("Bound keys pressed: 7\nState loaded from: quick.sv"));
		assertFalse(GameConfig.autoLoadQuickSave);
		assertTrue(shown(start()).contains("Bound keys pressed: 0"));
	}

	@Test
	public void withoutSdCardSaveAndLoadFail() {
		GameActivity game = start();
		// Storage goes away after start, so each click checks it: both clicks give a failure toast
		// and start no slot screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		engineView(game).getChildAt(1).performClick();
		assertEquals(game.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		engineView(game).getChildAt(2).performClick();
		assertEquals(game.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void backDialogOffersSettingsMailAndQuit() {
		GameActivity game = start();
		// A key-up of Back alone opens the four-item dialog; item 0 opens EmulatorSettings for a
		// result with request code 2.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, dialog.getItems().length);
		dialog.clickOnItem(0);
		IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(EmulatorSettings.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(2, settings.requestCode);

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 starts an intent that carries an ACTION_SEND mail in EXTRA_INTENT, as a chooser
		// does; item 2 turns off showOptionsWhenQuit and finishes the game.
		Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App name : "));

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertFalse(game.getSharedPreferences("appcenter_prefs", 0).getBoolean("showOptionsWhenQuit", true));
		assertTrue(game.isFinishing());
	}

	@Test
	public void menuSettingsRebindKeysOnReturn() {
		GameActivity game = start();
		shadowOf(game).clickMenuItem(0);
		IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(EmulatorSettings.class.getName(), settings.intent.getComponent().getClassName());
		// Binding Z while settings are open changes nothing in the running game until settings
		// return RESULT_OK; only then does a Z press count.
		PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("gamepad_A", KeyEvent.KEYCODE_Z).commit();
		press(game, KeyEvent.KEYCODE_Z);
		assertTrue(shown(game).contains("Bound keys pressed: 0"));
		shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
		press(game, KeyEvent.KEYCODE_Z);
		assertTrue(shown(game).contains("Bound keys pressed: 1"));
	}
}
