/*
 * Broadcast receiver that records screen on and off events. Each event stores the state under
 * "screenStatus" in the "battery" preferences and appends a row through EventSQLiteAdapter.
 * registerService and unregisterService register it at runtime for SCREEN_ON and SCREEN_OFF, and
 * the mIsRunning flag makes repeated calls do nothing.
 */
package personal.jhjeong.app.batterylite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

public class ScreenStatus extends BroadcastReceiver {
	static final String TAG = "ScreenStatus";

	final int MSG_SCREEN = 3;
    boolean mOn;
    
	/**
	 * One flag per instance, so each checker registers its own receiver. Unregistering must use
	 * the instance that was registered.
	 */
	boolean mIsRunning = false;
	
	ScreenStatus() {
	}
	
	@Override
	public void onReceive(Context ctx, Intent i) {
		EventSQLiteAdapter adapter = new EventSQLiteAdapter(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences("battery", Context.MODE_PRIVATE);
		// Any action other than SCREEN_ON is recorded as off.
		boolean isScreenOn = i.getAction().equals(Intent.ACTION_SCREEN_ON);
		// commit writes the preference synchronously before the database row is added.
		prefs.edit().putBoolean("screenStatus", isScreenOn).commit();
    
        adapter.open();
        adapter.addScreen(isScreenOn ? 1 : 0);
        adapter.close();
	}
	
	void registerService(Context ctx) {
    	if(isRunning())
    		return;

    	Log.i(TAG, "registerService() by Service");
    	mIsRunning = true;
    	
    	PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		// mOn records the screen state at registration time only; onReceive never updates it.
		mOn = pm.isScreenOn();
		
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	ctx.registerReceiver(this, filter);
	}
	
	void unregisterService(Context ctx) {
    	if(!isRunning())
    		return;

    	Log.i(TAG, "unregisterService() by Service");
    	mIsRunning = false;
    	
		try {
			// An IllegalArgumentException, thrown when this receiver is not registered with ctx,
			// is ignored; the flag is already cleared.
			ctx.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {}
	}

	boolean isRunning() {
		return mIsRunning;
	}
}
