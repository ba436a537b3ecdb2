/*
 * Caches the readings from a battery-changed broadcast in this receiver's fields and then signals
 * the parent handler. Power connect and disconnect broadcasts only show a toast. The one-argument
 * onReceive reads the current sticky battery intent and passes it through the same path.
 * doAnimation uses the cached plug state and level to step a charging image index kept in
 * preferences.
 */
package personal.jhjeong.app.batterylite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public class BatteryStateReceiver extends BroadcastReceiver {
    static final String TAG = "BatteryStateReceiver";
    
    final int MSG_BATTERY = 1;

    Handler mParentHandler;

    int mLevel;
    int mScale;
    int mScaledLevel;
    int mHealth;
    int mStatus;
    int mVoltage;
    int mTemperature;
    int mPlugged;
    int mPrevPlugged;
    String mTechnology;
    boolean mPresent;
    
    BatteryStateReceiver (Context cxt, Handler parent) {
        mParentHandler = parent;
        mScale = 100;
        mScaledLevel = 0;
        // Both plug fields start at -1000, which differs from the -1 that a missing extra yields.
        // The first battery broadcast therefore always shows a plug change.
        mPlugged = -1000;
        mPrevPlugged = -1000;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String intentAction = intent.getAction();

        // BATTERY_CHANGED
        if (intentAction.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
            // The old plug state is saved before it is overwritten, so a handler reading the
            // fields can compare the two and see a plug or unplug.
            mPrevPlugged = mPlugged;
            mLevel        = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            mScale        = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            mHealth       = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            mTemperature  = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            mVoltage      = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            mPlugged      = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            mStatus       = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            mPresent      = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
            mTechnology   = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            
            // The raw level is turned into a percentage of the scale, for example level 45 on
            // scale 50 gives 45*100/50 = 90.
            mScaledLevel = mLevel * 100 / mScale;
            
            if (mParentHandler != null) {
                // The message carries only the MSG_BATTERY code. The readings stay in this
                // object's fields.
                mParentHandler.sendMessage(mParentHandler.obtainMessage(MSG_BATTERY));
            }
        }
        else if (intentAction.compareTo(Intent.ACTION_POWER_CONNECTED) == 0) {
            BatteryService.showToast(context, intentAction);
        }
        else if (intentAction.compareTo(Intent.ACTION_POWER_DISCONNECTED) == 0) {
            BatteryService.showToast(context, intentAction);
        }

    }
    void onReceive(Context context) {
        // Registering a null receiver returns the current sticky battery intent without
        // registering anything.
        Intent intent = context.registerReceiver(
                null, 
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        onReceive (context, intent);
    }
    
    void doAnimation(Context cxt, BatteryStatus.BatteryEstimator be) {
        BatteryPreferences.BatteryPreferencesHelper bph = 
            new BatteryPreferences.BatteryPreferencesHelper(cxt);
        // Animation runs only on a power source (plugged > 0) below 100 percent. The -1000 start
        // value and the -1 missing value both fail this test.
        if (mPlugged > 0 && mScaledLevel < 100) {
            if (bph.doAnimation() == true) {
                int chargingId = bph.getBatteryChargingId();
                int images[] = {
                        R.drawable.battery0,
                        R.drawable.battery1,
                        R.drawable.battery2,
                        R.drawable.battery75_85,
                        R.drawable.battery95_100,
                };
                BatteryService.updateWidgets(cxt, be, images[chargingId]);
                // The index wraps through 0 to 4 to match the five images, for example 4 becomes
                // 0. A stored index outside 0 to 4 would overrun the array.
                chargingId = (chargingId + 1) % 5;
                bph.putBatteryChargingId(chargingId);
            }
        }
    }
}
