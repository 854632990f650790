/*
 * Runs the entry screen of a single packaged game. It reads the bundled config.xml to learn the
 * game type, rom name and apk id. A background ResourceInitTask then unpacks the rom, engine core,
 * config and helper files into private and external storage while a timed progress bar runs, and a
 * tap afterwards starts the player activity for that game type. onCreate is the hub, and its order
 * matters: the config is parsed before directories are created, because the rom directory depends
 * on apkId, and the init task starts last. State is shared through fields written by the init task
 * and by a remote-config thread and read on the UI thread, and through static GameConfig fields
 * that the launched activity reads.
 */
package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.a_2$1;
import com.b.a.a.i;
import com.renvalin.controls.Display;
import com.renvalin.flash.FlashConfig;
import com.renvalin.flash.FlashHelper;
import com.renvalin.flash.FlashPaths;
import com.renvalin.flash.FlashPlayerActivity;
import com.renvalin.flash.swf.SwfInfo;
import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.HttpHelper;
import info.selnorex.appcenter.Md5Handler;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.settings.EmulatorSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * engineCopying and progressRunning together decide when a tap may launch. Preferences record the
 * run count, the install date and per-engine markers so that each copy happens only once.
 */
public class GameEntry2Activity extends Activity {
    static { System.loadLibrary("zzcs"); }

    /**
     * suggestUrl is built from baseUrl at construction, so changing baseUrl later does not change
     * it; currentUrl also copies suggestUrl when the instance is created.
     */
    public String baseUrl = "http://m.suggest.example/suggest/";
    public String suggestUrl = baseUrl + "suggest.xml";

    /**
     * Evaluated once per instance; onCreate checks that this directory exists and is writable
     * before anything else touches storage.
     */
    private final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    private String gameName;
    private String romName;
    private String apkId;
    /**
     * Filled by parseConfigXml; the values 1 to 6 choose which install branch initEngineFiles
     * runs, and 4 also picks the flash launch path in launchGame.
     */
    private int gameType;
    private int controllerType;

    /**
     * showAppCenter and adsEnabled are decided from the remote-setting fields in onCreate,
     * waitForSettings and fetchRemoteConfig.
     */
    public boolean showAppCenter = false;
    public boolean adsEnabled = true;

    Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * flashLaunching is true only while copyFlashFiles runs on the init thread, so launchGame will
     * not start the flash player over files that are still being written.
     */
    private boolean flashInstalled = false;
    private boolean flashLaunching = false;

    /**
     * All three start empty; only remoteStartSetting is set, by fetchRemoteConfig, and while it
     * stays empty waitForSettings keeps polling.
     */
    private String remoteStartValue = "";
    private String remoteStartSetting = "";
    private String remoteStopSetting = "";

    /**
     * Install dates are yyyymmdd integers as written in onCreate. The app center is shown when
     * installDate lies strictly between installDateTo and installDateFrom, and an installDateFrom
     * of 0 turns that test off.
     */
    private int installDateFrom = 0;
    private int installDateTo = 0;
    private int installDate = 0;

    /**
     * runCount is the number of onCreate calls so far, this one included, so 1 means the first
     * launch.
     */
    private int runCount = 0;
    private int minRunCount = 0;

    /**
     * settingsReady stops the waitForSettings retry loop; onDestroy also sets it so that no retry
     * outlives the activity.
     */
    private boolean settingsReady = false;
    private boolean launchedAlready = false;

    private String remoteValueA = "";
    private String remoteValueB = "";

    /**
     * -1 means no override; any other value replaces the controller type from config.xml in
     * onCreate and in waitForSettings.
     */
    private int controllerOverride = -1;

    /**
     * Called on the UI thread from onPostExecute once every init step has finished or failed.
     */
    public interface OnInitFinishedListener {
        void onFinished();
    }
    /**
     * Runs all file copying off the UI thread. The result is always true, so the listener learns
     * only that the work ended, not whether it succeeded.
     */
    public final class ResourceInitTask extends AsyncTask<Void, Integer, Boolean> {
        private final Context context;
        private OnInitFinishedListener listener;

        public ResourceInitTask(Context context, OnInitFinishedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Runs on a worker thread, so nothing it calls may touch views directly; the init methods
         * post dialogs and toasts through progressHandler instead.
         */
        @Override protected Boolean doInBackground(Void... voids) {
            return runInitSteps();
        }

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) { listener.onFinished(); }
        }

