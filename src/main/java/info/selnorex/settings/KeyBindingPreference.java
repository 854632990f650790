package info.selnorex.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import com.mmgames.tuga.md_sonic3.R;

/**
 * A key row: its dialog waits for a key press (pendingKeyCode) and OK binds it (keyCode), stored as
 * an int under the row's key. The summary names the bound key.
 */
public class KeyBindingPreference extends DialogPreference implements DialogInterface.OnKeyListener {

	public int keyCode;
	public int pendingKeyCode;

	public KeyBindingPreference(Context context) {
		super(context, null);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The default is shown, not stored, so opening the screen changes no setting.
		pendingKeyCode = keyCode = restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue;
		refreshSummary();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		pendingKeyCode = keyCode;
		builder.setMessage(prompt()).setOnKeyListener(this);
	}

	public boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
		// Back still closes the dialog; any other key becomes the pending binding.
		if (code == KeyEvent.KEYCODE_BACK)
			return false;
		pendingKeyCode = code;
		((AlertDialog) dialog).setMessage(prompt());
		return true;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			keyCode = pendingKeyCode;
			persistInt(keyCode);
			refreshSummary();
		}
	}

	private String prompt() {
		return getContext().getString(R.string.press_key, keyName(pendingKeyCode));
	}

	public void refreshSummary() {
		setSummary(keyName(keyCode));
	}

	/** The key's name as KeyEvent's KEYCODE_ constant gives it, without that prefix. */
	private static String keyName(int code) {
		for (Field f : KeyEvent.class.getFields())
			try {
				if (f.getName().startsWith("KEYCODE_") && f.getInt(null) == code)
					return f.getName().substring(8);
			} catch (IllegalAccessException e) {
			}
		return String.valueOf(code);
	}
}
