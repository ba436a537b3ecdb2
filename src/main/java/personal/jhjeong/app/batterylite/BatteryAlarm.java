/*
 * Receives an inexact repeating alarm, about every fifteen minutes of elapsed time. Each delivery
 * refreshes battery status and then resubmits the BatteryChecker worker, labelled "alarm".
 * registerAlarm points that alarm at this receiver, with the first delivery one interval after
 * registration.
 */
package personal.jhjeong.app.batterylite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BatteryAlarm extends BroadcastReceiver {
	static int ID = 111333;
	static String TAG = "BatteryAlarm";
	static final int WORKER_LIFE_TIME = 5000;
	static final int SHORT = 2 * 1000;
	static final int LONG = 10 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		new BatteryStatus().onReceive(context);
		BatteryChecker.startWorker(context, "alarm");
	}

	static void registerAlarm(Context context) {
		Intent onTime = new Intent(context, BatteryAlarm.class);
		// Each call builds the same PendingIntent from the fixed request code and
		// FLAG_UPDATE_CURRENT, so registering again replaces the earlier alarm instead of adding a
		// second one.
		PendingIntent piWake = PendingIntent.getBroadcast(context, ID, onTime, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.i(TAG, "battery alarm registering");
		// every 15 minutes, without waking the device
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, piWake);
	}
}