        /**
         * engineCopying is raised before the first copy and lowered in finally even when a step
         * throws, so the progress handler and the tap listener never wait forever. An exception
         * that escapes one step skips the steps after it.
         */
        private Boolean runInitSteps() {
            try {
                engineCopying = true;
                copyEngineJar();
                copyEngineLib();
                initEngineFiles();
            } catch (Exception e) {
            } finally {
                engineCopying = false;
            }
            return true;
        }
    }

    private Vector<SuggestGame> suggestGames = new Vector<SuggestGame>();

    /**
     * Publishes the game identity to static GameConfig fields for the next activity. It then
     * starts either the flash player for type 4 or the emulator path through InsAdvActivity.
     * finish() runs even when a step throws, so a tap always leaves this screen.
     */
    private void launchGame() {
        gameFrameView.setVisibility(View.INVISIBLE);
        try {
            GameConfig.launchState = 0;
            GameConfig.gameName = gameName;
            GameConfig.gameType = gameType;
            GameConfig.romName = romName;
            GameConfig.launchApkId = apkId;
            // Type 4 needs no quick saves or engine init, only the apk id. While flashLaunching is
            // true the tap starts nothing, but finish() below still runs.
            if(gameType == 4) {
                if (!flashLaunching) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(context, FlashPlayerActivity.class);
                    intent.putExtra("apkid", apkId);
                    startActivity(intent);
                }
            } else {
                // The quick-save files must exist before the engine is initialised.
                // runFromGameEntry is committed before the next activity starts, so that activity
                // reads the stored value.
                copyQuickSaveFiles();
                GameEngineUtil.initEngineRes(this);
                GameEngineUtil.initGameEngine(this);
                prefsEditor.putBoolean("runFromGameEntry", false);
                prefsEditor.commit();
                // The extras carry the game type, rom name and apk id; the same values were also
                // placed in GameConfig above.
                Intent intent = new Intent(this, InsAdvActivity.class);
                intent.putExtra("pkgtype", gameType);
                intent.putExtra("romname", romName);
                intent.putExtra("apkid", apkId);
                startActivity(intent);
            }
        } catch (Exception e) {}
        finish();
    }

    /**
     * Copies the bundled engine.jar while engineJarVersionCode is 3 or less; at 4 or more nothing
     * happens. The md5 check compares the stored preference with a fixed literal; the file's bytes
     * are not hashed here.
     */
    private void copyEngineJar() {
        int engineJarCode = prefs.getInt("engineJarVersionCode", 0);
        Md5Handler md5 = new Md5Handler();
        if (engineJarCode <= 3) {
            String dstPath = "/data/data/" + getPackageName() + "/files/engine.jar";
            File f = new File(dstPath);
            // An existing file with a matching stored marker returns early without raising
            // engineJarVersionCode. This check therefore repeats on later runs until the copy path
            // sets the code to 4.
            if (f.exists()) {
                String engineJarMd5 = prefs.getString("enginejarmd5","");
                if(engineJarMd5.equalsIgnoreCase("9b43a0ef146aa5ba1bc02e6f92eb104f")){
                    return;
                } else {
                    f.delete();
                }
            }
            try {
                if(!f.exists()) {
                    InputStream ins = getAssets().open("engine.jar");
                    OutputStream outs = new FileOutputStream(f);
                    try {
                        byte[] buff = new byte[4096];
                        int len;
                        // read returns -1 at the end of the asset, and each chunk of up to 4096
                        // bytes is written as it arrives.
                        while ((len = ins.read(buff)) >= 0) {
                            outs.write(buff, 0, len);
                        }
                        outs.close();
                        ins.close();
                    } catch (Exception e) {
                        outs.close();
                        return;
                    }
                }
                prefsEditor.putString("enginejarmd5","9b43a0ef146aa5ba1bc02e6f92eb104f");
                prefsEditor.commit();
            } catch (Exception e) {}
            // Also reached when opening the asset failed, because the outer catch swallows that
            // exception. Once the value 4 is stored, later runs skip the method entirely.
            prefsEditor.putInt("engineJarVersionCode", 4);
            prefsEditor.commit();
        }
    }

    // Init runs on a background thread, so the toast is posted to the UI thread.
    private void showInitFailedToast() {
        progressHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(GameEntry2Activity.this, "Failed to init resource, please check your phone space and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the app's own native library libzzcs.so to files/libzzcsengine.so once; an existing
     * target is kept as is. A failure while copying deletes the partial target so the next run
     * retries. A failure to open the source is swallowed and leaves no file.
     */
    private void copyEngineLib() {
        String dstPath = "/data/data/" + getPackageName() + "/files/libzzcsengine.so";
        File f = new File(dstPath);
        try {
            if(!f.exists()) {
                String srcPath = "/data/data/" + getPackageName() + "/lib/libzzcs.so";
                InputStream ins = new FileInputStream(new File(srcPath));
                OutputStream outs = new FileOutputStream(f);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch (Exception e) {
                    outs.close();
                    f.delete();
                    return;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Chooses the install path from gameType; an unknown type installs nothing but still copies
     * the icon. Every branch runs on the init task's worker thread.
     */
    private void initEngineFiles() {
        if(gameType == 2){
            // Every failure skips the remaining NES steps but still copies the icon below.
            nesInit: {
                try {
                    GameConfig.createDir(GameConfig.getGameDir(apkId));
                    String romFullName = GameConfig.getGameDir(apkId) + romName + ".nes";
                    File f = new File(romFullName);
                    // A zero-length rom counts as an interrupted copy and is removed so it is
                    // copied again; a non-empty file is kept as is.
                    if (f.exists() && f.length() == 0) { f.delete(); }
                    if (!f.exists()) {
                        InputStream ins = getAssets().open(romName+".nes");
                        OutputStream outs = new FileOutputStream(f);
                        try {
                            byte[] buff = new byte[4096];
                            int len;
                            while ((len = ins.read(buff)) >= 0) {
                                outs.write(buff, 0, len);
                            }
                            outs.close();
                            ins.close();
                        } catch (Exception e) { outs.close(); f.delete(); break nesInit; }
                    }
                } catch (IOException e) { break nesInit; }
                try {
                    // The config is rewritten when the marker key for this versionCode is unset or
                    // the file is missing. For example, after an update to versionCode 7 the key
                    // init_7 is unset, so config.xml is rewritten once and init_7 is stored.
                    int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                    File configFile = new File(GameConfig.getGameDir(apkId) + "config.xml");
                    if (!prefs.getBoolean("init_"+versionCode, false) || !configFile.exists()) {
                        if(configFile.exists()) { configFile.delete(); }
                        InputStream ins = getAssets().open("config.xml");
                        OutputStream outs = new FileOutputStream(configFile);
                        try {
                            byte[] buff = new byte[4096];
                            int len;
                            while ((len = ins.read(buff)) >= 0) {
                                outs.write(buff, 0, len);
                            }
                            outs.close();
                            ins.close();
                        } catch (Exception e) { outs.close(); }
                        // The marker is stored even when the copy loop failed, because that
                        // failure is only caught and the stream closed.
                        prefsEditor.putBoolean("init_"+versionCode, true);
                        prefsEditor.commit();
                    }
                } catch (Exception e) {}

                try {
                    String engineSoFile = "/data/data/"+ getPackageName() + "/files/libnes.so";
                    File f = new File(engineSoFile);
                    // An existing libnes.so counts as an installed core: extraction and the
                    // enginever_nes marker are both skipped.
                    if(f.exists()) { break nesInit; }
                    InputStream ins = getAssets().open("core2.zip");
                    ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(ins));
                    BufferedOutputStream dest = null;
                    ZipEntry entry = null;
                    FileOutputStream fos;
                    byte data[] = new byte[4096];
                    String dstPath = "/data/data/"+ getPackageName() + "/files";
                    // Each entry name is appended to the files directory. A file entry in a
                    // subfolder therefore needs that folder's directory entry to come first, since
                    // only directory entries call mkdirs.
                    while((entry = zipin.getNextEntry()) != null){
                        if(!entry.isDirectory()) {
                            String coreFilePath = dstPath + File.separator + entry.getName();
                            fos = new FileOutputStream(coreFilePath);
                            dest = new BufferedOutputStream(fos, 4096);
                            int count;
                            while ((count = zipin.read(data, 0, 4096)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                            dest.close();
                        } else {
                            new File(dstPath + File.separator + entry.getName()).mkdirs();
                        }
                    }
                    zipin.close();
                } catch(Exception e) {
                    // A failed extraction shows the toast through the UI thread and leaves
                    // enginever_nes unwritten.
                    showInitFailedToast();
                    e.printStackTrace();
                    break nesInit;
                }
                prefsEditor.putInt("enginever_nes", 1);
                prefsEditor.commit();
            }
        } else if(gameType == 1) {
            initMameEngine();
        } else if(gameType == 3) {
            initSnesEngine();
        } else if(gameType == 4) {
            try {
                // getPackageInfo throws when the package is absent. The catch then leaves
                // flashInstalled false, which selects the download prompt.
                PackageInfo flashInfo = getPackageManager().getPackageInfo("com.adobe.flashplayer", 0);
                if (flashInfo != null) { flashInstalled = true; }
            } catch (Exception e) {}
            if(flashInstalled) {
                // flashLaunching brackets the copy, so a tap that reaches launchGame during the
                // copy does not start the player.
                flashLaunching = true;
                copyFlashFiles();
                flashLaunching = false;
            } else {
                // The dialog must be built on the UI thread, so it is posted through
                // progressHandler from this worker thread.
                progressHandler.post(new Runnable() { public void run() {
                    final AlertDialog dlg = new AlertDialog.Builder(GameEntry2Activity.this).create();
                    dlg.setMessage("This game needs to install flash plugin , do you want to download now?");
                    dlg.setButton(getText(R.string.btn_yes),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlg.dismiss();
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("http://engine.data.example/3/flashplayer.apk"));
                                i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception e) {}
                        }
                    });
                    dlg.setButton2(getText(R.string.btn_no),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                    // finish() runs right after show(), so the entry screen closes while the
                    // prompt is still open.
                    GameEntry2Activity.this.finish();
                }});
            }
        } else if(gameType == 5) {
            initMdEngine();
        } else if(gameType == 6) {
            initGbaEngine();
        }
        // Runs for every game type, including after an early break out of the NES block.
        GameEngineUtil.copyIcon(context);
    }

    /**
     * Reads the maximum frequency of cpu0 from sysfs, which reports it in kHz, and stores it as
     * cpufreq. Below 900000 it also switches the default performance option to GameConfig's low
     * setting. cpufreq is put but not committed here; the install-date commit that follows in
     * onCreate on the first run saves it.
     */
    private void detectCpuFrequency() {
        ShellRunner shellRunner = new ShellRunner();

        try {
            String[] commands = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            String workDir = "/system/bin/";
            String result = shellRunner.exec(commands, workDir);

            // Keep only the leading digits of the output.
            int trimmedLength = result.length();
            // For output "1200000\n" the loop stops at the newline with k = 7, so freqStr is
            // "1200000". Output that starts with a non-digit gives an empty string.
            for(int k = 0; k < result.length(); k++) {
                if(result.charAt(k) >= '0' && result.charAt(k) <= '9') {
                    continue;
                } else {
                    trimmedLength = k;
                    break;
                }
            }

            String freqStr = result.subSequence(0, trimmedLength).toString();
            // An empty string yields 0, which is below the threshold, so an unreadable frequency
            // also selects the low option. A number too long for an int makes parseInt throw, and
            // the catch skips both writes.
            int cpuFrequency = (freqStr!=null && freqStr.length()>0)?Integer.parseInt(freqStr):0;
            prefsEditor.putInt("cpufreq", cpuFrequency);

            SharedPreferences.Editor defaultEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if(cpuFrequency < 900000) {
                defaultEditor.putString("performance_options", GameConfig.lowPerformanceOption);
                defaultEditor.commit();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Copies only the keys listed in EmulatorSettings.keys from the keymap file into the default
     * preferences as ints. Entries with other names are ignored, and keys absent from the file
     * keep their stored values.
     */
    private void applyKeymapPrefs() {
        final Map<String, Integer> keymap = loadKeymap();
        final SharedPreferences.Editor defaultEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(Arrays.asList(EmulatorSettings.keys));
        for (String key : keys) {
            Integer val = keymap.get(key);
            if (val != null) { defaultEditor.putInt(key, val); }
        }
        defaultEditor.commit();
    }

    /**
     * Parses the key elements of the keymap file into name-to-code pairs. A missing file gives an
     * empty map, and a key whose text is not a number is skipped. A repeated name keeps its last
     * value, and any other parse error ends reading and returns what was collected so far.
     */
    private static Map<String, Integer> loadKeymap() {
        BufferedInputStream is = null;
        Map<String, Integer> keymap = new HashMap<String, Integer>();

        try {
            try {
                final String path = GameConfig.getStorageRoot() + "/.zzcs/keymap.xml";
                // The file sits in the .zzcs folder under GameConfig's storage root; when it is
                // absent there are simply no overrides.
                if (!new File(path).exists()) { return keymap; }
                is = new BufferedInputStream(new FileInputStream(path));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // nextText reads the element's text and moves to its end tag, so the
                        // loop's next() continues after the element.
                        if (parser.getName().equals("key")) {
                            final String key = parser.getAttributeValue(null, "name");
                            try {
                                keymap.put(key, new Integer(parser.nextText()));
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
            } finally {
                // Closing in finally keeps a parse error from leaving the stream open; a failing
                // close is caught by the outer catch.
                if (is != null) { is.close();}
            }
        } catch (Exception e) { }
        return keymap;
    }

    /**
     * Retries once a second on progressHandler until fetchRemoteConfig has set remoteStartSetting
     * or the activity is destroyed. When the setting arrives, it repeats onCreate's app-center and
     * ad decisions with the remote value and marks settings ready.
     */
    public final void waitForSettings() {
        if (controllerOverride != -1) {
            controllerType = controllerOverride;
            GameConfig.controllerType = controllerOverride;
        }
        if (remoteStartSetting.length() > 0) {
            if (remoteStartSetting.equals("on")) {
                if(runCount >= minRunCount) { showAppCenter = true; }
            }
            if (installDateFrom != 0) {
                if (installDate < installDateFrom) {
                    // With installDateFrom 500 and installDateTo 100, an installDate of 300 passes
                    // both tests, while 100 and 500 each fail one, so the window excludes its
                    // ends.
                    if(installDate > installDateTo) { showAppCenter = true; }
                }
            }
            // Only the exact text off disables ads; any other value leaves adsEnabled as it was.
            if (remoteStopSetting != null && remoteStopSetting.equals("off") ) {
                adsEnabled = false;
            }
            markSettingsReady();
            settingsReady = true;
        } else {
            if (!settingsReady) {
                // The retry is a delayed post rather than a loop, so the UI thread stays free
                // between attempts.
                progressHandler.postDelayed(new Runnable() { public void run() { waitForSettings(); } }, 1000);
            }
        }
    }

    /**
     * Both branches leave GameConfig.multiGameMode true, so the outcome does not depend on
     * showAppCenter or launchedAlready.
     */
    final void markSettingsReady() {
        if ( showAppCenter || launchedAlready ) { GameConfig.multiGameMode = true; }
        GameConfig.multiGameMode = true;
    }

    /**
     * Order matters here. context must be set and runCount counted before parseConfigXml, which
     * writes the dpad option to the default preferences on the first run only. parseConfigXml must
     * also set apkId before createDataDirs builds the rom directory path. The init task starts
     * last, after the progress views that its listener and the handler use exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds a per-package JSON URL and hands it, with fixed option values, to the a_2
        // instance before executing its o task. This and the ad setup below run before the storage
        // check, so they happen even when the activity then closes.
        String appId = this.getPackageName();
        String updateURL = "http://update.example/update/" + appId + ".json";
        com.b.a.a.a_2 updateChecker = new com.b.a.a.a_2( this );
        updateChecker.c_3 = com.b.a.a.a.b_2.a;
        updateChecker.d_3 = com.b.a.a.a.d.JSON;
        updateChecker.f = updateURL;
        updateChecker.g = 3;
        updateChecker.o = new i.a_2(updateChecker.a, false, updateChecker.d_3, updateChecker.e, updateChecker.f,
                new a_2$1(updateChecker));
        updateChecker.o.execute();

        com.ads.common.AdCore.init(this);
        com.ads.core.FullscreenAdManager.getInstance(this).start(this);

        setContentView(R.layout.game_entry_2);

        context = this;
        File externalStorage = new File(externalStoragePath);

        // Without writable external storage the dialog's only button finishes the activity. The
        // early return leaves prefs unset, so no method that uses prefs may run on this path.
        if( !externalStorage.exists() || !externalStorage.canWrite() ) {
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setIcon(android.R.drawable.ic_dialog_alert);
            dlg.setTitle(getText(R.string.remote_in_noSD_title));
            dlg.setMessage(getText(R.string.remote_in_noSD));
            dlg.setButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { GameEntry2Activity.this.finish(); }
            });
            dlg.show();
            return;
        }

        prefs = getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        AppUtils.setContext(this);
        AppUtils.zzcsOnAppStart(this);
        // The new count is committed at once, so a failure later in onCreate still counts this
        // launch.
        runCount = prefs.getInt("runcount", 0);
        runCount++;
        prefsEditor.putInt("runcount", runCount);
        prefsEditor.commit();

        // parseConfigXml must run before createDataDirs, which resolves the rom directory from
        // apkId.
        parseConfigXml();
        createDataDirs();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Display metrics are published to GameConfig and Display statics for code outside this
        // activity.
        GameConfig.screenDpi = metrics.densityDpi;
        GameConfig.screenWidth = metrics.widthPixels;
        GameConfig.screenScale = metrics.density;
        Display.densityDpi = metrics.densityDpi;
        prefsEditor.putLong("lastruntime",System.currentTimeMillis());
        prefsEditor.commit();

        // Posting defers starting GameService until onCreate has returned and the current
        // main-thread message is done.
        new Handler().post(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, GameService.class);
                context.startService(intent);
            }
        });

        // CPU detection runs only on the first launch; its cpufreq value is committed by the
        // install-date commit below, which also runs only then.
        if(runCount==1) { detectCpuFrequency(); }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The flash canvas is the full display size; copyFlashFiles falls back to it when the swf
        // reports no size.
        FlashConfig.canvasHeight = dm.heightPixels;
        FlashConfig.canvasWidth = dm.widthPixels;

        // Applied here as well as in waitForSettings, so the override holds whether or not remote
        // settings arrive.
        if (controllerOverride != -1) {
            controllerType = controllerOverride;
            GameConfig.controllerType = controllerOverride;
        }

        // Runs on every launch when GameConfig enables keymaps, so edits to the keymap file take
        // effect at the next start.
        if (GameConfig.keymapEnabled) { applyKeymapPrefs(); }

        // Stores the first-launch date as a yyyymmdd integer. Calendar.MONTH counts from 0, hence
        // month + 1, and both month and day are zero-padded, so month index 2 and day 5 give the
        // suffix 0305.
        if (runCount == 1) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month= calendar.get(Calendar.MONTH);
            String day = String.format("%02d", calendar.get(Calendar.DATE));
            String mm = String.format("%02d", month + 1);
            String installDateStr = year + mm + day;
            prefsEditor.putInt("installdate", Integer.parseInt(installDateStr));
            prefsEditor.commit();
        }

        installDate = prefs.getInt("installdate", 0);

        // Both remote strings start empty, so settingLoaded stays false and waitForSettings begins
        // polling before the fetch thread starts.
        boolean settingLoaded = false;
        if (  remoteStartSetting.length() != 0
           && remoteStartValue.length() != 0) { settingLoaded = true; }

        if (remoteStartValue.length() == 0) { remoteStartValue = ""; }

        // These checks run on the initial empty values; waitForSettings repeats them once the
        // remote setting is in.
        if (remoteStartSetting.equals("on")) {
            if(runCount>=minRunCount) { showAppCenter = true; }
        }
        if (installDateFrom != 0) {
            if(installDate < installDateFrom) {
                if(installDate > installDateTo) { showAppCenter = true; }
            }
        }
        if (remoteStopSetting != null && remoteStopSetting.equals("off") ) {
            adsEnabled = false;
        }

        // The stored launched-already flag is read before markSettingsReady, which consults it.
        launchedAlready = prefs.getBoolean("HappyBayLaunchedAlready", false);
        if(settingLoaded == false) { waitForSettings(); }
        // The fetch makes blocking network calls, so it runs on its own thread. Its results reach
        // the UI through progressHandler and through the polling in waitForSettings.
        new Thread(new Runnable() {
            public void run() { fetchRemoteConfig(); }
        }).start();

        markSettingsReady();

        gameFrameView = findViewById(R.id.gameentry_frame);
        // A tap launches only after the progress bar has finished, which clears progressRunning,
        // and after the init task has stopped copying. In auto-launch mode for type 5 taps are
        // ignored, because the init task's listener launches the game instead.
        gameFrameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!progressRunning && !engineCopying ) {
                    if(gameType==5 && GameConfig.mdAutoLaunch) { return; }
                    launchGame();
                }
            }
        });

        LinearLayout container = findViewById(R.id.adv_container);

        statusText = findViewById(R.id.init_status);
        progressBar = findViewById(R.id.init_progress);
        // The bar runs from 0 to 100, matching the percentage that progressHandler computes.
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Auto-launch mode uses a 100 ms bar and no banner; otherwise a banner is added and the
        // bar runs for 10 seconds.
        if(gameType==5 && GameConfig.mdAutoLaunch) {
            startProgress(100, 100);
        } else {
            com.ads.core.BannerAdView bannerView = new com.ads.core.BannerAdView(this, com.ads.core.BannerAdView.AdType.Rect, "enterad", com.ads.core.BannerAdView.AdPosition.center);
            bannerView.setAdEventListener(new com.ads.core.BannerAdView.AdEventListener() {
                @Override public void onAdFailed() {}
                @Override public void onAdLoaded() {}
            });
            // The third argument is the layout weight.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 49);
            container.addView(bannerView, params);
            startProgress(10000, 10000);
        }

        // The listener checks destroyed because the task can finish after the screen has closed;
        // nothing is launched after onDestroy.
        ResourceInitTask initTask = new ResourceInitTask(this, new OnInitFinishedListener() {
            @Override public void onFinished() {
                if(!destroyed){
                    if(gameType==5 && GameConfig.mdAutoLaunch) {
                        launchGame();
                    }
                }
            }
        });
        initTask.execute();
    }

    private View gameFrameView;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * progressStartTime and progressDurationMs are set by startProgress and read by message 0 of
     * progressHandler; progressTargetMs is stored alongside them.
     */
    private long progressStartTime;
    private long progressDurationMs;
    private long progressTargetMs;
    /**
     * Created on the main thread during construction, so its messages and posted runnables run on
     * the UI thread, and the worker-thread code uses it to reach the UI. Message 0 updates the bar
     * and reschedules itself; message 1 ends the loading state.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 0:
                // Progress is elapsed time over duration as a percentage: with a 10000 ms duration
                // and 2500 ms elapsed it is 25. Nothing here clamps it, so it can pass 100, and
                // ProgressBar shows at most its max.
                int progress = (int)((float)(System.currentTimeMillis()-progressStartTime) / progressDurationMs * 100f);
                progressBar.setProgress(progress);
                // Reaching 100 is not enough. While engineCopying is true the 100 ms polling
                // continues, so the bar waits full for the init task and switches to the prompt
                // 300 ms after copying ends.
                if(progress >= 100 && ! engineCopying) {
                    progressHandler.sendEmptyMessageDelayed(1, 300);
                } else {
                    progressHandler.sendEmptyMessageDelayed(0, 100);
                }
                break;
            case 1:
                progressBar.setVisibility(View.INVISIBLE);
                statusText.setText("TOUCH THE SCREEN TO CONTINUE");
                // Clearing progressRunning is what lets the tap listener call launchGame.
                progressRunning = false;
                break;
            }
        }
    };

    private boolean loadingDone = false;
    private boolean launchPending = false;
    private String currentUrl = suggestUrl;
    /**
     * engineCopying is written on the init task's worker thread and read on the UI thread by
     * progressHandler and the tap listener.
     */
    private boolean engineCopying = false;

    /**
     * Sets the timing fields and queues message 0 twice, once after 100 ms and once after the full
     * duration. Each message 0 reschedules itself until the end condition holds.
     */
    private void startProgress(long duration, long targetDuration) {
        progressRunning = true;
        progressDurationMs = duration;
        progressTargetMs = targetDuration;
        progressStartTime = System.currentTimeMillis();
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("Loading ...");
        progressHandler.sendEmptyMessageDelayed(0,100);
        progressHandler.sendEmptyMessageDelayed(0,duration);
    }

    @Override
    public void onDestroy() {
        // settingsReady stops the waitForSettings retries, and destroyed stops the init task's
        // listener from launching.
        this.settingsReady = true;
        this.destroyed = true;
        super.onDestroy();
    }

    private boolean destroyed = false;
    private boolean progressRunning = false;

    private final int zeroValue = 0;
    private final int oneValue = 1;

    /**
     * Unpacks the flash game into its rom directory once, judged by a non-empty flash.swf there,
     * then writes config.xml and two HTML pages sized for the swf. It does anything only while
     * external storage is mounted. Any Throwable is rethrown unchanged through rethrow, so
     * exceptions reach the catch in runInitSteps.
     */
    private void copyFlashFiles() {
        try {
            String extStorage = Environment.getExternalStorageState();
            if(extStorage.equals(Environment.MEDIA_MOUNTED)) {
                GameEngineUtil.copyGamePadRes(this.context);
                File f = new File(FlashConfig.getRomDirectory(apkId) + "/flash.swf");
                if (f.exists() && f.length()>0){
                } else {
                    createDataDirs();
                    AssetManager assetManager = getAssets();
                    File tmpFile = new File(FlashPaths.Paths.flashArchive);
                    if(tmpFile.exists()) { tmpFile.delete(); }
                    try {
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        byte[] data = new byte[4096];
                        int len;
                        // The flash archive is stored as numbered asset parts.
                        try {
                            for( int i = 0; i < FlashConfig.cacheLimit; i++ ){

                                // Part names are flash0 followed by the index, so index 0 reads
                                // flash00 and index 10 reads flash010. The first missing part
                                // throws and ends the joining early.
                                InputStream ins = assetManager.open("flash0" + i);
                                while ((len = ins.read(data)) >= 0) {
                                    fos.write(data,0,len);
                                }
                                fos.flush();
                                ins.close();
                            }
                        } catch ( Exception e ) {
                            fos.close();
                        }
                        fos.close();
                        // The joined parts are read back as one zip file; an incomplete archive
                        // fails here, and the IOException catch skips extraction.
                        ZipFile zCore = new ZipFile(FlashPaths.Paths.flashArchive);
                        Enumeration<?> zEntries = zCore.entries();
                        while (zEntries.hasMoreElements()) {
                            ZipEntry entry = (ZipEntry)zEntries.nextElement();
                            if (entry.isDirectory()) {
                                (new File(FlashConfig.getRomDirectory(apkId) + File.separator + entry.getName())).mkdirs();
                                continue;
                            }
                            BufferedInputStream is = new BufferedInputStream(zCore.getInputStream(entry));
                            File destFile = new File(FlashConfig.getRomDirectory(apkId) + File.separator + entry.getName());
                            File destinationParent = destFile.getParentFile();
                            // Parents are created for every file entry, so file entries extract
                            // even without a preceding directory entry.
                            if (destinationParent != null && !destinationParent.exists()) {
                                destinationParent.mkdirs();
                            }
                            int count = 0;
                            int chunks = 0;
                            BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), 4096);
                            while ((count = is.read(data, 0, 4096)) != -1) {
                                dest.write(data, 0, count);
                                // Every fifth 4096-byte chunk is flushed, on top of the final
                                // flush after the loop.
                                if (++chunks % 5 == 0) {
                                    dest.flush();
                                }
                            }
                            dest.flush();
                            dest.close();
                            is.close();
                        }
                        zCore.close();
                        File archiveFile = new File(FlashPaths.Paths.flashArchive);
                        // The joined archive is removed only after every entry has been extracted.
                        if(archiveFile.exists()){ archiveFile.delete(); }
                    } catch (FileNotFoundException e) { e.printStackTrace();
                    } catch (IOException e) { e.printStackTrace(); }
                    try {
                        // config.xml is rewritten on each unpack, replacing any copy already in
                        // the rom directory.
                        File xmlOut = new File(FlashConfig.getRomDirectory(apkId) +"/config.xml");
                        InputStream ins = assetManager.open("config.xml");
                        OutputStream outs = new FileOutputStream(xmlOut);
                        byte[] buff = new byte[4096];
                        int len;
                        try {
                            while ((len = ins.read(buff)) >= 0) { outs.write(buff, 0, len); }
                            outs.close();
                            ins.close();
                        } catch (Exception e) { outs.close(); }
                    } catch (Exception e) {}
                    SwfInfo swfInfo = SwfInfo.parse(FlashConfig.getRomDirectory(apkId) + "/flash.swf");
                    // A width or height of 0 from SwfInfo falls back to the canvas size measured
                    // in onCreate.
                    int swfWidth = swfInfo.swfWidth == 0 ? FlashConfig.canvasWidth : swfInfo.swfWidth;
                    int swfHeight = swfInfo.swfHeight == 0 ? FlashConfig.canvasHeight : swfInfo.swfHeight;
                    BufferedInputStream reader = null;
                    String html = null;
                    try {
                        reader = new BufferedInputStream(assetManager.open("flash.html"));
                        // The page is read into a single buffer whose size comes from available().
                        byte[] bData = new byte[reader.available()];
                        while (reader.read(bData) != -1) {}
                        html =new String(bData);
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    } finally {
                        if(reader != null) {
                            try { reader.close(); } catch (IOException e) {}
                        }
                    }
                    if(html != null && html.length() > 0) {
                        // computeFitSize returns two values: index 0 fills screen_height and index
                        // 1 fills screen_width. replaceAll treats each placeholder as a regular
                        // expression, which for these plain words matches them literally.
                        int [] wh = FlashHelper.computeFitSize(swfWidth, swfHeight);
                        html = html.replaceAll("screen_height", String.valueOf(wh[0]));
                        html = html.replaceAll("screen_width", String.valueOf(wh[1]));
                        html = html.replaceAll("swf_path", "flash.swf");
                        html = html.replaceAll("flash_name", "flash.swf");
                    }
                    // flash_normal.html gets the fitted size; flash_scaled.html below gets the
                    // same size divided by 1.5.
                    File htmlOut = new File(FlashConfig.getRomDirectory(apkId) +"/flash_normal.html");
                    FileWriter fw = null;
                    try {
                        if(htmlOut.exists()) {
                            htmlOut.delete();
                        } else {
                            htmlOut.createNewFile();
                        }
                        fw = new FileWriter(htmlOut);
                        fw.write(html);
                        fw.flush();
                    } catch (Exception e) {
                    } finally {
                        if (fw != null) {
                            try { fw.close(); } catch (IOException e) {}
                        }
                    }
                    // The template is read again because html now holds the filled-in first page.
                    reader = null;
                    try {
                        reader = new BufferedInputStream(assetManager.open("flash.html"));
                        byte[] bData = new byte[reader.available()];
                        while (reader.read(bData) != -1) {}
                        html =new String(bData);
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    } finally {
                        if(reader != null) {
                            try { reader.close(); } catch (IOException e) {}
                        }
                    }
                    if(html != null && html.length() > 0) {
                        int [] wh = FlashHelper.computeFitSize(swfWidth, swfHeight);
                        // Dividing an int by 1.5 gives a double, so a fitted height of 600 is
                        // written as 400.0.
                        html = html.replaceAll("screen_height", String.valueOf(wh[0]/1.5));
                        html = html.replaceAll("screen_width", String.valueOf(wh[1]/1.5));
                        html = html.replaceAll("swf_path", "flash.swf");
                        html = html.replaceAll("flash_name", "flash.swf");
                    }
                    htmlOut = new File(FlashConfig.getRomDirectory(apkId) + "/flash_scaled.html");
                    fw = null;
                    try {
                        if(htmlOut.exists()) { htmlOut.delete(); } else { htmlOut.createNewFile(); }
                        fw = new FileWriter(htmlOut);
                        fw.write(html);
                        fw.flush();
                    } catch (Exception e) {
                    } finally {
                        if (fw != null) {
                            try { fw.close(); } catch (IOException e) {}
                        }
                    }
                }
            }
        } catch ( Throwable throwable ) {
            throw rethrow( throwable );
        }
    }

    /**
     * Builds the rom zip in the download directory from numbered asset parts, refreshes config.xml
     * for this app version, and extracts core1.zip into the files directory unless libMAME4all.so
     * exists. Only a completed extraction writes enginever_mame.
     */
    private void initMameEngine() {
        try {
            GameConfig.createDir(GameConfig.getDownloadDir());
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            String romFullName = GameConfig.getDownloadDir() + romName + ".zip";
            File f = new File(romFullName);
            if (f.exists() && f.length() == 0) { f.delete(); }
            if(!f.exists()){
                // The rom is stored as numbered asset parts; copying stops at the first missing one.
                boolean partCopyError = false;
                OutputStream outs = new FileOutputStream(f);
                // Names are gamerom followed by copyCount and then partCount, so the order runs
                // gamerom00 to gamerom09, then gamerom10 and on. With parts up to gamerom12,
                // opening gamerom13 fails, the stream is closed and both loops stop.
                for( int copyCount = 0; copyCount < 10 && !partCopyError; copyCount++ ) {
                    for( int partCount = 0; partCount < 10; partCount++ ) {
                        try {
                            InputStream ins = getResources().getAssets().open("gamerom" + copyCount + partCount);
                            byte[] buff = new byte[4096];
                            int len;
                            while ((len = ins.read(buff)) >= 0) {
                                outs.write(buff, 0, len);
                            }
                            ins.close();
                        } catch (Exception e) {
                            outs.close();
                            partCopyError = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            showInitFailedToast();
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            File configFile = new File(GameConfig.getGameDir(apkId) + "config.xml");
            // Same refresh rule as the NES path: rewrite when the file is missing or this
            // versionCode's init marker is unset.
            if (!configFile.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if(configFile.exists()) { configFile.delete(); }
                InputStream ins = getAssets().open("config.xml");
                OutputStream outs = new FileOutputStream(configFile);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch (Exception e) { outs.close(); }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }
        } catch (Exception e) {}

        try {
            String engineSoFile = "/data/data/"+ getPackageName() + "/files/libMAME4all.so";
            File f = new File(engineSoFile);
            // An existing library skips extraction and returns before the marker write.
            if(f.exists()) { return; }

            InputStream ins = getAssets().open("core1.zip");
            ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(ins));
            BufferedOutputStream dest = null;
            ZipEntry entry = null;
            FileOutputStream fos;
            byte data[] = new byte[4096];
            String dstPath = "/data/data/"+ getPackageName() + "/files";
            while((entry = zipin.getNextEntry()) != null){
                if(!entry.isDirectory()) {
                    String coreFilePath = dstPath + File.separator + entry.getName();
                    fos = new FileOutputStream(coreFilePath);
                    dest = new BufferedOutputStream(fos, 4096);
                    int count;
                    while ((count = zipin.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } else {
                    new File(dstPath + File.separator + entry.getName()).mkdirs();
                }
            }
            zipin.close();
        } catch(Exception e) {
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        prefsEditor.putInt("enginever_mame", 1);
        prefsEditor.commit();
    }

    /**
     * Copies the whole romName.zip asset into the game directory, then refreshes config.xml and
     * extracts core3.zip unless libsnes.so exists. A rom failure deletes the partial file, shows
     * the toast and skips both later steps.
     */
    private void initSnesEngine() {
        OutputStream outs;
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            String romFullName = GameConfig.getGameDir(apkId) + romName + ".zip";
            File f = new File(romFullName);
            if (f.exists() && f.length() == 0) { f.delete(); }
            if(!f.exists()){
                InputStream ins = getAssets().open(romName+".zip");
                outs = new FileOutputStream(f);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch ( Exception e ) {
                    outs.close();
                    f.delete();
                    showInitFailedToast();
                    return;
                }
            }
        } catch (IOException e) {
            showInitFailedToast();
            return;
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            File configFile = new File(GameConfig.getGameDir(apkId) + "config.xml");
            if (!configFile.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if(configFile.exists()) { configFile.delete(); }
                InputStream ins = getAssets().open("config.xml");
                outs = new FileOutputStream(configFile);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch (Exception e) { outs.close(); }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }
        } catch (Exception e) {}

        try {
            String engineSoFile = "/data/data/"+ getPackageName() + "/files/libsnes.so";
            File f = new File(engineSoFile);
            // Any existing libsnes.so, empty or not, skips extraction and the enginever_snes
            // marker.
            if(f.exists()) { return; }

            InputStream ins = getAssets().open("core3.zip");
            ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(ins));
            BufferedOutputStream dest = null;
            ZipEntry entry = null;
            byte data[] = new byte[4096];
            String dstPath = "/data/data/"+ getPackageName() + "/files";
            while((entry = zipin.getNextEntry()) != null){
                if(!entry.isDirectory()) {
                    String coreFilePath = dstPath + File.separator + entry.getName();
                    FileOutputStream fos = new FileOutputStream(coreFilePath);
                    dest = new BufferedOutputStream(fos, 4096);
                    int count;
                    while ((count = zipin.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } else {
                    new File(dstPath + File.separator + entry.getName()).mkdirs();
                }
            }
            zipin.close();
        } catch(Exception e) {
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        prefsEditor.putInt("enginever_snes", 1);
        prefsEditor.commit();
    }

    /**
     * Follows initMameEngine's steps, but the rom is romName.gba in the game directory and
     * failures stay silent. The core counts as present only when libgba.so exists and is
     * non-empty, so an empty library file is extracted again.
     */
    private void initGbaEngine() {
        OutputStream outs;
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            String romFullName = GameConfig.getGameDir(apkId) + romName + ".gba";
            File f = new File(romFullName);
            if (f.exists() && f.length() == 0) { f.delete(); }
            if(!f.exists()){
                // The rom is stored as numbered asset parts; copying stops at the first missing one.
                boolean partCopyError = false;
                outs = new FileOutputStream(f);
                for( int copyCount = 0; copyCount < 10 && !partCopyError; copyCount++ ) {
                    for( int partCount = 0; partCount < 10; partCount++ ) {
                        try {
                            InputStream ins = getResources().getAssets().open("gamerom" + copyCount + partCount);
                            byte[] buff = new byte[4096];
                            int len;
                            while ((len = ins.read(buff)) >= 0) {
                                outs.write(buff, 0, len);
                            }
                            ins.close();
                        } catch ( Exception e ) {
                            outs.close();
                            partCopyError = true;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException here returns at once, so neither config.xml nor the core is installed
            // on this run.
            return;
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            File configFile = new File(GameConfig.getGameDir(apkId) + "config.xml");
            if (!configFile.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if(configFile.exists()) { configFile.delete(); }
                InputStream ins = getAssets().open("config.xml");
                outs = new FileOutputStream(configFile);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch (Exception e) { outs.close(); }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }
        } catch (Exception e) {
        }

        try {
            String engineSoFile = "/data/data/"+ getPackageName() + "/files/libgba.so";
            File f = new File(engineSoFile);
            if(f.exists() && f.length() > 0) { return; }

            InputStream ins = getAssets().open("core6.zip");
            ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(ins));
            BufferedOutputStream dest = null;
            ZipEntry entry = null;
            FileOutputStream fos;
            byte data[] = new byte[4096];
            String dstPath = "/data/data/"+ getPackageName() + "/files";
            while((entry = zipin.getNextEntry()) != null){
                if(!entry.isDirectory()) {
                    String coreFilePath = dstPath + File.separator + entry.getName();
                    fos = new FileOutputStream(coreFilePath);
                    dest = new BufferedOutputStream(fos, 4096);
                    int count;
                    while ((count = zipin.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } else {
                    new File(dstPath + File.separator + entry.getName()).mkdirs();
                }
            }
            zipin.close();
        } catch(Exception e) {
            return;
        }
        prefsEditor.putInt("enginever_gba", 1);
        prefsEditor.commit();
    }

    /**
     * Same steps as initSnesEngine, with core5.zip and libgens.so; success stores enginever_md as
     * 10 rather than 1.
     */
    private void initMdEngine() {
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            String romFullName = GameConfig.getGameDir(apkId) + romName + ".zip";
            File f = new File(romFullName);
            if (f.exists() && f.length() == 0) { f.delete(); }
            if(!f.exists()){
                InputStream ins = getAssets().open(romName+".zip");
                OutputStream outs = new FileOutputStream(f);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch ( Exception e ) {
                    outs.close();
                    f.delete();
                    showInitFailedToast();
                    return;
                }
            }
        } catch (IOException e) {
            showInitFailedToast();
            return;
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            File configFile = new File(GameConfig.getGameDir(apkId) + "config.xml");
            if (!configFile.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if(configFile.exists()) { configFile.delete(); }
                InputStream ins = getAssets().open("config.xml");
                OutputStream outs = new FileOutputStream(configFile);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) {
                        outs.write(buff, 0, len);
                    }
                    outs.close();
                    ins.close();
                } catch (Exception e) { outs.close(); }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }
        } catch (Exception e) {}

        try {
            String engineSoFile = "/data/data/"+ getPackageName() + "/files/libgens.so";
            File f = new File(engineSoFile);
            if(f.exists()) { return; }

            InputStream ins = getAssets().open("core5.zip");
            ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(ins));
            BufferedOutputStream dest = null;
            ZipEntry entry = null;
            byte data[] = new byte[4096];
            String dstPath = "/data/data/"+ getPackageName() + "/files";
            while((entry = zipin.getNextEntry()) != null){
                if(!entry.isDirectory()) {
                    String coreFilePath = dstPath + File.separator + entry.getName();
                    FileOutputStream fos = new FileOutputStream(coreFilePath);
                    dest = new BufferedOutputStream(fos, 4096);
                    int count;
                    while ((count = zipin.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } else {
                    new File(dstPath + File.separator + entry.getName()).mkdirs();
                }
            }
            zipin.close();
        } catch(Exception e) {
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        prefsEditor.putInt("enginever_md", 10);
        prefsEditor.commit();
    }

    /**
     * Reads the bundled config.xml and copies each known element's first attribute into both a
     * field and the matching GameConfig static; only the attribute's position is used, not its
     * name. A non-numeric GameType or ControllerType throws, the outer catch ends parsing, and no
     * later element is read.
     */
    private void parseConfigXml() {
        try {
            InputStream inputStream = getAssets().open("config.xml");
            XmlPullParserFactory pullParserFactory= XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG :
                    String nodeName = parser.getName();
                    if ( nodeName.equals("GameType") ) {
                        gameType = Integer.parseInt(parser.getAttributeValue(0));
                        GameConfig.gameType = gameType;
                    } else if ( nodeName.equals("RomName") ) {
                        romName = parser.getAttributeValue(0);
                        GameConfig.romName = romName;
                    } else if ( nodeName.equals("ControllerType") ) {
                        controllerType = Integer.parseInt(parser.getAttributeValue(0));
                        GameConfig.controllerType = controllerType;
                    } else if ( nodeName.equals("ApkId") ) {
                        apkId = parser.getAttributeValue(0);
                        GameConfig.apkId = apkId;
                    } else if ( nodeName.equals("GameName") ) {
                        gameName = parser.getAttributeValue(0);
                        GameConfig.gameName = gameName;
                    } else if ( nodeName.equals("DpadOption") ) {
                        // The dpad option is written only on the first launch, so a value later
                        // changed in the default preferences is not overwritten.
                        if(runCount == 1) {
                            SharedPreferences.Editor defaultEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            GameConfig.dpadOption = parser.getAttributeValue(0);
                            defaultEditor.putString("dpad_options", GameConfig.dpadOption);
                            defaultEditor.commit();
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {}
    }

    /**
     * Copies quick.sv into the files directory once and sets GameConfig.autoLoadQuickSave whenever
     * the file exists or was just copied. A missing asset throws before the flag is set. A failed
     * copy deletes the partial file and returns, setting neither the flag nor the second file.
     */
    private void copyQuickSaveFiles() {
        String dstPath = "/data/data/"+ getPackageName() + "/files/quick.sv";
        File f = new File(dstPath);
        try {
            if(!f.exists()) {
                InputStream ins = getAssets().open("quick.sv");
                OutputStream outs = new FileOutputStream(f);
                try {
                    byte[] buff = new byte[4096];
                    int len;
                    while ((len = ins.read(buff)) >= 0) { outs.write(buff, 0, len); }
                    outs.close();
                    ins.close();
                } catch (Exception e) {
                    outs.close();
                    f.delete();
                    return;
                }
            }
            GameConfig.autoLoadQuickSave = true;
        } catch (Exception e) {}

        // Only game type 3 has a second quick-save file; it is copied the same way but sets no
        // flag.
        if(gameType==3){
            String secondQuickSavePath = "/data/data/" + getPackageName() + "/files/quick_second.sv";
            File secondQuickSaveFile = new File(secondQuickSavePath);
            try {
                if(!secondQuickSaveFile.exists()) {
                    InputStream ins = getAssets().open("quick_second.sv");
                    OutputStream outs = new FileOutputStream(secondQuickSaveFile);
                    try {
                        byte[] buff = new byte[4096];
                        int len;
                        while ((len = ins.read(buff)) >= 0) { outs.write(buff, 0, len); }
                        outs.close();
                        ins.close();
                    } catch (Exception e) {
                        outs.close();
                        secondQuickSaveFile.delete();
                        return;
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Makes sure each directory exists, replacing a plain file at the same path with a directory.
     * mkdir creates one level only, so dataDir is handled before its children, and the rom
     * directory comes last because its path needs apkId.
     */
    private void createDataDirs () {
        File f = new File(FlashPaths.Paths.dataDir);
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else { f.mkdir(); }
        f = new File(FlashPaths.Paths.dataDir+"/flash");
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else { f.mkdir(); }
        f = new File(FlashPaths.Paths.dataDir+"/roms");
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else { f.mkdir(); }
        f = new File(FlashPaths.Paths.dataDir+"/suggests");
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else { f.mkdir(); }
        String filesPath = "/data/data/"+this.getPackageName()+"/files";
        f = new File(filesPath);
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
                try { openFileOutput(filesPath,Context.MODE_WORLD_READABLE|Context.MODE_WORLD_WRITEABLE); } catch (Exception e) {
                }
            }
        } else { f.mkdir(); }
        f = new File(FlashConfig.getRomDirectory(apkId));
        if(f.exists()) {
            if(!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else { f.mkdir(); }
    }

    /**
     * Back is handled on key up: that event is consumed and a confirm dialog shown, so default
     * back handling does not close the screen. Key down and every other key go to the superclass.
     */
    @Override public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setMessage("Are you sure to quit?");
            dlg.setButton(getText(R.string.btn_yes),new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dlg.dismiss();
                    GameEntry2Activity.this.finish();
                }
            });
            dlg.setButton2(getText(R.string.btn_no),new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Runs on the thread started in onCreate. The request URL carries the package name, the
     * version code and the current time as its query, so each request differs. A null response or
     * any status other than 200 returns with remoteStartSetting still empty, and waitForSettings
     * keeps polling.
     */
    private void fetchRemoteConfig() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String configUrl = "http://config.example/client/1/config/"+this.getPackageName()+"/"+info.versionCode+"/";
            String requestUrl = configUrl+"?"+System.currentTimeMillis();

            HttpResponse response = HttpHelper.get(requestUrl);
            if(response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { return;}
            String jsonString = EntityUtils.toString(response.getEntity());
            // The body is already read into jsonString; consumeContent then releases the rest of
            // the entity.
            response.getEntity().consumeContent();
            JSONObject configJson = new JSONObject(jsonString);
            // A response without a version object throws here, and the outer catch sets
            // showAppCenter false without posting markSettingsReady.
            JSONObject versionObj = configJson.getJSONObject("version");
            try {
                // topad sets GameConfig.topAdEnabled and turns remoteStartSetting to on or off;
                // that non-empty value is what ends the waitForSettings polling. A missing topad
                // leaves both unchanged.
                if(versionObj.getBoolean("topad")) { GameConfig.topAdEnabled = true; } else { GameConfig.topAdEnabled = false; }
                remoteStartSetting = GameConfig.topAdEnabled ? "on" : "off";
            } catch(Exception e) {}
            try {
                // openappcenter is compared as the string true, so only that text shows the app
                // center; a missing key or any failure sets it false.
                if(versionObj.getString("openappcenter").equals("true")){
                    showAppCenter = true;
                } else {
                    showAppCenter = false;
                }
            } catch(Exception e) {
                showAppCenter = false;
            }
            // Posted so that markSettingsReady runs on the UI thread.
            progressHandler.post(new Runnable() { public void run() { markSettingsReady(); }});
        } catch (Exception e) { showAppCenter = false; }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable throwable )
        throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable propagates unchanged whether it is checked or not. The declared
        // return type lets callers write throw rethrow(t), so the compiler sees that path end.
        throw (T) throwable;
    }

}
