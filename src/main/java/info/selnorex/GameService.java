/*
 * A started-only service: onBind returns null, so clients cannot bind to it and it runs only
 * through startService.
 */
package info.selnorex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service, started by the entry screens and by AlarmReceiver.
 */
public class GameService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
