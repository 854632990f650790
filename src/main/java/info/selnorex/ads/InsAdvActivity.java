/*
 * Starts the fullscreen ad manager, then forwards its launch extras to GameActivity. It finishes
 * itself, so Back from the game does not return here.
 */
package info.selnorex.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ads.core.FullscreenAdManager;

/**
 * The step between Play and the game: starts the fullscreen ad cycle, then GameActivity with the
 * game the caller named, and finishes.
 */
public class InsAdvActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullscreenAdManager.getInstance(this).start(this);
        Intent from = getIntent();
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("romname", from.getStringExtra("romname"));
        intent.putExtra("apkid", from.getStringExtra("apkid"));
        // The caller's pkgtype extra is passed on under the name gametype, and defaults to 0 when
        // absent.
        intent.putExtra("gametype", from.getIntExtra("pkgtype", 0));
        startActivity(intent);
        finish();
    }
}
