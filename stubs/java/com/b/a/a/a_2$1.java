package com.b.a.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Stand-in (update-checker library, see a_2): gets the update file that i.a_2 fetched and, when
 * its "versionCode" is above the installed one, offers the download at its "url" in a dialog.
 */
public class a_2$1 {
    private final a_2 checker;

    public a_2$1(a_2 checker) {
        this.checker = checker;
    }

    void onResult(JSONObject update) throws Exception {
        int installed = checker.a.getPackageManager().getPackageInfo(checker.a.getPackageName(), 0).versionCode;
        if (update.getInt("versionCode") <= installed) {
            return;
        }
        final String url = update.getString("url");
        new AlertDialog.Builder(checker.a)
                .setMessage("A new version is available. Download it now?")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checker.a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
