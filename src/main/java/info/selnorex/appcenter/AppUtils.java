package info.selnorex.appcenter;

import android.content.Context;

import java.net.URLConnection;

/**
 * The context the app's helpers read, the start hook of each screen, and the header that names
 * the app on its web requests.
 */
public class AppUtils {

    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Hook called as each screen starts, after setContext. Nothing in the app reads what it
     * would record, so it does nothing.
     */
    public static void zzcsOnAppStart(Context c) {
    }

    /** Names the app and its version in the User-Agent header. */
    public static void setHttpHeader(Context c, URLConnection conn) {
        int versionCode = 0;
        try {
            versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        conn.setRequestProperty("User-Agent", c.getPackageName() + "/" + versionCode);
    }
}
