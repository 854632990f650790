package com.b.a.a;

import android.content.Context;
import android.os.AsyncTask;

import com.b.a.a.a.d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in (update-checker library, see a_2): holds the background check.
 */
public class i {

    /**
     * Fetches the update file at url and hands it to the listener; nothing on failure. The
     * boolean and the fourth value are taken as the app passes them and not used here.
     */
    public static class a_2 extends AsyncTask<Void, Void, JSONObject> {
        private final d format;
        private final String url;
        private final a_2$1 listener;

        public a_2(Context context, boolean flag, d format, String unused, String url, a_2$1 listener) {
            this.format = format;
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                return format == d.JSON ? new JSONObject(out.toString("UTF-8")) : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject update) {
            try {
                if (update != null) {
                    listener.onResult(update);
                }
            } catch (Exception e) {
            }
        }
    }
}
