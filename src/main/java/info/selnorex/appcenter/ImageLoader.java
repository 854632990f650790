package info.selnorex.appcenter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads images that are kept in a local file and fetched from the web when the file is not there.
 */
public final class ImageLoader {

    /** Told on the main thread when an image has been fetched. */
    public interface ImageLoadCallback {
        void onImageLoaded(Drawable drawable, String tag);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> loading = new HashSet<String>();

    /**
     * Returns the drawable of {@code localPath} when the file is there. Else returns null and
     * fetches {@code remoteUrl} to {@code localPath} in the background, then hands the drawable
     * and {@code tag} to {@code callback} on the main thread; a failed fetch tells it nothing.
     */
    public static Drawable load(final String localPath, final String remoteUrl, final String tag,
            final ImageLoadCallback callback) {
        final File file = new File(localPath);
        if (file.exists()) {
            return Drawable.createFromPath(localPath);
        }
        synchronized (loading) {
            if (!loading.add(localPath)) {
                return null;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                File part = new File(localPath + ".part");
                try {
                    file.getParentFile().mkdirs();
                    URLConnection conn = new URL(remoteUrl).openConnection();
                    conn.setConnectTimeout(15000);
                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(part);
                    byte[] bytes = new byte[4096];
                    int read;
                    while ((read = is.read(bytes)) >= 0) {
                        os.write(bytes, 0, read);
                    }
                    os.close();
                    is.close();
                    final Drawable drawable = Drawable.createFromPath(part.getPath());
                    if (drawable != null && part.renameTo(file)) {
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onImageLoaded(drawable, tag);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    part.delete();
                    synchronized (loading) {
                        loading.remove(localPath);
                    }
                }
            }
        }).start();
        return null;
    }
}
