/*
 * On any broadcast it receives, without checking the action, purges stored event data, starts the
 * checker worker, then registers the alarm.
 */
package personal.jhjeong.app.batterylite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletion extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // purge stored event data
		EventFileAdapter adapter = new EventFileAdapter(context);
		adapter.purge(context.getPackageManager());
		
		// start checkpoint worker
		BatteryChecker.startWorker(context);
		
		// set alarm
		BatteryAlarm.registerAlarm(context);
    }
}
