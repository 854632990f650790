package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.common.AdCore;
import com.renvalin.controls.Display;
import com.renvalin.flash.FlashConfig;
import com.renvalin.flash.FlashHelper;
import com.renvalin.flash.FlashPaths;
import com.renvalin.flash.FlashPlayerActivity;
import com.renvalin.flash.swf.SwfInfo;
import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.AppCenter;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.HttpHelper;
import info.selnorex.appcenter.ImageLoader;
import info.selnorex.appcenter.Md5Handler;
import info.selnorex.appcenter.RemoteImageView;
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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * gameType, romName, apkId, controllerType and gameName are mirrored into static GameConfig fields
 * as they are parsed, so later activities read the same values this screen used.
 */
public class GameEntryActivity extends Activity {

    /**
     * Shown, non-cancelable, while InitResourceTask runs; dismissed only from onFinished, and only
     * while the activity is not destroyed.
     */
    ProgressDialog progressDialog;

    /**
     * Set to this at the start of onCreate; the worker code, detectCpuFreq and the service start
     * use it instead of the outer this.
     */
    Context appContext;

    /**
     * Visible until startSuggestFetch has games to show; it is then hidden on the UI thread.
     */
    public ProgressBar recommendProgress;
    /**
     * Filled with a SuggestAdapter once the suggest XML has been parsed; the image callbacks
     * search it by tag for the row views.
     */
    public ListView recommendList;
    /**
     * Obtained in onCreate before setContentView; SuggestAdapter inflates every row with it, so no
     * adapter may be attached before onCreate sets it.
     */
    private LayoutInflater layoutInflater;
    private Button moreButton;

    /**
     * Assigned from the layout in onCreate before the first call to updateBottomButton, which sets
     * its label; the remote-config thread also triggers that call through uiHandler.
     */
    private Button bottomButton;

    /**
     * Filled by parseConfigXml from the first attribute of the ApkId tag; stays null if the tag is
     * missing, and it names the per-game ROM and flash directories.
     */
    private String apkId;
    /**
     * Read from the ControllerType tag; pendingControllerType overrides it when that is not -1.
     */
    private int controllerType;
    private String gameName;
    private String romName;
    /**
     * Selects the init path in InitResourceTask: 1 initMameEngine, 2 the inline NES steps, 3
     * initSnesEngine, 4 flash, 5 initGensEngine, 6 initGbaEngine; other values copy only the icon.
     */
    private int gameType;

    /**
     * Private "appcenter_prefs" store; only created when storage is writable, and every method
     * that touches prefs or prefsEditor relies on that branch of onCreate having run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Prefix for suggest icons: SuggestAdapter appends the game id and ".png" to download a row
     * image.
     */
    public String suggestBaseUrl = "http://suggest.example/suggest/";
    /**
     * Fallback used whenever the remote config is missing, fails, or lacks a "suggestxml" entry.
     */
    public String defaultSuggestXmlUrl  = "http://suggest.example/suggest/suggest.xml";
    /**
     * Full list parsed from the suggest XML; written on the fetch thread, and only one or two of
     * its entries are shown.
     */
    private Vector<SuggestGame> suggestGames;

    /**
     * Evaluated when the activity object is built; onCreate runs all of its setup only when this
     * path exists and can be written.
     */
    private final String sdCardPath
            = Environment.getExternalStorageDirectory().getPath();

    /**
     * Raised by the run-count and install-date rules or by the remote "openappcenter" value; the
     * remote thread can also clear it.
     */
    public boolean openAppCenter = false;
    /**
     * Cleared when moreGamesSwitch is "off"; then the routing opens moreGamesUrl in a viewer
     * instead of MoreGameActivity.
     */
    public boolean useMoreGames = true;
    /**
     * Set on the init thread only when the package manager finds the flash player package.
     */
    private boolean flashInstalled = false;
    /**
     * True only while copyFlashPlayerResources runs on the init thread; the play button does not
     * start FlashPlayerActivity during that window.
     */
    private boolean flashLaunching = false;
    /**
     * Opened with ACTION_VIEW when useMoreGames is false; starts empty, and onCreate also counts
     * it when computing adUpdated.
     */
    private String moreGamesUrl = "";
    /**
     * Empty until the remote-config thread writes "on" or "off"; while it is empty
     * applyLaunchState keeps re-posting itself.
     */
    private String topAdFlag = "";
    private String moreGamesSwitch = "";
    /**
     * installDateMin and installDateLow bound installDate: openAppCenter is raised when
     * installDateMin is non-zero and installDateLow < installDate < installDateMin, all compared
     * as year-month-day digit integers.
     */
    private int installDateMin = 0;
    private int installDateLow  = 0;
    /**
     * Read back from the "installdate" preference on each run; 0 when nothing was stored.
     */
    private int installDate = 0;
    /**
     * Incremented and saved in onCreate, so the first launch sees 1; that value gates
     * detectCpuFreq, the DpadOption default and the stored install date.
     */
    private int runCount = 0;
    /**
     * With the initial 0, runCount >= runCountLimit holds on every run, so the "on" top-ad flag
     * alone raises openAppCenter.
     */
    private int runCountLimit = 0;

    /**
     * Stops the applyLaunchState retry loop; set by a completed applyLaunchState, by the play
     * button and by onDestroy.
     */
    private boolean launchDone = false;

    /**
     * Copied from the "HappyBayLaunchedAlready" preference; when true, every navigation button
     * goes to AppCenter and the bottom button shows the multi-game label.
     */
    private boolean hasLaunchedBefore = false;

    /**
     * When equal to "on", onCreate copies the engine files and redirects to AppCenter at once.
     */
    private String forceOpenAppCenter = "";

    /**
     * When equal to "on", onCreate redirects to AppCenter only if the launched-already preference
     * is also set.
     */
    private String launchedAlreadyFlag = "";

    /**
     * -1 means no override; any other value replaces controllerType in onCreate and in
     * applyLaunchState.
     */
    private int pendingControllerType = -1;

    /**
     * Created with the activity on the main thread, so every Runnable posted to it from the worker
     * threads runs on the UI thread.
     */
    Handler uiHandler = new Handler();

    /**
     * The rows actually shown; SuggestAdapter and the item click listener index it by list
     * position, so it must only change before the adapter is set.
     */
    Vector<SuggestGame> shownSuggestGames = new Vector<SuggestGame>();

    /**
     * Set when AppCenter is enabled but has never been launched; the guide image becomes visible
     * only after resource init finishes.
     */
    private boolean showGuide = false;
    /**
     * Set by the touch listener when a release lands in the bottom band of the guide image, and
     * read and cleared by its click listener.
     */
    private boolean guideClicked = false;

    private ImageView guideView;

    /**
     * Java runs field initializers in declaration order, so defaultSuggestXmlUrl is already
     * assigned here; the remote config may replace this value before startSuggestFetch reads it.
     */
    private String suggestXmlUrl = defaultSuggestXmlUrl;

