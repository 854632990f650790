/*
 * Preference screen for emulator options and the gamepad key bindings. onCreate loads the XML
 * preferences and appends one KeyBindingPreference per name in keys to the "gamepad1" group, with
 * defaults from KeyDefaults. The load and save profile entries open KeyProfilesActivity with
 * request codes 1 and 2, and onActivityResult applies or stores the bindings. Any preference
 * change turns the activity's result to RESULT_OK, which is handed back when Back is released. The
 * change listener is registered in onCreate and removed in onDestroy.
 */
package info.selnorex.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mmgames.tuga.md_sonic3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class EmulatorSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    
    /**
     * Parallel to keys: index i pairs a title with a preference key and with
     * KeyDefaults.getKeyCodes()[i], so all three must keep the same order.
     */
    private static final int[] keyTitles = new int[] {

	R.string.gamepad_up, R.string.gamepad_down, R.string.gamepad_left,
	R.string.gamepad_right, R.string.gamepad_up_left, R.string.gamepad_up_right,
		R.string.gamepad_down_left, R.string.gamepad_down_right,
		R.string.gamepad_select, R.string.gamepad_start,
		R.string.gamepad_A, R.string.gamepad_A_turbo,
		R.string.gamepad_B, R.string.gamepad_B_turbo,
		R.string.gamepad_AB, R.string.gamepad_X,
	R.string.gamepad_Y, R.string.gamepad_TL,
	R.string.gamepad_TR, R.string.gamepad_TL2,
	R.string.gamepad_TR2,

    };

    public static final String[] keys = new String[] {

	"gamepad_up", "gamepad_down", "gamepad_left", "gamepad_right",
	"gamepad_up_left", "gamepad_up_right", "gamepad_down_left",
	"gamepad_down_right", "gamepad_select", "gamepad_start",
		"gamepad_A", "gamepad_A_turbo", "gamepad_B", "gamepad_B_turbo",
		"gamepad_AB", "gamepad_X", "gamepad_Y", "gamepad_TL", "gamepad_TR",
	"gamepad_TL2", "gamepad_TR2"
    };

    static {

	    // Runs once at class load. A length mismatch fails class initialisation, so the activity
	    // cannot open with misaligned tables.
	    if (keys.length != keyTitles.length)
		    throw new AssertionError("Key configurations are not consistent");


    }

    /**
     * Returns a fresh, mutable copy of keys on each call.
     */
    private static ArrayList<String> keyNames() {

	    ArrayList<String> kNames = new ArrayList<String>();

	    kNames.addAll(Arrays.asList(keys));

	return kNames;
    }

	private SharedPreferences prefs;
    /**
     * Stays RESULT_CANCELED unless some preference changes while the screen is open.
     */
    private int resultCode=RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	addPreferencesFromResource(R.xml.preferences);

	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	prefs.registerOnSharedPreferenceChangeListener(this);

	// Set-up input devices configuration
	int[] keycodes = KeyDefaults.getKeyCodes(this);
	PreferenceGroup gamepad1 = (PreferenceGroup) this.findPreference("gamepad1");
	for (int ii = 0; ii < keys.length; ++ii) {

	    KeyBindingPreference pref = new KeyBindingPreference(this);
	    pref.setKey(keys[ii]);
	    pref.setTitle(keyTitles[ii]);
	    // Assumes getKeyCodes returns at least as many codes as there are keys; the default
	    // applies only while no value is stored for the key.
	    pref.setDefaultValue(keycodes[ii]);
	    gamepad1.addPreference(pref);
	}
    }

    @Override
    protected void onDestroy() {

	super.onDestroy();

	prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

		boolean handled = false;
		// The result is set and the activity finished on release, not on press.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.setResult(resultCode);
		    finish();
		    handled = true;
		} else {
		    handled = super.dispatchKeyEvent(event);
		}
	
		return handled;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	switch (requestCode) {
	case 1:

	    if (resultCode == RESULT_OK) {

		// The chosen profile's name arrives as the result intent's action. Names absent from the
		// loaded map keep their current binding.
		Map<String, Integer> map = KeyProfilesActivity.loadProfile(this, data.getAction());
		SharedPreferences.Editor editor = prefs.edit();

		for (String keyName : keyNames()) {

		    Integer keyCode = map.get(keyName);
		    if (keyCode != null) {

			KeyBindingPreference pref = (KeyBindingPreference) this.findPreference(keyName);
			// Both fields are set so that the displayed summary and any pending edit match the
			// loaded code.
			pref.pendingKeyCode = pref.keyCode = keyCode;
			pref.refreshSummary();
			editor.putInt(keyName, keyCode);
		    }
		}

		// The written keys reach onSharedPreferenceChanged, which marks the result OK.
		editor.commit();
	    }
	    break;

	case 2:

	    if (resultCode == RESULT_OK) {

		String name = data.getAction();
		// Snapshots the current code of every binding under the name given in the result intent's
		// action. The TreeMap orders the entries by key name.
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();

		for (String keyName : keyNames()) {

		    KeyBindingPreference pref = (KeyBindingPreference) this.findPreference(keyName);
		    map.put(keyName, pref.keyCode);
		}

		KeyProfilesActivity.saveProfile(this, name, map);
	    }
	    break;

	default:

	    break;
	}
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

	String key = preference.getKey();

	boolean handled = false;

	if ("loadKeyProfile".equals(key)) {

		Intent i = new Intent(this, KeyProfilesActivity.class);
		i.putExtra("title", this.getString(R.string.load_profile));
		i.putExtra("mode", "load");
		// Request codes 1 and 2 must match the cases in onActivityResult.
		this.startActivityForResult(i, 1);
		handled = true;

	} else if ("saveKeyProfile".equals(key)) {

		Intent i = new Intent(this, KeyProfilesActivity.class);
		i.putExtra("title", this.getString(R.string.save_profile_title));
		i.putExtra("mode", "save");
		this.startActivityForResult(i, 2);
		handled = true;

	} else {

	    handled = super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	return handled;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
    				if (key.equals("performance_options")){
    		    			Toast.makeText(this, "The option will take effect when the game restarts.", Toast.LENGTH_SHORT).show();
    		    		}
    		    	
    				
	// Any key change, including the profile loads above, makes Back return RESULT_OK.
	resultCode=RESULT_OK;
       
    }
}
