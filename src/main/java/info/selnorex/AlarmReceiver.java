/*
 * Starts GameService when a broadcast with the action info.selnorex.runbackupservice arrives, and
 * ignores any other action.
 */
package info.selnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarm that GameServiceReceiver sets: starts GameService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("info.selnorex.runbackupservice".equals(intent.getAction())) {
            context.startService(new Intent(context, GameService.class));
        }
    }
}
