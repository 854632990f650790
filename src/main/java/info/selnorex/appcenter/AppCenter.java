/*
 * Shows the names from AppDatabase.getAllApps as a list. onCreate first records in appcenter_prefs
 * that the center has been opened, builds an AppDatabase and initialises the game engine, and only
 * then reads the list. A click stores the app's fields in GameConfig and starts InsAdvActivity
 * with its package type, rom name and id.
 */
package info.selnorex.appcenter;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.selnorex.GameConfig;
import info.selnorex.ads.InsAdvActivity;
import info.selnorex.engineinterface.GameEngineUtil;

import java.util.Vector;

/**
 * The app center: lists the catalog's games that the engine supports, and starts the one clicked
 * as the entry screen's Play does. Opening it once sends later starts of the entries here.
 */
public class AppCenter extends ListActivity {

    private Vector<AppInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("appcenter_prefs", MODE_PRIVATE).edit().putBoolean("HappyBayLaunchedAlready", true).commit();
        // The instance is not kept; the list is read through the static getAllApps after it is
        // built.
        new AppDatabase(this);
        GameEngineUtil.initGameEngine(this);
        apps = AppDatabase.getAllApps();
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).name;
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo app = apps.get(position);
        // launchState is reset to 0 for every launch from this list.
        GameConfig.launchState = 0;
        GameConfig.gameName = app.name;
        GameConfig.gameType = app.packageType;
        GameConfig.romName = app.romName;
        GameConfig.launchApkId = app.apkId;
        GameEngineUtil.initEngineRes(this);
        Intent intent = new Intent(this, InsAdvActivity.class);
        intent.putExtra("pkgtype", app.packageType);
        intent.putExtra("romname", app.romName);
        intent.putExtra("apkid", app.apkId);
        // This activity is not finished, so it stays behind the game and Back returns to the list.
        startActivity(intent);
    }
}
