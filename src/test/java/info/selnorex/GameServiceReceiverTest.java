/*
 * Sends system broadcasts to the application and follows what the app's receiver does. A boot
 * broadcast schedules an alarm, and sending that alarm's PendingIntent starts GameService. A
 * connectivity change schedules an alarm only when there is an active network. Each test gets its
 * own instance, so the two fields are read fresh.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The road from a boot or network broadcast through the alarm to GameService. */
@RunWith(RobolectricTestRunner.class)
public class GameServiceReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Test
	public void bootBroadcastLeadsToGameServiceRunning() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not fire alarms on its own, so the test sends the scheduled
		// PendingIntent itself and idles again so the service start is recorded.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void networkChangeSetsTheAlarmOnlyWhenTheNetworkIsUp() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the broadcast schedules nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// Network info with no detailed state, type wifi, subtype 0, available and connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// ELAPSED_REALTIME means the alarm is timed from boot and does not wake the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME, shadowOf(alarms).getNextScheduledAlarm().type);
	}
}
