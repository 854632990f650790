/*
 * Game state lives in public static fields shared by the screens, alongside helpers that build
 * storage paths and read settings. The folder helpers return strings ending in a slash so that a
 * file name can be appended directly, and createDir makes the folders. Static fields last only as
 * long as the process, so a new process sees the initial values until an entry screen sets them
 * again.
 */
package info.selnorex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renvalin.flash.FlashConfig;

import info.selnorex.appcenter.AppUtils;

import java.io.File;

/**
 * Static state of the game that the entry screens set up and the game screen, the engine and the
 * flash player read, and the paths where a game's files are kept on external storage.
 */
public class GameConfig {

	public static String romName = "";
	public static int gameType;
	public static String gameName = "";
	public static String apkId = "";
	public static String launchApkId = "";
	public static int controllerType;
	public static String dpadOption = "";
	public static int engineMode;
	public static int launchState;

	/** Values of the performance_options list (res/values/settings.xml); slow CPUs get the low one. */
	public static final String defaultPerformanceOption = "0";
	public static final String lowPerformanceOption = "1";
	/** Game type 3 keeps a separate quick save for this option. */
	public static final String secondSlotPerformanceOption = "1";

	/** Milliseconds GameActivity waits before it loads the quick save of a game of type 5. */
	public static int quickLoadDelay = 2000;
	public static boolean mdAutoLaunch = false;
	public static boolean autoLoadQuickSave = false;
	public static boolean topAdEnabled = false;
	public static boolean keymapEnabled = false;
	public static boolean multiGameMode = false;

	public static int screenWidth;
	public static int screenDpi;
	public static float screenScale = 1.0f;

	public static String getStorageRoot() {
		// getDownloadDir and getGbaBiosPath both build on this primary external storage root.
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getGameDir(String apkId) {
		return FlashConfig.getRomDirectory(apkId) + "/";
	}

	public static String getDownloadDir() {
		return getStorageRoot() + "/.zzcs/download/";
	}

	public static String getGbaBiosPath() {
		return getStorageRoot() + "/.zzcs/gba_bios.bin";
	}

	public static void createDir(String path) {
		// mkdirs also creates missing parent folders. Its false result, which means the folder
		// exists or could not be made, is ignored.
		new File(path).mkdirs();
	}

	/** The settings EmulatorSettings stores: the default preferences when name is empty, else those of that name. */
	public static SharedPreferences loadSettings(String name) {
		Context context = AppUtils.getContext();
		// An empty name picks the app's default preferences; any other name opens a private
		// preferences file of that name.
		return name.length() == 0 ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Sets engineMode from the performance option and dpadOption from the d-pad option. */
	public static void applySettings(SharedPreferences settings) {
		// A stored value such as "1" gives engineMode 1; a value that is not an integer string
		// throws NumberFormatException.
		engineMode = Integer.parseInt(settings.getString("performance_options", defaultPerformanceOption));
		// A missing d-pad option keeps the current dpadOption.
		dpadOption = settings.getString("dpad_options", dpadOption);
	}
}
