/*
 * On boot, or on a connectivity change while a network is available, schedules a one-shot alarm at
 * the current elapsed time, so AlarmReceiver gets a broadcast with the run-backup action almost at
 * once. Both branches build an identical PendingIntent, so the system returns the same one and a
 * new alarm replaces any pending one instead of stacking.
 */
package info.selnorex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class GameServiceReceiver extends BroadcastReceiver {

	//判断网络是否可用
	private static boolean isNetworkAvailable(Context context) {  
        // Any exception from the lookup, such as a missing network-state permission, is treated as
        // no network.
        ConnectivityManager connectivity = (ConnectivityManager)  
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
  
        try {  
            NetworkInfo info = connectivity.getActiveNetworkInfo();  
            if (info != null && info.isAvailable()) {  
                return true;  
            }  
        } catch (Exception e) {  
            return false;  
        }  
        return false;  
    }  
	public void onReceive(Context context, Intent intent) {  
		String action = intent.getAction();  
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)){  
			String ACTION_AUTORUN = "info.selnorex.runbackupservice";
			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			alarmIntent.setAction(ACTION_AUTORUN);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			long firstTime = SystemClock.elapsedRealtime();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME does not wake the device, so if it is asleep the broadcast waits
			// until it wakes.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
		}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){  
			if(isNetworkAvailable(context)) { 
				String ACTION_AUTORUN = "info.selnorex.runbackupservice";
				Intent alarmIntent = new Intent(context, AlarmReceiver.class);
				alarmIntent.setAction(ACTION_AUTORUN);
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
				long firstTime = SystemClock.elapsedRealtime();
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
			}  
		}  else if (action.equals(Intent.ACTION_VIEW)) {

		}
	}
}
