/*
 * Runs Robolectric tests on EmulatorSettings: key rows and their defaults, binding a key through a
 * row's dialog, saving and loading key profiles through KeyProfilesActivity, and options that
 * GameConfig reads on the game's next start. The settings screen sets its result on Back, and that
 * result is RESULT_OK only after something has changed. Started screens are built by hand from the
 * recorded intent, and their results are fed back with receiveResult.
 */
package info.selnorex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import info.selnorex.GameConfig;
import info.selnorex.appcenter.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmulatorSettingsTest {

	private static EmulatorSettings open() {
		return Robolectric.buildActivity(EmulatorSettings.class).setup().get();
	}

	private static String summary(EmulatorSettings s, String key) {
		// String.valueOf gives "null" for a row with no summary instead of throwing.
		return String.valueOf(s.findPreference(key).getSummary());
	}

	private static int back(Activity a) {
		// The result code is read right after Back's key-up, which is when the screen sets it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return shadowOf(a).getResultCode();
	}

	private static void clickItem(ListView list, Object item) {
		// Clicks every position whose item equals the given one, so it serves both preference rows
		// and profile names; an item that is not listed clicks nothing.
		for (int i = 0; i < list.getCount(); i++)
			if (item.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
	}

	/** Clicks the key's row, presses keyCode in its dialog and closes the dialog with button. */
	private static void bind(EmulatorSettings s, String key, int keyCode, int button) {
		clickItem(s.getListView(), s.findPreference(key));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only a key-down reaches the dialog; the pressed key is held until the button decides
		// whether it is bound.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		dialog.getButton(button).performClick();
		// Runs work posted to the main looper so that the row and the stored value are up to date
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The profile screen that the settings row starts; its views are name field, button, list in save mode. */
	private static KeyProfilesActivity profiles(EmulatorSettings s, String row) {
		// Calls onPreferenceTreeClick directly rather than clicking the row, then builds the
		// profile screen from the intent it asked to start for a result.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference(row));
		Intent started = shadowOf(s).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(KeyProfilesActivity.class, started).setup().get();
	}

	private static ViewGroup views(KeyProfilesActivity p) {
		return (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void answer(EmulatorSettings s, KeyProfilesActivity p) {
		// Only a finished profile screen has a final result to hand back.
		assertTrue(p.isFinishing());
		shadowOf(s).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void listsOptionsAndKeyRowsWithDefaults() {
		EmulatorSettings s = open();
		PreferenceGroup gamepad1 = (PreferenceGroup) s.findPreference("gamepad1");
		// The gamepad1 group holds one row per entry in EmulatorSettings.keys plus two more.
		assertEquals(2 + EmulatorSettings.keys.length, gamepad1.getPreferenceCount());
		assertEquals("DPAD_UP", summary(s, "gamepad_up"));
		assertEquals("BUTTON_START", summary(s, "gamepad_start"));
		assertEquals("BUTTON_R2", summary(s, "gamepad_TR2"));
		assertTrue(s.findPreference("performance_options") instanceof ListPreference);
		assertTrue(s.findPreference("dpad_options") instanceof ListPreference);
		// Opening the screen changes nothing, so Back answers RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, back(s));
	}

	@Test
	public void bindingUpShowsInRowSurvivesRestartAndBackAnswersOk() {
		EmulatorSettings s = open();
		// A key pressed and then cancelled binds nothing.
		bind(s, "gamepad_up", KeyEvent.KEYCODE_W, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("DPAD_UP", summary(s, "gamepad_up"));
		bind(s, "gamepad_up", KeyEvent.KEYCODE_W, DialogInterface.BUTTON_POSITIVE);
		assertEquals("W", summary(s, "gamepad_up"));
		// The binding is stored as the int key code under the row's key in the default
		// preferences, and a new settings screen reads it back.
		assertEquals(KeyEvent.KEYCODE_W, PreferenceManager.getDefaultSharedPreferences(s).getInt("gamepad_up", 0));
		assertEquals(Activity.RESULT_OK, back(s));
		assertEquals("W", summary(open(), "gamepad_up"));
	}

	@Test
	public void savedProfileBringsKeysBack() {
		EmulatorSettings s = open();
		// The profile is saved while up is still DPAD_UP; after W is bound, loading pad1 must
		// restore DPAD_UP in the summary, the stored preference and the row's keyCode field alike.
		KeyProfilesActivity save = profiles(s, "saveKeyProfile");
		((EditText) views(save).getChildAt(0)).setText("pad1");
		views(save).getChildAt(1).performClick();
		answer(s, save);
		bind(s, "gamepad_up", KeyEvent.KEYCODE_W, DialogInterface.BUTTON_POSITIVE);

		KeyProfilesActivity load = profiles(s, "loadKeyProfile");
		clickItem((ListView) views(load).getChildAt(0), "pad1");
		answer(s, load);
		assertEquals("DPAD_UP", summary(s, "gamepad_up"));
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, PreferenceManager.getDefaultSharedPreferences(s).getInt("gamepad_up", 0));
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, ((KeyBindingPreference) s.findPreference("gamepad_up")).keyCode);
	}

	@Test
	public void emptyProfileNameIsRefused() {
		KeyProfilesActivity save = profiles(open(), "saveKeyProfile");
		views(save).getChildAt(1).performClick();
		assertFalse(save.isFinishing());
		assertEquals(save.getString(com.mmgames.tuga.md_sonic3.R.string.profile_name_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void performanceOptionShowsToastAndReachesEngineMode() {
		EmulatorSettings s = open();
		((ListPreference) s.findPreference("performance_options")).setValue(GameConfig.lowPerformanceOption);
		assertEquals("The option will take effect when the game restarts.", ShadowToast.getTextOfLatestToast());
		((ListPreference) s.findPreference("dpad_options")).setValue("1");
		assertEquals(Activity.RESULT_OK, back(s));

		// What GameActivity does on its next start.
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		GameConfig.applySettings(GameConfig.loadSettings(""));
		// The performance option's value, parsed as an int, becomes engineMode, and the D-pad
		// option is copied as a string.
		assertEquals(Integer.parseInt(GameConfig.lowPerformanceOption), GameConfig.engineMode);
		assertEquals("1", GameConfig.dpadOption);
	}
}