    /**
     * Set in onDestroy so the init task's onFinished skips the dialog and guide view of a finished
     * activity.
     */
    private boolean destroyed = false;

    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library cannot be loaded the class fails to initialize and the activity cannot start.
        // copyEngineLib later copies the same library file.
        System.loadLibrary("zzcs");
    }

    /**
     * Reads the maximum cpu0 frequency through a shell cat of the cpufreq sysfs file, in kHz, and
     * stores it as "cpufreq"; the put is not committed here, and on the first run the install-date
     * commit later in onCreate saves it.
     */
    private void detectCpuFreq() {
        ShellRunner shell = new ShellRunner();
        String result = "";
        int cpuFreq = 0;
        try {
            result = shell.exec(new String[] {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" }, "/system/bin/");
            // Defaults to the full length so an all-digit result keeps every character; the loop
            // moves it to the first non-digit, which drops the trailing newline.
            int i = result.length();
            for (int j = 0; j < result.length(); j++) {
                char ch = result.charAt(j);
                if ( ch >= '0' && ch <= '9') continue;
                i = j; break;
            }
            // For an output like "1200000" followed by a newline, i ends at 7 and freq is
            // "1200000"; a result that starts with a non-digit gives an empty string and leaves
            // cpuFreq at 0.
            String freq = result.subSequence(0, i).toString();
            if (freq!=null && freq.length()>0) {
                cpuFreq = Integer.parseInt(freq);
                //如果频率低于900M就默认使用低端配置
            }
            prefsEditor.putInt("cpufreq", cpuFreq);

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor optionsEditor = defaultPrefs.edit();

            // A read that yields no digits leaves cpuFreq at 0, which is below the threshold, so
            // the low-performance option is also written then; 1200000 keeps the current option.
            if (cpuFreq<900000) {
                optionsEditor.putString("performance_options", GameConfig.lowPerformanceOption);
                optionsEditor.commit();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites only the keys listed in EmulatorSettings.keys that also appear in the keymap
     * file; every other key mapping in the default preferences stays as it was, and all writes are
     * committed together.
     */
    private void loadKeymapPrefs() {
        Map<String, Integer> xmlValues = readKeymapXml();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String key : EmulatorSettings.keys) {
            Integer saved = xmlValues.get(key);
            if (saved != null) {
                editor.putInt(key, saved);
            }
        }
        editor.commit();
    }

    /**
     * Reads entries of the form <key name="...">number</key> from the hidden keymap file under the
     * storage root; a missing file gives an empty map, values that are not integers are skipped,
     * and any parse error returns the entries read up to that point.
     */
    private static Map<String, Integer> readKeymapXml() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        InputStream is = null;
        String path = GameConfig.getStorageRoot() + "/.zzcs/keymap.xml";
        try {
            if (new File(path).exists()) {
                is = new BufferedInputStream(new FileInputStream(path));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                // nextText moves the parser onto the matching END_TAG, so the next() in the loop
                // header moves past it without reprocessing the text.
                for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next()) {
                    if (evt == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                        String key = parser.getAttributeValue(null, "name");
                        String value = parser.nextText();
                        try {
                            result.put(key, new Integer(value));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        } finally {
            // Closed even when parsing throws; a close failure is ignored because the map is
            // already complete.
            if (is != null) try { is.close(); } catch (IOException e) { /* ignore */ }
        }
        return result;
    }

    /**
     * Applies {@code pendingControllerType} to {@code controllerType}. Once
     * {@code topAdFlag} is set, updates the launch flags, the bottom button and
     * starts the suggest fetch; otherwise retries every second on the UI thread
     * until the launch is done.
     */
    public final void applyLaunchState() {
        // The same rules run once in onCreate; repeating them here applies them again once the
        // remote topAdFlag has arrived.
        if (pendingControllerType != -1) {
            controllerType = pendingControllerType;
            GameConfig.controllerType = controllerType;
        }
        if (topAdFlag.length() > 0) {
            // The top-ad rule: with runCountLimit at 0 this holds on any run once the remote flag
            // is "on".
            if (topAdFlag.equals("on") && runCount>=runCountLimit) {
                openAppCenter = true;
            }
            // Both bounds are exclusive: an installDate equal to installDateMin or installDateLow
            // leaves openAppCenter unchanged.
            if (installDateMin!=0 && installDate<installDateMin &&
                    installDate>installDateLow) {
                openAppCenter = true;
            }
            if (moreGamesSwitch!=null) {
                if (moreGamesSwitch.equals("off")) {
                    useMoreGames = false;
                }
            }
            // Must run before the guide decision because updateBottomButton may itself set
            // showGuide and multiGameMode.
            updateBottomButton();
            if (openAppCenter && !hasLaunchedBefore) {
                showGuide = true;
            }
            // The suggest fetch is started only after the flags are final, so MoreGameActivity and
            // the list see the suggestXmlUrl chosen by the remote config.
            startSuggestFetch();
            launchDone = true;
            return;
        }
        // If the remote request never sets topAdFlag, this loop runs every second until the play
        // button or onDestroy sets launchDone.
        if (!launchDone) {
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    applyLaunchState();
                } 
            }, 1000);
        }
    }

    /**
     * Sets the bottom button's label depending on whether AppCenter is enabled
     * or has been launched before, and raises {@code multiGameMode} in that case.
     */
    final void updateBottomButton() {
        // A duplicate of the guide rule in applyLaunchState, so the guide is also armed when only
        // the remote-config thread triggers this method.
        if ( openAppCenter && !hasLaunchedBefore ) {
            showGuide = true;
        }
        if ( openAppCenter || hasLaunchedBefore ) {
            bottomButton.setText("Play 1000+ in 1");
            // Never reset to false here, so once the multi-game label has been shown the mode
            // stays on for the process.
            GameConfig.multiGameMode = true;
        } else {
            bottomButton.setText("More Free Games");
        }
    }

    /**
     * Fetches suggest.xml in the background, picks two neighbouring entries at
     * random (or all of them if there are at most two) and shows them in the
     * recommend list with a {@link SuggestAdapter}.
     */
    private void startSuggestFetch() {
        // Runs off the UI thread because it opens a network connection; all view changes are
        // posted back through uiHandler.
        new Thread(new Runnable() {
            public void run() {
                //read suggest xml
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser;
                try {
                    parser = factory.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();
                    try {
                        // Keeps the parser from resolving external entities in the downloaded XML;
                        // a parser that does not support these features is used unchanged.
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (Exception e) {
                    }
                    SuggestXmlHandler xmlHandler = new SuggestXmlHandler();

                    xmlReader.setContentHandler(xmlHandler);
                    xmlReader.setErrorHandler(xmlHandler);
                    // The millisecond timestamp query, together with setUseCaches(false), makes
                    // every request reach the server instead of a cache.
                    URL url = new URL(suggestXmlUrl+"?"+System.currentTimeMillis());
                    URLConnection conn =  url.openConnection();

                    AppUtils.setHttpHeader(GameEntryActivity.this, conn);

                    // Only the connect phase is bounded at 15 seconds; no read timeout is set.
                    conn.setConnectTimeout(15*1000);
                    conn.setUseCaches(false);
                    InputStream is = null;
                    try {
                        is = conn.getInputStream();
                        // On any connection failure the thread returns silently and the progress
                        // spinner stays visible, because the UI is only updated after a successful
                        // parse.
                        if (is==null) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        xmlReader.parse(new InputSource(is));
                    } finally {
                        is.close();
                    }

                    // Read from the handler after parse returns; an empty or null list leaves the
                    // recommend area unchanged.
                    suggestGames =  xmlHandler.games;
                    shownSuggestGames.clear();
                    if (suggestGames!=null && suggestGames.size()>0) {
                        int rand1;
                        int rand2;
                        if (suggestGames.size()>2) {
                            // Picks a start index and its next neighbour with wrap-around: with 5
                            // games and Math.random()*1000 giving 742, rand1 is 742 % 5 = 2 and
                            // rand2 is 3; a start of 4 gives rand2 = 0.
                            rand1 = (int)(Math.random()*1000)%(suggestGames.size());
                            shownSuggestGames.add(suggestGames.get(rand1));
                            rand2 = (rand1+1)%suggestGames.size();
                            shownSuggestGames.add(suggestGames.get(rand2));
                        } else {
                            // Two or fewer games are all shown in their XML order.
                            for (int i=0; i<suggestGames.size(); ++i) {
                                shownSuggestGames.add(suggestGames.get(i));
                            }
                        }
                        // Hiding the spinner, setting the adapter and the click listener all
                        // happen on the UI thread because views may not be touched from this
                        // worker.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                recommendProgress.setVisibility(View.GONE);
                                recommendList.setAdapter(new SuggestAdapter());
                                recommendList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                                        // The clicked position indexes shownSuggestGames, whose
                                        // order matches the adapter; the game's url is opened with
                                        // ACTION_VIEW, and a malformed url or a missing viewer
                                        // only logs the exception.
                                        SuggestGame game = shownSuggestGames.get(position);
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(game.url));
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Reads shownSuggestGames directly rather than a copy, so its count and items are whatever
     * that vector holds when the list asks.
     */
    private final class SuggestAdapter extends BaseAdapter {

        public int getCount() {
            return shownSuggestGames.size();
        }

        public Object getItem(int position) {
            return shownSuggestGames.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when offered; each row is tagged "pic" plus its position so the
         * asynchronous image callback can find the row still showing that position, and it skips
         * the update when no view has that tag any more.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view==null) {
                view = layoutInflater.inflate(R.layout.suggest_game, parent, false);
            }
            SuggestGame game = shownSuggestGames.get(position);
            // Local cache path under the storage root's hidden suggests folder, keyed by game id;
            // the remote path uses the same id under suggestBaseUrl.
            String path = GameConfig.getStorageRoot()+"/.zzcs/suggests/"+game.id+".png";
            String remotePath = suggestBaseUrl + game.id +".png";
            final TextView nameText = (TextView)view.findViewById(R.id.suggest_name);
            nameText.setText(game.name);
            final TextView gameTypeText = (TextView)view.findViewById(R.id.download);
            gameTypeText.setText("GameType: "+game.gameType);
            final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.game_rating);
            // Every row shows a fixed rating of 5, whatever the game.
            ratingBar.setRating(5);

            RemoteImageView resultsImageView = (RemoteImageView) view.findViewById(R.id.icon);
            // Shows the default background first so a recycled row never keeps the previous game's
            // icon while its own loads.
            resultsImageView.setImageResource(R.drawable.applist_snap_item_default_bg);
            final String tag = "pic"+position;
            resultsImageView.setTag(tag);
            // A non-null return is an image that can be shown at once; otherwise the callback
            // later sets the image and fades it in over 200 ms.
            Drawable defaultDrawable = ImageLoader.load(path, remotePath, tag, new ImageLoader.ImageLoadCallback() {
                public void onImageLoaded(Drawable result,final String tag) {
                    RemoteImageView resultsImageView = (RemoteImageView) recommendList.findViewWithTag(tag);
                    if (resultsImageView!= null) {
                        resultsImageView.setImageDrawable(result);
                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(200);
                        fadeIn.initialize(10, 10, 10, 10);
                        resultsImageView.startAnimation(fadeIn);
                    }
                }
            });
            if (defaultDrawable!=null) {
                resultsImageView.setImageDrawable(defaultDrawable);
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the storage check, so the ad core is set up even when the app then shows the
        // no-storage alert and finishes.
        AdCore.init(this);
        appContext = this;
        File file = new File(sdCardPath);
        // All setup depends on writable external storage; otherwise only the alert is shown and
        // its OK button finishes the activity.
        if (file.exists() && file.canWrite()) {

            prefs = getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            AppUtils.setContext(this);
            AppUtils.zzcsOnAppStart(this);

            // Incremented before parseConfigXml, so that method already sees 1 on the first run
            // and can write the DpadOption default.
            runCount = prefs.getInt("runcount", 0);
            runCount++;
            prefsEditor.putInt("runcount", runCount);
            prefsEditor.commit();

            // Must precede createDirectories, which builds the ROM directory from apkId, and the
            // later checks that read gameType.
            parseConfigXml();

            createDirectories();

            // Density, width and scale go into static config so the engine and controls can size
            // themselves without a Display of their own.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            GameConfig.screenDpi = dm.densityDpi;
            GameConfig.screenWidth = dm.widthPixels;
            GameConfig.screenScale = dm.density;
            Display.densityDpi = dm.densityDpi;

            prefsEditor.putLong("lastruntime", System.currentTimeMillis());
            prefsEditor.commit();


            // Posted rather than run inline, so the service starts after onCreate has returned.
            new Handler().post(new Runnable() {

                public void run() {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(appContext, GameService.class);
                    startService(serviceIntent);
                }
            });

            if (runCount==1) {
                // Only on the first run, so a performance option the user changes later is not
                // overwritten by the cpu check.
                detectCpuFreq();
            }

            // The full display size becomes the flash canvas; copyFlashPlayerResources falls back
            // to it when the SWF header gives a zero width or height.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            FlashConfig.canvasHeight = metrics.heightPixels;
            FlashConfig.canvasWidth = metrics.widthPixels;

            if (pendingControllerType!=-1) {
                controllerType = pendingControllerType;
                GameConfig.controllerType = controllerType;
            }

            if (GameConfig.keymapEnabled) {
                // Keymap preferences are refreshed from the keymap file on every launch while
                // GameConfig.keymapEnabled is set.
                loadKeymapPrefs();
            }

            // The engine jar and library are copied synchronously on the UI thread before
            // AppCenter starts, so that activity finds them in place; finish() does not end this
            // method, so the rest of onCreate still runs.
            if (forceOpenAppCenter.equals("on")) {
                copyEngineJar();
                copyEngineLib();
                Intent intent = new Intent(this, AppCenter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                finish();
            }

            // Same redirect as above, but only for a user whose launched-already preference is
            // set.
            if (launchedAlreadyFlag.equals("on")) {
                boolean launchedAlready = prefs.getBoolean("HappyBayLaunchedAlready", false);
                if (launchedAlready) {
                    copyEngineJar();
                    copyEngineLib();
                    Intent intent = new Intent(this, AppCenter.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    finish();
                }
            }

            // Stored once, on the first run, as digits year, two-digit month, two-digit day;
            // Calendar.MONTH counts from 0, so month index 2 becomes 3 and, with day 7, the parts
            // "03" and "07" follow the year.
            if (runCount==1) {
                Calendar cal = Calendar.getInstance();
                Integer year = cal.get(Calendar.YEAR);
                Integer month = cal.get(Calendar.MONTH);
                Integer day = cal.get(Calendar.DAY_OF_MONTH);
                String dayString = String.format("%02d", day);
                month++;
                String monthString = String.format("%02d", month);


                Integer date = Integer.parseInt(year.toString()+monthString+dayString);

                prefsEditor.putInt("installdate", date);
                prefsEditor.commit();
            }
            installDate = prefs.getInt("installdate", 0);

            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setContentView(R.layout.game_entry);
            TextView gameNameText = (TextView) findViewById(R.id.game_name);
            gameNameText.setText(gameName);
            ImageView gameIcon = (ImageView) findViewById(R.id.game_icon);
            gameIcon.setImageResource(R.drawable.gameicon);
            moreButton = (Button) findViewById(R.id.more);
            bottomButton = (Button) findViewById(R.id.game_entry_bottom_text);
            recommendProgress = (ProgressBar) findViewById(R.id.recommend_progress);
            recommendList = (ListView) findViewById(R.id.recommend_list);
            progressDialog = new ProgressDialog(this);

            guideView = (ImageView) findViewById(R.id.appcenterguideview);

            // The touch listener only records whether the release happened in the bottom band; it
            // returns false so the click listener still receives the click.
            guideView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    // The band height is 60 px at 240 dpi and scales with density: 120 px at 480
                    // dpi and 40 px at 160 dpi.
                    int buttonHeight = (int)(60.0f*GameConfig.screenDpi/240.0f);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float y = event.getY();
                        if (y>guideView.getHeight()-buttonHeight) {
                            guideClicked  = true;
                        }
                    }
                    return false;
                }
            });
            guideView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Any tap hides the guide; navigation happens only when the touch listener saw
                    // the release inside the bottom band, and the flag is cleared afterwards for
                    // the next tap.
                    guideView.setVisibility(View.GONE);
                    if (guideClicked) {
                        if (openAppCenter || hasLaunchedBefore) {
                            Intent intent = new Intent(GameEntryActivity.this, AppCenter.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(intent);
                            finish();
                        } else {
                            if (useMoreGames) {
                                Intent intent = new Intent(GameEntryActivity.this, MoreGameActivity.class);
                                intent.putExtra("suggestgamexml", suggestXmlUrl);
                                intent.putExtra("title", "Hot Games");
                                startActivity(intent);
                            }else{
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(moreGamesUrl));
                                    startActivity(intent);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        guideClicked = false;
                    }

                }
            });

            // True only when both topAdFlag and moreGamesUrl are non-empty; otherwise
            // applyLaunchState is used below so the flags are re-evaluated once they arrive.
            boolean adUpdated = false;
            if (topAdFlag.length()==0 || moreGamesUrl.length()==0) {
                adUpdated = false;
            } else {
                adUpdated = true;
            }

            if (moreGamesUrl.length()==0) {
                moreGamesUrl = "";
            }

            // The same top-ad, install-date and more-games rules as applyLaunchState, applied with
            // whatever values are already in the fields.
            if (topAdFlag.equals("on") && runCount>=runCountLimit) {
                openAppCenter = true;
            }

            if (installDateMin!=0 && installDate<installDateMin &&
                    installDate>installDateLow) {
                openAppCenter = true;
            }

            if (moreGamesSwitch!=null) {
                if (moreGamesSwitch.equals("off")) {
                    useMoreGames = false;
                }
            }

            // Read before applyLaunchState and updateBottomButton so the guide and label decisions
            // see the stored launch state.
            hasLaunchedBefore = prefs.getBoolean("HappyBayLaunchedAlready", false);

            if (!adUpdated) {
                applyLaunchState();
            } else {
                startSuggestFetch();
            }
            // Fetches the remote config for this package and versionCode; a 200 reply is parsed as
            // JSON and its "version" object sets topAdFlag, openAppCenter and suggestXmlUrl, while
            // any exception clears openAppCenter and restores the default suggest URL. A reply
            // with another status leaves all three fields as they were.
            new Thread(new Runnable() {

                public void run() {

                    try {
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String versionUrl = "http://config.example/client/1/config/simulators." + getPackageName()+"/"+pi.versionCode+"/";
                        try {
                            // The timestamp query keeps each request from being answered by a
                            // cache.
                            HttpResponse resp = HttpHelper.get(  versionUrl + "?" + System.currentTimeMillis() );
                            if (resp!= null ) {
                                String content = null;
                                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    String respContent = EntityUtils.toString(resp.getEntity());
                                    // Releases the entity after it has been read into a string.
                                    resp.getEntity().consumeContent();
                                    JSONObject json = new JSONObject(respContent);
                                    JSONObject version = json.getJSONObject("version");
                                    try {
                                        if (version.getBoolean("topad")) {
                                            GameConfig.topAdEnabled = true;
                                        } else {
                                            GameConfig.topAdEnabled = false;
                                        }
                                        // Writing topAdFlag ends applyLaunchState's polling on its
                                        // next tick; a missing or non-boolean "topad" leaves the
                                        // flag empty, so the polling continues.
                                        topAdFlag = GameConfig.topAdEnabled ? "on" : "off";
                                    } catch (Exception e1) {

                                    }
                                    try {
                                        // Only the exact text "true" enables AppCenter; a missing
                                        // key or any other value clears openAppCenter even if a
                                        // local rule had set it, and applyLaunchState may set it
                                        // again when those rules still hold.
                                        content = version.getString("openappcenter");
                                        if (content.equals("true")) {
                                            openAppCenter = true;
                                        } else {
                                            openAppCenter = false;
                                        }
                                    } catch (Exception ex) {
                                        openAppCenter = false;
                                    }

                                    try {
                                        // A missing key falls back to the default URL, which
                                        // MoreGameActivity and startSuggestFetch then use.
                                        suggestXmlUrl = version.getString("suggestxml");
                                    } catch (Exception ex) {
                                        suggestXmlUrl = defaultSuggestXmlUrl;
                                    }

                                    // Refreshes the bottom label on the UI thread so a remote
                                    // change to openAppCenter shows up.
                                    uiHandler.post(new Runnable() {

                                        public void run() {
                                            updateBottomButton();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            openAppCenter = false;
                            suggestXmlUrl = defaultSuggestXmlUrl;
                        }
                    }  catch (Exception e) {
                        openAppCenter = false;
                        suggestXmlUrl = defaultSuggestXmlUrl;
                    }
                }
            }).start();

            // Same routing as the bottom button and the guide; finish() after starting AppCenter
            // removes this screen from the back stack.
            moreButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (openAppCenter || hasLaunchedBefore) {
                        Intent intent = new Intent(GameEntryActivity.this, AppCenter.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                        finish();
                    } else {
                        if (useMoreGames) {
                            Intent intent = new Intent(GameEntryActivity.this, MoreGameActivity.class);
                            intent.putExtra("suggestgamexml", suggestXmlUrl);
                            intent.putExtra("title", "Hot Games");
                            startActivity(intent);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(moreGamesUrl));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            });

            // Ends applyLaunchState's polling, then copies the game settings into GameConfig
            // statics, which the started activity reads; every exception is swallowed, so a failed
            // launch leaves the screen as it is.
            Button startGameButton = (Button) findViewById(R.id.play);
            startGameButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    launchDone = true;
                    try {
                        // launchState is reset to 0 before each launch, and launchApkId records
                        // which package started the game.
                        GameConfig.launchState = 0;
                        GameConfig.gameName = gameName;
                        GameConfig.gameType = gameType;
                        GameConfig.romName = romName;
                        GameConfig.launchApkId = apkId;
                        if (gameType==4) {
                            //run flash game
                            if (!flashLaunching) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setClass(appContext, FlashPlayerActivity.class);
                                intent.putExtra("apkid", apkId);
                                startActivity(intent);
                            }
                        }
                        else {
                            // The quick-save copy and engine init run on the UI thread before
                            // InsAdvActivity starts, so the engine resources are ready when the
                            // game screen opens.
                            copyQuickSaveFiles();
                            GameEngineUtil.initEngineRes(GameEntryActivity.this);
                            GameEngineUtil.initGameEngine(GameEntryActivity.this);
                            // Committed before the next activity starts so it can tell it was
                            // opened from this screen.
                            prefsEditor.putBoolean("runFromGameEntry", true);
                            prefsEditor.commit();
                            Intent intent = new Intent(GameEntryActivity.this, InsAdvActivity.class);
                            intent.putExtra("pkgtype", gameType);
                            intent.putExtra("romname", romName);//传递romname的值
                            intent.putExtra("apkid", apkId);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            // Routing identical to the more button: AppCenter when it is enabled or was launched
            // before, else MoreGameActivity or the moreGamesUrl link.
            bottomButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (openAppCenter || hasLaunchedBefore) {
                        Intent intent = new Intent(GameEntryActivity.this, AppCenter.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                        finish();
                    } else {
                        if (useMoreGames) {
                            Intent intent = new Intent(GameEntryActivity.this, MoreGameActivity.class);
                            intent.putExtra("suggestgamexml", suggestXmlUrl);
                            intent.putExtra("title", "Hot Games");
                            startActivity(intent);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(moreGamesUrl));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            });

            //initial bottom button
            updateBottomButton();

            //show appcenter guide
            if (openAppCenter && !hasLaunchedBefore) {
                // The guide is only armed here; it becomes visible in onFinished once resource
                // init completes.
                showGuide = true;
            }

            // The 0 to 100 range matches the steps InitResourceTask reports: 0, 10, 50 and 100.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setMessage(" ...  ");
            progressDialog.setCancelable(false);

            progressDialog.show();
            // onMessage and onProgress are called from doInBackground on a worker thread, so they
            // post to uiHandler; onFinished comes from onPostExecute on the UI thread and touches
            // the views directly after checking destroyed.
            new InitResourceTask(this, new ProgressListener() {

                public void onFinished() {
                    if (!destroyed) {
                        progressDialog.dismiss();
                        if (showGuide) {
                            guideView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                public void onMessage(final String message) {
                    uiHandler.post(new Runnable() {

                        public void run() {
                            progressDialog.setMessage(message);
                        }
                    });
                }

                public void onProgress(final int progress) {
                    uiHandler.post(new Runnable() {

                        public void run() {
                            progressDialog.setProgress(progress);
                        }
                    });
                }
            }).execute();
        } else {
            // Without writable storage nothing else is initialized, so prefs stays null and the OK
            // button only finishes the activity.
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setTitle(getText(R.string.remote_in_noSD_title));
            alert.setMessage(getText(R.string.remote_in_noSD));
            alert.setButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Callbacks from InitResourceTask: onProgress and onMessage may arrive on a worker thread,
     * while onFinished arrives on the UI thread.
     */
    public interface ProgressListener {

        void onProgress(int progress);

        void onMessage(String message);

        void onFinished();
    }

    /**
     * Runs the one-time copies in order: engine jar (reported as 10), native library (50), the
     * per-type ROM and core for gameType, then the icon (100), with 200 ms pauses between steps.
     * Any exception is swallowed and the result is always true, so onFinished always runs, even
     * without the final 100.
     */
    public final class InitResourceTask extends AsyncTask<Object, Object, Object> {

        private final Context context;
        private ProgressListener listener;

        public InitResourceTask(Context context,
                ProgressListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Boolean ret = true;
            try {
                if (listener!=null) {
                    listener.onMessage("Init Resource ... ");
                    listener.onProgress(0);
                }
                Thread.sleep(200);
                copyEngineJar();
                if (listener!=null) {
                    listener.onProgress(10);
                }
                Thread.sleep(200);
                copyEngineLib();
                if (listener!=null) {
                    listener.onProgress(50);
                }
                Thread.sleep(200);
                // The labelled block lets every failure jump past the remaining NES steps,
                // including the enginever_nes preference at its end.
                if (gameType ==2) {
                    nesInit: {
                        try {
                            GameConfig.createDir(GameConfig.getGameDir(apkId));
                            String romPath = GameConfig.getGameDir(apkId)+romName+".nes";
                            File romFile = new File(romPath);
                            // A zero-length file is treated as an interrupted earlier copy and
                            // removed so the asset is copied again.
                            if (romFile.exists() && romFile.length()==0) {
                                romFile.delete();
                            }
                            if (!romFile.exists()) {
                                InputStream is = getAssets().open(romName+".nes");
                                OutputStream os = new FileOutputStream(romFile);
                                int read = 0;
                                byte[] bytes = new byte[1024*4];
                                try {
                                    while ((read=is.read(bytes))>=0) {
                                        os.write(bytes, 0, read);
                                    }
                                    os.close();
                                    is.close();
                                }
                                catch (Exception ex) {
                                    // A failed copy closes the output and deletes the partial ROM,
                                    // so the next launch starts over.
                                    os.close();
                                    romFile.delete();
                                    break nesInit;
                                }

                            }
                        } catch (IOException ex) {
                            break nesInit;
                        }
                        try {
                            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            File file = new File(GameConfig.getGameDir(apkId)+"config.xml");
                            // The config is recopied on the first run of each versionCode or when
                            // the file is missing; for versionCode 12 the flag key is "init_12".
                            if (!prefs.getBoolean("init_"+versionCode, false) || !file.exists()) {
                                if (file.exists()) {
                                    file.delete();
                                }
                                InputStream is = getAssets().open("config.xml");
                                OutputStream os = new FileOutputStream(file);
                                int read = 0;
                                byte[] bytes = new byte[1024*4];
                                try {
                                    while ((read=is.read(bytes))>=0) {
                                        os.write(bytes, 0, read);
                                    }
                                    os.close();
                                    is.close();
                                }
                                catch (Exception ex) {
                                    os.close();
                                }
                                prefsEditor.putBoolean("init_"+versionCode, true);
                                prefsEditor.commit();
                            }
                        } catch (Exception ex) {

                        }

                        try {
                            String libPath = "/data/data/"+getPackageName()+"/files/libnes.so";
                            File libFile = new File(libPath);
                            // An existing engine library means the core archive was already
                            // unpacked, so extraction and the version preference are both skipped.
                            if (libFile.exists()) {
                                break nesInit;
                            } else {

                                ZipInputStream in = new ZipInputStream(new BufferedInputStream(getAssets().open("core2.zip")));

                                int read = 0;
                                byte[] bytes = new byte[1024*4];

                                String fileDir = "/data/data/"+getPackageName()+"/files";

                                ZipEntry entry = null;
                                // Each non-directory entry is written to the app files directory
                                // under its own entry name; directory entries are created with
                                // mkdirs.
                                while ((entry = in.getNextEntry())!=null) {
                                    if (!entry.isDirectory()) {
                                        String entryName = fileDir + File.separator + entry.getName();

                                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryName),1024*4);
                                        int count = 0;
                                        while ( (count=in.read(bytes,0,(1024*4)))!=(-1)) {
                                            out.write(bytes,0,count);
                                        }
                                        out.flush();
                                        out.close();
                                    } else {
                                        File newFile = new File(fileDir + File.separator + entry.getName());
                                        newFile.mkdirs();
                                    }

                                }
                                in.close();

                            }

                        } catch (Exception e) {
                            // The toast is posted to the UI thread, and break skips the version
                            // preference so the next launch tries again.
                            showInitFailedToast();
                            e.printStackTrace();
                            break nesInit;
                        }

                        // Written only after this run actually unpacked the core archive.
                        prefsEditor.putInt("enginever_nes", 1);
                        prefsEditor.commit();
                    }
                } else if (gameType==1 ) {
                    initMameEngine();
                } else if (gameType==3) {
                    initSnesEngine();
                } else if (gameType==4) {
                    //check flash player install
                    try {
                        // The package manager throws when the flash player package is absent,
                        // which the empty catch turns into flashInstalled staying false.
                        PackageInfo pi = getPackageManager().getPackageInfo("com.adobe.flashplayer", 0);
                        if (pi!=null) {
                            flashInstalled = true;
                        }
                    } catch (Exception ex) {

                    }
                    if (flashInstalled) {
                        // flashLaunching brackets the copy so the play button skips
                        // FlashPlayerActivity until the files are in place.
                        flashLaunching = true;
                        copyFlashPlayerResources();
                        flashLaunching = false;
                    } else {
                        // The dialog must be built on the UI thread; its yes button opens the
                        // player download in a viewer, and no only dismisses it.
                        uiHandler.post(new Runnable() {

                            public void run() {
                                final AlertDialog alert = new AlertDialog.Builder(GameEntryActivity.this).create();
                                alert.setMessage("This game needs to install flash plugin , do you want to download now?");
                                alert.setButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        alert.dismiss();

                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("http://download.example/3/flashplayer.apk"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                            startActivity(intent);
                                        } catch (Exception ex) {

                                        }
                                    }
                                });
                                alert.setButton2(getText(R.string.btn_no), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        alert.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }
                } else if (gameType == 5) {
                    initGensEngine();
                } else if (gameType == 6) {
                    initGbaEngine();
                }
                // Runs for every game type, after the type-specific steps.
                GameEngineUtil.copyIcon(appContext);
                if (listener!=null) {
                    listener.onProgress(100);
                }
            } catch (Exception ex) {
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground returns, which makes it the only point
            // where onFinished can touch views directly.
            super.onPostExecute(result);
            if (listener!= null) {
                listener.onFinished();
            }
        }

    }

    // Runs on the init worker thread, so the toast is posted to the UI thread.
    private void showInitFailedToast() {
        uiHandler.post(new Runnable() {

            public void run() {
                Toast.makeText(GameEntryActivity.this, "Failed to init resource, please check your phone space and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Does nothing when external storage is not mounted. The gamepad resources are copied each
     * time; everything after that is skipped once a non-empty flash.swf exists in the ROM
     * directory, so a completed extraction is not repeated.
     */
    private void copyFlashPlayerResources() {
        try {
            if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

            } else {
                //copy gamepad res
                GameEngineUtil.copyGamePadRes(appContext);
                File flashSwf = new File(FlashConfig.getRomDirectory(apkId)+"/flash.swf");
                if (flashSwf.exists() && flashSwf.length()>0) {
                    return;
                }
                createDirectories();

                AssetManager am = getAssets();

                int read = 0;

                // Any leftover archive from an earlier attempt is removed so the pieces are not
                // appended to old data.
                File fFile = new File(FlashPaths.Paths.flashArchive);
                if (fFile.exists()) {
                    fFile.delete();
                }
                try {
                    OutputStream os = new FileOutputStream(fFile);
                    byte[] buffer = new byte[1024*4];
                    // Concatenates assets named "flash0" plus the index, in order, into one
                    // archive: a cacheLimit of 3 reads flash00, flash01 and flash02. The first
                    // missing piece ends the loop, so fewer pieces than cacheLimit are fine.
                    for (int i=0;i<FlashConfig.cacheLimit;i++) {
                        InputStream is = null;
                        try {
                            is = am.open("flash0"+i);
                            read=0;
                            while ((read=is.read(buffer))>=0) {
                                os.write(buffer,0, read);
                            }
                            os.flush();
                            is.close();
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    os.close();
                    // Unpacks the joined archive into the ROM directory, creating parent folders
                    // for entries whose directories were not listed first.
                    ZipFile zipFile = new ZipFile(FlashPaths.Paths.flashArchive);
                    Enumeration<?> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        if (entry.isDirectory()) {
                            File dir = new File(FlashConfig.getRomDirectory(apkId) + File.separator + entry.getName());
                            dir.mkdirs();
                            continue;
                        }
                        BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
                        read = 0;
                        int readcount = 0;
                        buffer = new byte[1024*4];
                        File outFile = new File(FlashConfig.getRomDirectory(apkId) + File.separator + entry.getName());
                        File parent = outFile.getParentFile();
                        if (parent!=null) {
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        os = new FileOutputStream(outFile);
                        BufferedOutputStream bos = new BufferedOutputStream(os, 1024*4);
                        while ((read =is.read(buffer,0,(1024*4)))!=-1) {
                            bos.write(buffer,0,read);
                            readcount++;
                            // Flushes after every fifth buffer of up to 4096 bytes, so about every
                            // 20 KB, plus a final flush before close.
                            if (readcount%5==0) {
                                bos.flush();
                            }
                        }
                        bos.flush();
                        bos.close();


                        is.close();
                    }
                    zipFile.close();
                    // The joined archive is deleted once every entry is extracted, so only the
                    // unpacked files stay in storage.
                    File pFile = new File(FlashPaths.Paths.flashArchive);
                    if (pFile.exists()) {
                        pFile.delete();
                    }

                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // A fresh config.xml from the assets is written next to the flash files on each
                // extraction.
                try {
                    File file = new File(FlashConfig.getRomDirectory(apkId)+"/config.xml");
                    InputStream is = am.open("config.xml");
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1024*4];
                        while ((read=is.read(buffer))>=0) {
                            os.write(buffer, 0, read);
                        }
                        os.close();
                        is.close();
                    }
                    catch (Exception ex) {
                        os.close();
                    }
                } catch (Exception ex2){
                }

                SwfInfo swfInfo = SwfInfo.parse(FlashConfig.getRomDirectory(apkId)+"/flash.swf");
                // A zero width or height in the SWF header falls back to the display size recorded
                // in onCreate.
                int swfWidth = swfInfo.swfWidth==0? FlashConfig.canvasWidth:swfInfo.swfWidth;
                int swfHeight = swfInfo.swfHeight==0?FlashConfig.canvasHeight: swfInfo.swfHeight;

                InputStream reader = null;
                String html = null;
                try {
                    reader = new BufferedInputStream(am.open("flash.html"));
                    // The buffer is sized by available() on the asset stream, and the whole
                    // template is read into it before being turned into a string.
                    byte[] buffer = new byte[reader.available()];
                    while(reader.read(buffer)!=-1) {
                        ;
                    }

                    html = new String(buffer);
                } catch (FileNotFoundException ex1) {
                    html = null;
                } catch (IOException ex2) {
                    html = null;
                } finally {
                    try {
                        if (reader!=null) {
                            reader.close();
                        }
                    } catch (IOException ie) {
                    }
                }
                if (html!=null && html.length()>0) {
                    // Placeholder names are replaced as regular expressions; they contain only
                    // letters and underscores, so they match literally. Index 0 of the fitted size
                    // goes into screen_height and index 1 into screen_width.
                    int[] scaleSizes = FlashHelper.computeFitSize(swfWidth, swfHeight);
                    html = html.replaceAll("screen_height", String.valueOf(scaleSizes[0]))
                            .replaceAll("screen_width",  String.valueOf(scaleSizes[1]))
                            .replaceAll("swf_path",  "flash.swf")
                            .replaceAll("flash_name", "flash.swf");
                }
                File flashHtml = new File(FlashConfig.getRomDirectory(apkId)+ "/flash_normal.html");
                FileWriter writer = null;
                try {
                    // Any earlier page is replaced; FileWriter then creates the file and writes
                    // the filled template.
                    if (flashHtml.exists()) {
                        flashHtml.delete();
                    } else {
                        flashHtml.createNewFile();
                    }
                    writer = new FileWriter(flashHtml);
                    writer.write(html);
                    writer.flush();
                } catch (Exception ex) {
                } finally {
                    try {
                        if (writer!=null) {
                            writer.close();
                        }
                    } catch (IOException iw) {
                    }
                }
                //copy flash_scaled.html
                try {
                    // The template is read again because html already holds the normal page with
                    // its placeholders replaced.
                    reader = new BufferedInputStream(am.open("flash.html"));
                    byte[] buffer = new byte[reader.available()];
                    while(reader.read(buffer)!=-1) {
                        ;
                    }
                    html = new String(buffer);
                } catch (FileNotFoundException ex1) {
                } catch (IOException ex2) {
                } finally {
                    try {
                        if (reader!=null) {
                            reader.close();
                        }
                    } catch (IOException ie) {
                    }
                }
                if (html!=null && html.length()>0) {
                    int[] scaleSizes = FlashHelper.computeFitSize(swfWidth, swfHeight);

                    // Dividing the int sizes by 1.5 gives doubles, so a fitted height of 480 is
                    // written as "320.0".
                    html = html.replaceAll("screen_height", String.valueOf(scaleSizes[0]/1.5))
                            .replaceAll("screen_width",  String.valueOf(scaleSizes[1]/1.5))
                            .replaceAll("swf_path",  "flash.swf")
                            .replaceAll("flash_name", "flash.swf");
                }
                // The scaled page sits beside flash_normal.html in the same ROM directory.
                File flashHtml1 = new File(FlashConfig.getRomDirectory(apkId)+ "/flash_scaled.html");
                writer = null;
                try {
                    if (flashHtml1.exists()) {
                        flashHtml1.delete();
                    } else {
                        flashHtml1.createNewFile();
                    }
                    writer = new FileWriter(flashHtml1);
                    writer.write(html);
                    writer.flush();
                } catch (Exception ex) {
                } finally {
                    try {
                        if (writer!=null) {
                            writer.close();
                        }
                    } catch (IOException iw) {
                    }
                }


            }
        } catch (Exception ex) {
            // Any unexpected failure posts the init-failed toast; the per-file failures above only
            // log or are ignored.
            showInitFailedToast();
        }
    }

    /**
     * For each folder, a plain file sitting at the path is deleted and replaced by a directory.
     * mkdir creates one level only, so the data directory must be handled before its flash, roms
     * and suggests children; the ROM directory needs apkId already parsed.
     */
    private void createDirectories() {
        File dataDir = new File(FlashPaths.Paths.dataDir);
        if (dataDir.exists()) {
            if (!dataDir.isDirectory()) {
                dataDir.delete();
                dataDir.mkdir();
            }
        } else {
            dataDir.mkdir();
        }
        File flashDir = new File(FlashPaths.Paths.dataDir + "/flash");
        if (flashDir.exists()) {
            if (!flashDir.isDirectory()) {
                flashDir.delete();
                flashDir.mkdir();
            }
        } else {
            flashDir.mkdir();
        }
        File romsDir = new File(FlashPaths.Paths.dataDir + "/roms");
        if (romsDir.exists()) {
            if (!romsDir.isDirectory()) {
                romsDir.delete();
                romsDir.mkdir();
            }
        } else {
            romsDir.mkdir();
        }
        File suggestDir = new File(FlashPaths.Paths.dataDir + "/suggests");
        if (suggestDir.exists()) {
            if (!suggestDir.isDirectory()) {
                suggestDir.delete();
                suggestDir.mkdir();
            }
        } else {
            suggestDir.mkdir();
        }
        String filesDirstr = "/data/data/" + getPackageName() + "/files";
        File sfilesDir = new File(filesDirstr);
        if (sfilesDir.exists()) {
            if (!sfilesDir.isDirectory()) {
                sfilesDir.delete();
                sfilesDir.mkdir();
                try {
                    openFileOutput(filesDirstr, Context.MODE_WORLD_READABLE|Context.MODE_WORLD_WRITEABLE);
                } catch (Exception ex) {
                }
            }
        } else {
            sfilesDir.mkdir();
        }
        sfilesDir = new File(FlashConfig.getRomDirectory(apkId));
        if (sfilesDir.exists()) {
            if (!sfilesDir.isDirectory()) {
                sfilesDir.delete();
                sfilesDir.mkdir();
            }
        } else {
            sfilesDir.mkdir();
        }
    }


    /**
     * Takes the first attribute of each recognized tag, whatever its name, and mirrors it into
     * GameConfig. DpadOption is written to the default preferences only on the first run, so a
     * later user choice is kept. Any exception, such as a non-numeric GameType, stops parsing and
     * leaves later fields at their defaults.
     */
    private void parseConfigXml() {
        try {
            AssetManager am = getAssets();
            InputStream is = am.open("config.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType!=XmlPullParser.END_DOCUMENT) {
                if (eventType==XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();
                    if (tagName.equals("GameType")) {
                        gameType = Integer.parseInt(parser.getAttributeValue(0));
                        GameConfig.gameType = gameType;
                    } else if (tagName.equals("RomName")) {
                        romName = parser.getAttributeValue(0);
                        GameConfig.romName = romName;
                    } else if (tagName.equals("ControllerType")) {
                        controllerType = Integer.parseInt(parser.getAttributeValue(0));
                        GameConfig.controllerType = controllerType;
                    } else if (tagName.equals("ApkId")) {
                        apkId = parser.getAttributeValue(0);
                        GameConfig.apkId = apkId;
                    } else if (tagName.equals("GameName")) {
                        gameName = parser.getAttributeValue(0);
                        GameConfig.gameName = gameName;
                    } else if (tagName.equals("DpadOption") && runCount==1) {
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        SharedPreferences.Editor optionsEditor = defaultPrefs.edit();
                        GameConfig.dpadOption = parser.getAttributeValue(0);
                        optionsEditor.putString("dpad_options", GameConfig.dpadOption);
                        optionsEditor.commit();
                    }
                }
                eventType = parser.next();
            }
            return;
        } catch (Exception ex) {
        }

    }


    @Override
    public void onDestroy() {
        // Setting launchDone stops a pending applyLaunchState retry from posting again, and
        // destroyed keeps the init task's onFinished away from this window's dialog and views.
        launchDone = true;
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is intercepted, and returning true keeps the default
        // back handling from closing the screen; all other events, including the press, use the
        // default dispatch.
        if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage("Are you sure to quit?");
            alert.setButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                    finish();
                }
            });
            alert.setButton2(getText(R.string.btn_no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }
            });
            alert.show();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Assembles the ROM in the download directory from assets gamerom00, gamerom01 and onward, j
     * being the first digit and i the second, so j=1 and i=3 reads "gamerom13". The first missing
     * piece is the normal end of the sequence: it closes the output and bError stops the outer
     * loop. Config and core steps follow as in the other engines.
     */
    @SuppressWarnings( { "unused", "resource" })
    private void initMameEngine() {
        InputStream is;
        OutputStream os;
        File romFile;
        int read, i, j;
        boolean bError = false;
        try {
            //copy rom from asset directory to sdcard
            GameConfig.createDir(GameConfig.getDownloadDir());
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            String romPath = GameConfig.getDownloadDir()+romName+".zip";
            romFile = new File(romPath);
            // A zero-length ROM means an earlier copy was cut short, so the file is removed and
            // rebuilt.
            if (romFile.exists() && romFile.length() == 0) {
                romFile.delete();
            }
            if (!romFile.exists()) {
                os = new FileOutputStream(romFile);
                for (j=0; j<10 && !bError;j++) {
                    for (i=0; i<10; i++) {
                        try {
                            String assetName = "gamerom"+j+i;
                            is = getResources().getAssets().open(assetName);
                            read = 0;
                            byte[] bytes = new byte[1024*4];
                            while ((read=is.read(bytes))>=0) {
                                os.write(bytes, 0, read);
                            }
                            is.close();
                        }
                        catch (Exception ex) {
                            os.close();
                            bError = true;
                            break;
                        }
                    }
                }

            }
        } catch (Exception ex0) {
            showInitFailedToast();
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            File file = new File(GameConfig.getGameDir(apkId)+"config.xml");
            // Same rule as the other engines: recopy when the file is missing or this
            // versionCode's init flag is not set.
            if (!file.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if (file.exists()) {
                    file.delete();
                }
                is = getAssets().open("config.xml");
                os = new FileOutputStream(file);
                read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }
        } catch (Exception ex) {
        }
        // extract the engine core
        try {

            String libPath = "/data/data/"+getPackageName()+"/files/libMAME4all.so";
            File libFile = new File(libPath);
            // An existing MAME library means core1.zip was already unpacked, so the method returns
            // before rewriting the version preference.
            if (libFile.exists()) {
                return;
            }
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(getAssets().open("core1.zip")));

            read = 0;
            byte[] bytes = new byte[1024*4];

            String fileDir = "/data/data/"+getPackageName()+"/files";

            ZipEntry entry = null;
            // Entries are joined onto the files directory by name; directory entries are only
            // created, not written.
            while ((entry = in.getNextEntry())!=null) {
                if (!entry.isDirectory()) {
                    String entryName = fileDir+File.separator+ entry.getName();

                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryName),1024*4);
                    int count = 0;
                    while ( (count=in.read(bytes,0,(1024*4)))!=(-1)) {
                        out.write(bytes,0,count);
                    }
                    out.flush();
                    out.close();
                } else {
                    File newFile = new File(fileDir+File.separator+ entry.getName());
                    newFile.mkdirs();
                }

            }
            in.close();

        } catch (Exception e) {
            // A failed extraction posts the toast and returns before enginever_mame is written, so
            // the next launch tries again.
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        prefsEditor.putInt("enginever_mame", 1);
        prefsEditor.commit();
    }

    /**
     * Copies a single romName.zip asset into the game directory, then the config, then unpacks
     * core3.zip unless libsnes.so exists. A failed ROM copy deletes the partial file, posts the
     * toast and returns, skipping the config and core steps.
     */
    @SuppressWarnings( { "unused", "resource" })
    private void initSnesEngine() {
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            InputStream is;
            OutputStream os;
            File romFile;
            int read;
            String romPath = GameConfig.getGameDir(apkId)+romName+".zip";
            romFile = new File(romPath);
            if (romFile.exists() && romFile.length()==0) {
                romFile.delete();
            }
            if (!romFile.exists()) {
                is = getAssets().open(romName+".zip");
                os = new FileOutputStream(romFile);
                read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                    romFile.delete();
                    showInitFailedToast();
                    return;
                }
            }
        }catch (IOException ex) {
            showInitFailedToast();
            return;
        }
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            File file = new File(GameConfig.getGameDir(apkId)+"config.xml");
            // Recopied on the first run of each versionCode or when missing; a failed write still
            // sets the init flag.
            if (!file.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if (file.exists()) {
                    file.delete();
                }
                InputStream is = getAssets().open("config.xml");
                OutputStream os = new FileOutputStream(file);
                int read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }

                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }

        } catch (Exception ex) {
        }

        // extract the engine core
        try {
            String libPath = "/data/data/"+getPackageName()+"/files/libsnes.so";
            File libFile = new File(libPath);
            // Extraction is skipped, and enginever_snes left as is, whenever the SNES library
            // already exists.
            if (libFile.exists()) {
                return;
            }
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(getAssets().open("core3.zip")));

            int read = 0;
            byte[] bytes = new byte[1024*4];

            String fileDir = "/data/data/"+getPackageName()+"/files";

            ZipEntry entry = null;
            while ((entry = in.getNextEntry())!=null) {
                if (!entry.isDirectory()) {
                    String entryName = fileDir+File.separator+ entry.getName();

                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryName),1024*4);
                    int count = 0;
                    while ( (count=in.read(bytes,0,(1024*4)))!=(-1)) {
                        out.write(bytes,0,count);
                    }
                    out.flush();
                    out.close();
                } else {
                    File newFile = new File(fileDir+File.separator+ entry.getName());
                    newFile.mkdirs();
                }

            }
            in.close();

        } catch (Exception e) {
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        // Written only after this run unpacked core3.zip.
        prefsEditor.putInt("enginever_snes", 1);
        prefsEditor.commit();
    }

    /**
     * Same flow as initSnesEngine, but the core archive is core5.zip, the check file is
     * libgens.so, and the stored version is enginever_md = 10.
     */
    @SuppressWarnings( { "unused", "resource" })
    private void initGensEngine() {
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            InputStream is;
            OutputStream os;
            File romFile;
            int read;
            String romPath = GameConfig.getGameDir(apkId)+romName+".zip";
            romFile = new File(romPath);
            if (romFile.exists() && romFile.length()==0) {
                romFile.delete();
            }
            if (!romFile.exists()) {
                is = getAssets().open(romName+".zip");
                os = new FileOutputStream(romFile);
                read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                    romFile.delete();
                    showInitFailedToast();
                    return;
                }
            }
        }catch (IOException ex) {
            showInitFailedToast();
            return;
        }
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            File file = new File(GameConfig.getGameDir(apkId)+"config.xml");
            if (!file.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if (file.exists()) {
                    file.delete();
                }
                InputStream is = getAssets().open("config.xml");
                OutputStream os = new FileOutputStream(file);
                int read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }

                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }

        } catch (Exception ex) {
        }

        // extract the engine core
        try {
            String libPath = "/data/data/"+getPackageName()+"/files/libgens.so";
            File libFile = new File(libPath);
            // An existing library skips extraction and leaves enginever_md unchanged.
            if (libFile.exists()) {
                return;
            }
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(getAssets().open("core5.zip")));

            int read = 0;
            byte[] bytes = new byte[1024*4];

            String fileDir = "/data/data/"+getPackageName()+"/files";

            ZipEntry entry = null;
            while ((entry = in.getNextEntry())!=null) {
                if (!entry.isDirectory()) {
                    String entryName = fileDir+File.separator+ entry.getName();

                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryName),1024*4);
                    int count = 0;
                    while ( (count=in.read(bytes,0,(1024*4)))!=(-1)) {
                        out.write(bytes,0,count);
                    }
                    out.flush();
                    out.close();
                } else {
                    File newFile = new File(fileDir+File.separator+ entry.getName());
                    newFile.mkdirs();
                }

            }
            in.close();

        } catch (Exception e) {
            showInitFailedToast();
            e.printStackTrace();
            return;
        }
        // Written only after core5.zip has been unpacked in this run.
        prefsEditor.putInt("enginever_md", 10);
        prefsEditor.commit();
    }

    /**
     * Builds the GBA ROM from the numbered gamerom pieces in the same order as initMameEngine, but
     * into the game directory with a .gba name. Failures here return silently with no toast, and
     * the library check also demands a non-zero size.
     */
    @SuppressWarnings( { "unused", "resource" })
    private void initGbaEngine() {
        try {
            GameConfig.createDir(GameConfig.getGameDir(apkId));
            InputStream is;
            OutputStream os;
            File romFile;
            int read;
            String romPath = GameConfig.getGameDir(apkId)+romName+".gba";
            romFile = new File(romPath);
            if (romFile.exists() && romFile.length()==0) {
                romFile.delete();
            }

            if (!romFile.exists()) {
                os = new FileOutputStream(romFile);
                int j, i;
                boolean error = false;
                // Ends at the first missing piece: error stops the outer loop after the inner
                // break.
                for (j=0; j<10 && !error;j++) {
                    for (i=0; i<10; i++) {
                        try {
                            String assetName = "gamerom"+j+i;
                            is = getResources().getAssets().open(assetName);
                            read = 0;
                            byte[] bytes = new byte[1024*4];
                            while ((read=is.read(bytes))>=0) {
                                os.write(bytes, 0, read);
                            }
                            is.close();
                        }
                        catch (Exception ex) {
                            error = true;
                            os.close();
                            break;
                        }
                    }
                }
            }
        }catch (IOException ex) {
            return;
        }
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            File file = new File(GameConfig.getGameDir(apkId)+"config.xml");
            if (!file.exists() || !prefs.getBoolean("init_"+versionCode, false)) {
                if (file.exists()) {
                    file.delete();
                }

                InputStream is = getAssets().open("config.xml");
                OutputStream os = new FileOutputStream(file);
                int read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }

                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                }
                prefsEditor.putBoolean("init_"+versionCode, true);
                prefsEditor.commit();
            }

        } catch (Exception ex) {
        }

        // extract the engine core
        try {
            String libPath = "/data/data/"+getPackageName()+"/files/libgba.so";
            File libFile = new File(libPath);
            // Unlike the other engines, an empty libgba.so counts as missing and triggers
            // extraction again.
            if (libFile.exists() && libFile.length()>0) {
                return;
            }
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(getAssets().open("core6.zip")));

            int read = 0;
            byte[] bytes = new byte[1024*4];

            String fileDir = "/data/data/"+getPackageName()+"/files";

            ZipEntry entry = null;
            while ((entry = in.getNextEntry())!=null) {
                if (!entry.isDirectory()) {
                    String entryName = fileDir+File.separator+ entry.getName();

                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryName),1024*4);
                    int count = 0;
                    while ( (count=in.read(bytes,0,(1024*4)))!=(-1)) {
                        out.write(bytes,0,count);
                    }
                    out.flush();
                    out.close();
                } else {
                    File newFile = new File(fileDir+File.separator+ entry.getName());
                    newFile.mkdirs();
                }
            }
            in.close();
        } catch (Exception ex) {
            return;
        }
        // Written only after core6.zip has been unpacked in this run.
        prefsEditor.putInt("enginever_gba", 1);
        prefsEditor.commit();
    }

    /**
     * Copies quick.sv into the app files directory once and enables auto-loading;
     * autoLoadQuickSave is set only when the file already existed or the copy succeeded. A failed
     * copy deletes the partial file and returns, which also skips the second-player file.
     */
    private void copyQuickSaveFiles() {
        String quickPath = "/data/data/"+getPackageName()+"/files/quick.sv";
        File quickFile = new File(quickPath);
        try{
            if (!quickFile.exists()) {
                InputStream is = getAssets().open("quick.sv");
                OutputStream os = new FileOutputStream(quickFile);
                int read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                    quickFile.delete();
                    return;
                }
            }
            GameConfig.autoLoadQuickSave = true;
        } catch (Exception ex) {
        }

        // Type 3 games also get a second-player quick-save file, copied once in the same way.
        if (gameType ==3) {
            //copy second player quick save file
            String quickPath2 = "/data/data/"+getPackageName()+"/files/quick_second.sv";
            File quickFile2 = new File(quickPath2);
            try{
                if (!quickFile2.exists()) {
                    InputStream is = getAssets().open("quick_second.sv");
                    OutputStream os = new FileOutputStream(quickFile2);
                    int read = 0;
                    byte[] bytes = new byte[1024*4];
                    try {
                        while ((read=is.read(bytes))>=0) {
                            os.write(bytes, 0, read);
                        }
                        os.close();
                        is.close();
                    }
                    catch (Exception ex) {
                        os.close();
                        quickFile2.delete();
                        return;
                    }
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Copies the app's installed libzzcs.so, the library loaded in the static block, to
     * libzzcsengine.so in the files directory once; a failed copy deletes the partial file so the
     * next call retries.
     */
    private void copyEngineLib() {
        String libPath = "/data/data/"+getPackageName()+"/files/libzzcsengine.so";
        File libFile = new File(libPath);
        try{
            if (!libFile.exists()) {
                String libPathSrc = "/data/data/"+getPackageName()+"/lib/libzzcs.so";
                InputStream is = new FileInputStream(new File(libPathSrc));
                OutputStream os = new FileOutputStream(libFile);
                int read = 0;
                byte[] bytes = new byte[1024*4];
                try {
                    while ((read=is.read(bytes))>=0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                }
                catch (Exception ex) {
                    os.close();
                    libFile.delete();
                    return;
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Runs only while the stored engineJarVersionCode is 3 or lower. An existing jar is kept when
     * the stored "enginejarmd5" string equals the constant, and that early return leaves the
     * version code unchanged; otherwise the jar is deleted and copied again from the assets. No
     * hash of the file is computed here: the constant is stored after the copy.
     */
    private void copyEngineJar() {
        int engineJarVersionCode = prefs.getInt("engineJarVersionCode", 0);
        new Md5Handler();
        if (engineJarVersionCode<=3) {
            String jarPath = "/data/data/"+getPackageName()+"/files/engine.jar";
            File jarFile = new File(jarPath);
            if (jarFile.exists()) {
                String prevJarMd5 = prefs.getString("enginejarmd5", "");
                if (prevJarMd5.equalsIgnoreCase("9b43a0ef146aa5ba1bc02e6f92eb104f")) {
                    return;
                } else {
                    jarFile.delete();
                }
            }
            try{
                if (!jarFile.exists()) {

                    InputStream is = getAssets().open("engine.jar");
                    OutputStream os = new FileOutputStream(jarFile);
                    int read = 0;
                    byte[] bytes = new byte[1024*4];
                    try {
                        while ((read=is.read(bytes))>=0) {
                            os.write(bytes, 0, read);
                        }
                        os.close();
                        is.close();
                    }
                    catch (Exception ex) {
                        os.close();
                        // A failed copy returns before the md5 string and version code are
                        // written, so the next call repeats the whole check.
                        return;
                    }
                }

                prefsEditor.putString("enginejarmd5", "9b43a0ef146aa5ba1bc02e6f92eb104f");
                prefsEditor.commit();
            } catch (Exception ex) {
            }

            // Version 4 is above the gate, so from now on this method returns without touching the
            // jar.
            prefsEditor.putInt("engineJarVersionCode", 4);
            prefsEditor.commit();
        }
    }
}
