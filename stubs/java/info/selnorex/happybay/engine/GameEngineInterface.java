/*
 * loadRom must run first: it builds the view, TextView and key listener that show, getScreenShot
 * and loadState use, and resets the press count and state-file label. Key presses count only after
 * loadKeyboardSettings fills the codes from preferences, falling back to KeyDefaults; a bound code
 * of 0 never matches, and both key-down and key-up of a bound key are consumed. The Save and Load
 * buttons call the listener set through setSaveLoadListener, which must be set before a click.
 * setState and loadState both read the save file as a zip first, so it must already exist.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.selnorex.GameConfig;
import info.selnorex.settings.EmulatorSettings;
import info.selnorex.settings.KeyDefaults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the emulator engine, the host program that engine.jar brings (not rebuilt here).
 * GameEngineUtil loads it by this name and calls the methods it looks up. It emulates nothing: it
 * finds the ROM the init step copied and shows which one it runs, counts presses of the bound keys
 * as its state, keeps that state as the "state" entry of a save file, and offers Save and Load
 * buttons that call the app's SaveLoadListener.
 */
public class GameEngineInterface {

	private static final String STATE_ENTRY = "state";

	private Context mContext;
	private SaveLoadListener mListener;
	private View mView;
	private TextView mInfo;
	private String mRom = "";
	private int[] mKeyCodes = new int[0];
	private int mPresses;
	private String mStateFile = "none";

	public GameEngineInterface(Context context) {
		mContext = context;
	}

	public void setSaveLoadListener(SaveLoadListener listener) {
		mListener = listener;
	}

	/** Type 1 ROMs lie in the download folder, the others in the game's folder, as the entries put them. */
	public View loadRom(String apkId, String romName, int gameType, int mode) {
		String dir = gameType == 1 ? GameConfig.getDownloadDir() : GameConfig.getGameDir(apkId);
		File rom = new File(dir + romName + (gameType == 2 ? ".nes" : gameType == 6 ? ".gba" : ".zip"));
		mRom = rom.exists() ? "Running " + rom.getName() + " (" + rom.length() + " bytes), game type " + gameType + ", mode " + mode
				: "ROM missing: " + rom.getPath();
		mPresses = 0;
		mStateFile = "none";
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		mInfo = new TextView(mContext);
		mInfo.setFocusableInTouchMode(true);
		mInfo.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				for (int code : mKeyCodes) {
					if (code != 0 && code == keyCode) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							mPresses++;
							show();
						}
						return true;
					}
				}
				return false;
			}
		});
		layout.addView(mInfo);
		layout.addView(button("Save", true));
		layout.addView(button("Load", false));
		mInfo.requestFocus();
		mView = layout;
		show();
		return layout;
	}

	private Button button(String text, final boolean save) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save) {
					mListener.onSave();
				} else {
					mListener.onLoad();
				}
			}
		});
		return button;
	}

	private void show() {
		mInfo.setText(mRom + "\nBound keys pressed: " + mPresses + "\nState loaded from: " + mStateFile);
	}

	public Bitmap getScreenShot() {
		Bitmap shot = Bitmap.createBitmap(Math.max(mView.getWidth(), 1), Math.max(mView.getHeight(), 1), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(shot));
		return shot;
	}

	/** Rewrites the save file with the entries already in it (the screenshot) and its own state. */
	public void setState(String path) throws IOException {
		Map<String, byte[]> entries = readZip(path);
		entries.put(STATE_ENTRY, String.valueOf(mPresses).getBytes());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path));
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			out.putNextEntry(new ZipEntry(entry.getKey()));
			out.write(entry.getValue());
		}
		out.close();
	}

	/** A file without a state entry leaves the running state as it is. */
	public void loadState(String path) throws IOException {
		byte[] state = readZip(path).get(STATE_ENTRY);
		if (state != null) {
			mPresses = Integer.parseInt(new String(state));
			mStateFile = new File(path).getName();
			show();
		}
	}

	private static Map<String, byte[]> readZip(String path) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(path));
		byte[] buffer = new byte[4096];
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			entries.put(entry.getName(), bytes.toByteArray());
		}
		in.close();
		return entries;
	}

	public void loadKeyboardSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int[] defaults = KeyDefaults.getKeyCodes(mContext);
		mKeyCodes = new int[EmulatorSettings.keys.length];
		for (int i = 0; i < mKeyCodes.length; i++) {
			mKeyCodes[i] = prefs.getInt(EmulatorSettings.keys[i], defaults[i]);
		}
	}

	/** The game types the entries run through this engine: 4 (flash) has its own player. */
	public boolean isGameSupported(int type) {
		return type == 1 || type == 2 || type == 3 || type == 5 || type == 6;
	}

	/** Every engine is built into the stand-in: nothing to download, install or update. */
	public boolean isLibExist(int type) {
		return isGameSupported(type);
	}

	public boolean needUpdateEngineLib(int type) {
		return false;
	}

	public String getEngineMd5(int type) {
		return "";
	}

	public String getEngineLocalpath(int type) {
		return mContext.getFilesDir().getPath();
	}

	public String getEngineRemotePath(int type) {
		return "";
	}

	public int getEngineSize(int type) {
		return 0;
	}

	public void installEngine(int type) {
	}

	public void installGame(String path, int type, String apkId) {
	}

	public void removeGame(int type, String apkId, String romName) {
	}

	public void enableSound() {
	}

	public void disableSound() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
