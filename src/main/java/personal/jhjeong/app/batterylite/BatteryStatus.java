/*
 * Handles each battery-changed broadcast in processMsg. It reads the extras, pushes them into a
 * BatteryEstimator, and lets an EfficiencyTracker learn the unplugged drain rate. It logs battery,
 * screen, Wi-Fi and CPU samples, updates app rankings, and refreshes widgets, toasts and the
 * notification when the reading moved. The estimator and tracker are rebuilt from the "battery"
 * preferences on every call, so all state between broadcasts lives in those preferences. mPlugged
 * is static, and push reads it directly, so it must be set before push is called. processMsg may
 * also open an activity when power is plugged in and a due time has passed, and at 100 percent it
 * prunes the logs.
 */
package personal.jhjeong.app.batterylite;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class BatteryStatus extends BroadcastReceiver {
    int mLevel;
    int mScale = 100;
    int mScaledLevel = 0;
    String mTechnology;
    int mTemperature;
    int mVoltage;
    int mStatus;
    int mPrevPlugged;
    /**
     * Static and shared: BatteryEstimator.push reads BatteryStatus.mPlugged rather than the
     * instance passed to it.
     */
    static int mPlugged = -1;

    static final String TAG = "__BatteryStatus";
    
    BatteryStatus () {}
    void registerService(Context context) {
        // Unregisters first so that calling this twice does not leave two registrations. Failures
        // in either step are only logged.
        unregisterService(context);
        try {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Log.i (TAG, "Battery service registered");
        }
        catch (Exception e) {
            Log.i (TAG, "Battery service registering failed");
            Log.i(TAG, e.toString());
        }
    }
    void unregisterService(Context context) {
        try {
            context.unregisterReceiver(this);
            Log.i (TAG, "Battery service unregistered");
        }
        catch (Exception e) {
            Log.i (TAG, "Battery service unregistering failed");
            Log.i(TAG, e.toString());
        }
    }
    /**
     * Reads the current sticky battery intent and processes it as if it were a broadcast.
     */
    void onReceive(Context context) {
        Intent intent = context.registerReceiver(
            null, 
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        processMsg (context, intent);
    }
    @Override
    public void onReceive (Context context, Intent intent) {
        processMsg (context, intent);
    }
    public void processMsg (Context context, Intent intent) {
        BatteryPreferences.BatteryPreferencesHelper bph = 
            new BatteryPreferences.BatteryPreferencesHelper(context);
        // This is the same "battery" preferences file that BatteryEstimator.getInstance reads, and
        // EfficiencyTracker reads and writes it too.
        SharedPreferences prefs = 
            context.getSharedPreferences("battery", Context.MODE_PRIVATE);

        EventSQLiteAdapter adapter;
        TodayUsage todayUsage;
        CPUInfo cpuInfo;
        adapter    = new EventSQLiteAdapter(context);
        todayUsage = new TodayUsage (context);
        cpuInfo    = new CPUInfo();

        WifiManager wifiManager = 
            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        PowerManager powerManager = 
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        boolean isScreenOn = powerManager.isScreenOn();
        
        BatteryEstimator bat = BatteryEstimator.getInstance(context);
        EfficiencyTracker et = new EfficiencyTracker(prefs);

        // These previous values come from the estimator's stored state, read before push
        // overwrites it. Plug changes are therefore detected even across process restarts.
        int prevScaledLevel = bat.mScaledLevel;
        int prevTemperature = bat.mTemperature;
        mPrevPlugged = bat.mPlugged;

        mLevel       = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        mScale       = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        mPlugged     = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        mVoltage     = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        mTechnology  = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        mStatus      = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        // For example, level 45 on scale 50 gives 90 percent.
        mScaledLevel = mLevel * 100 / mScale;
        // push must follow the field updates above, since it reads mScaledLevel, mTemperature,
        // mPrevPlugged and the static mPlugged.
        bat.push(this);
        // Plugged: update() folds the drain measured since unplugging into seconds_per_percent and
        // clears the start point. The start point is set only on unplugging, in the plug-change
        // block below, so later unplugged broadcasts keep it.
        if (mPlugged > 0) {
            et.update(mScaledLevel);
        }
        
        cpuInfo.update();
        
        adapter.open();
        adapter.addBattery(mPlugged, mScaledLevel);
        adapter.addScreen(isScreenOn == true ? 1 : 0);
        // Wi-Fi state is 0 when disabled, 1 when enabled with no IP address, and 2 when an IP
        // address is assigned.
        int wifiState =  !wifiManager.isWifiEnabled() ? 0 : (
                wifiInfo != null && wifiInfo.getIpAddress() != 0 ? 2 : 1);
        adapter.addWifi(wifiState);
        // Only the first entry of each CPU percentage array is logged. The other three columns are
        // written as 0.
        adapter.addCPU(cpuInfo.mScaledSystemPercent[0] + cpuInfo.mScaledUserPercent[0], 0, 0, 0);

        adapter.close();
        
        todayUsage.updateRankingOfRunningApps(bat);

        // Recent apps are ranked only while the screen is on.
        if (isScreenOn == true)        
            todayUsage.updateRankingOfRecentApps(bat);
        // The display is refreshed only when the level changed, the plug state changed, or the
        // temperature moved by more than 30. Temperature is in tenths of a degree Celsius, so 30
        // is 3.0 degrees.
        if (prevScaledLevel != mScaledLevel ||
                Math.abs(prevTemperature - mTemperature) > 30 ||
                mPrevPlugged != mPlugged) {
            int resId = BatteryService.getImage(mScaledLevel);
            bph.putPreviousPowerSource(mPrevPlugged);
            {
                // On a plug change, plugging in folds in the drain measured since unplugging.
                // Unplugging records the current level and time as the new start point.
                if (mPrevPlugged != mPlugged) {
                    if (mPlugged > 0) {
                        et.update(mScaledLevel);
                    }
                    else {
                        et.tracking(mScaledLevel);
                    }
                }
            }
            BatteryService.updateWidgets(context, bat, resId);
            if (bph.getBroadcastLevel() == true) {
                // A toast is shown when unplugged and the level steps from a value ending in 1 to
                // a multiple of ten, for example 71 to 70 but not 72 to 70. It is also shown the
                // first time the status reports full while the previous level was not 100.
                if ((mPlugged == 0 && (mScaledLevel%10)==0 && (prevScaledLevel%10==1)) ||
                        (mStatus == BatteryManager.BATTERY_STATUS_FULL && prevScaledLevel != 100)) {
                    BatteryService.showToast(context, bat);
                }
            }

            if (bph.doNotify() == true) {
                new BatteryNotification(context).notify(
                        bat, 
                        bph.getNotifyNumber(), 
                        bph.getStatusTheme());
            }
        }
        else {
            // With no refresh, this object's temperature reverts to the value read from the stored
            // estimator state.
            mTemperature = prevTemperature;
        }

        // The popup applies only to a change from exactly 0 (unplugged) to a power source, and
        // only when isExpired allows it.
        if ((mPrevPlugged == 0) && (mPlugged > 0) 
                && isExpired(context, bph.mPrefs) == true) {
            if (bph.doNotify() || BatteryWidget.isWidgetInstalled(context) || BatteryWidget2.isWidgetInstalled(context)) {
                Intent intentActivity = new Intent(context, 
                        bph.getTransparentWindow() == true ? BatteryActivity.class : BatteryActivityS.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
            }
            // The due time is pushed one hour ahead even when no activity was started, because
            // neither the notification nor a widget was present.
            extendDue(context);
        }
        // At 100 percent the logged samples older than the kept history (50 hours) are pruned
        // and today's usage scores are cleared.
        if (mScaledLevel == 100) {
            adapter.open();
            adapter.deleteBattery();
            adapter.deleteCPU();
            adapter.deleteScreen();
            adapter.deleteWifi();
            adapter.close();
            todayUsage.clear();
        }
    }

    // The popup is due when the due time has passed, auto popup is enabled and the home screen is in front
    static boolean isExpired(Context context, SharedPreferences prefs) {
        long now = new Date().getTime();
        // A missing due time reads as 0, so the popup is due at once. Auto popup defaults to on.
        long dueTime = prefs.getLong("dueTime", 0);
        boolean autoPopup = prefs.getBoolean("autoPopup", true);
        boolean homeIdle = isHomeIdle(context);
        return now > dueTime && autoPopup && homeIdle;
    }
    /**
     * Sets the due time one hour from now in the default shared preferences.
     */
    static void extendDue(Context context) {
        long now = new Date().getTime();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("dueTime", now + 60*60*1000L)
            .commit();
    }
    /**
     * Same as extendDue, but 24 hours ahead.
     */
    static void _extendLongDue(Context context) {
        long now = new Date().getTime();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("dueTime", now + 24*60*60*1000L)
            .commit();
    }
    /**
     * Pushes the due time 314,496,000,000 ms ahead, which is 3,640 days.
     */
    static void extendLongestDue(Context context) {
        long now = new Date().getTime();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("dueTime", now + 314496000000L)
            .commit();
    }
    static Boolean isHomeIdle(Context context) {
        // Compares package names only. If no home activity resolves and the task list is empty,
        // both sides are "" and the result is true.
        return getDefaultHome(context).equals(getTopMostActivity(context));
    }
    static String getTopMostActivity(Context context) {
        try {
            ActivityManager activityManager = 
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The first running task is the one in front, and its top activity's package is
            // returned. An empty list yields "".
            return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        catch (IndexOutOfBoundsException e) {
            return "";
        }
    }
    static String getDefaultHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo.activityInfo == null) {
            return "";
        }
        return resolveInfo.activityInfo.packageName;
    }
    
    /**
     * Persists where an unplugged period started, as a level plus SystemClock.elapsedRealtime.
     * From that it refines "seconds_per_percent", which BatteryEstimator reads as its drain rate
     * after a plug change.
     */
    class EfficiencyTracker {
        int mUnpluggedLevel;
        long mUnpluggedTime;
        final SharedPreferences mPrefs;

        EfficiencyTracker(SharedPreferences prefs) {
            mPrefs = prefs;
            
            mUnpluggedLevel = prefs.getInt("unpluggedPercent", 0);
            mUnpluggedTime = prefs.getLong("unpluggedTime", 0);
        }
        void tracking(int level) {
            mUnpluggedLevel = level;
            // elapsedRealtime counts from boot. After a reboot the stored start lies in the
            // future, secs in update goes negative, and no rate is learned.
            mUnpluggedTime = SystemClock.elapsedRealtime();
            mPrefs.edit()
                .putLong("unpluggedTime", mUnpluggedTime)
                .putInt("unpluggedPercent", mUnpluggedLevel)
                .commit();

        }
        void update(int level) {
            int ratio;
            int secs = (int)((SystemClock.elapsedRealtime() - mUnpluggedTime)/1000);
            
            // A sample counts only if the unplugged period lasted more than 3 hours and less than
            // 5 days (10,800 to 432,000 s).
            if (secs > 3*60*60 && secs < 5*24*60*60) {
                ratio = mUnpluggedLevel - level;
                // A level that did not fall (ratio of 0 or less) teaches nothing, but the start
                // point is still cleared below.
                if (ratio > 0) {
                    int spp = mPrefs.getInt("seconds_per_percent", 16*60);
                    int SPP = secs / ratio;
                    final double CM = 1.2;
                    final double SMALL_CM = 0.8;

                    // The new sample is clamped to 80 to 120 percent of the stored rate and then
                    // blended in at 1/16. For example, stored 960 and a drop from 80 to 50 over
                    // 21,600 s gives SPP 720, clamped to 768, and (960*15+768)/16 = 948.
                    int clamped = Math.min((int) (spp * CM), Math.max((int)(SMALL_CM * spp), SPP));
                    spp =  (spp * (16-1) + clamped) / 16;
                    // The result is kept between 60 s and 5,400 s per percent.
                    spp = Math.min(90*60, Math.max(spp, 60));
                    mPrefs.edit().putInt("seconds_per_percent", spp).commit();
                }
            }

            mUnpluggedLevel = 0;
            mUnpluggedTime = 0;
            mPrefs.edit()
                .putLong("unpluggedTime", mUnpluggedTime)
                .putInt("unpluggedPercent", mUnpluggedLevel)
                .commit();
        }
    }

    /**
     * Estimates the remaining minutes from per-percent rates learned separately for charging and
     * draining. Its state is reloaded from preferences in getInstance and written back only when
     * push sees a level or plug change.
     */
    static class BatteryEstimator {
        final SharedPreferences mPrefs;
        int mSeq;               // sequence number
        int mScaledLevel;
        int mPrevScaledLevel;
        int mPlugged;
        int mTemperature;
        /**
         * Minutes: the seconds per percent times the percent left, divided by 60.
         */
        int mTime;              // remaining time
        int mFastDrainCount;
        int SECONDS_PER_PERCENT;
        int mSPPInDrain;
        int mSPPInCharging;
        int mWeight;
        long mRecentPushTime;           // milliseconds
        long mPrevRecentPushTime;    // milliseconds
        boolean mEmpirical;
        final int SECONDS_PER_PERCENT_C = 16*60;
        final int SECONDS_PER_PERCENT_IN_PLUGGED_C = 4*60;

        private void readPrefs () {
            mSeq                = mPrefs.getInt("mSeq",                     0);
            mScaledLevel        = mPrefs.getInt("mScaledLevel",             0);
            mPlugged            = mPrefs.getInt("mPlugged",                 0);
            mTemperature        = mPrefs.getInt("mTemperature",             0);
            mTime               = mPrefs.getInt("mTime",                    0);
            mFastDrainCount     = mPrefs.getInt("mFastDrainCount",          0);
            SECONDS_PER_PERCENT = mPrefs.getInt("seconds_per_percent",      SECONDS_PER_PERCENT_C);
            mSPPInDrain         = mPrefs.getInt("mSPPInDrain",              SECONDS_PER_PERCENT_C);
            mSPPInCharging      = mPrefs.getInt("mSPPInCharging",           SECONDS_PER_PERCENT_IN_PLUGGED_C);
            mRecentPushTime     = mPrefs.getLong("mRecentPushTime",         0);
            mPrevRecentPushTime = mPrefs.getLong("mPrevRecentPushTime",     0);
        }
        private void writePrefs () {
            mPrefs.edit()
            .putInt     ("mSeq",                    mSeq)
            .putInt     ("mScaledLevel",            mScaledLevel)
            .putInt     ("mPlugged",                mPlugged)
            .putInt     ("mTemperature",            mTemperature)
            .putInt     ("mTime",                   mTime)
            .putInt     ("mFastDrainCount",         mFastDrainCount)
            .putInt     ("seconds_per_percent",     SECONDS_PER_PERCENT)
            .putInt     ("mSPPInDrain",             mSPPInDrain)
            .putInt     ("mSPPInCharging",          mSPPInCharging)
            .putLong    ("mRecentPushTime",         mRecentPushTime)
            .putLong    ("mPrevRecentPushTime",     mPrevRecentPushTime)
            .commit();
        }
        private BatteryEstimator (SharedPreferences prefs, int weight, boolean empirical) {
            mPrefs = prefs;
            readPrefs();

            // The loaded drain rate is clamped to between 60 s and 3 hours per percent.
            mSPPInDrain = Math.min (3*60*60, Math.max (mSPPInDrain, 60));
            mWeight       = weight;
            mEmpirical  = empirical;
        }
        boolean push(BatteryStatus bs) {
            // Temperature is taken on every push, but it is saved only when the push counts as an
            // event below.
            mTemperature = bs.mTemperature;

            if (mScaledLevel != bs.mScaledLevel ||
                    bs.mPrevPlugged != BatteryStatus.mPlugged) {
                mSeq++;
                mPrevRecentPushTime = mRecentPushTime;
                mPrevScaledLevel = mScaledLevel;
    
                mScaledLevel = bs.mScaledLevel;
                mPlugged = BatteryStatus.mPlugged;
                mRecentPushTime = SystemClock.elapsedRealtime();
                if (BatteryStatus.mPlugged > 0) {
                    // A first estimate uses the old rates. It is recomputed below once the rates
                    // have been adapted.
                    mTime = (100 - mScaledLevel) * mSPPInCharging / 60;
                }
                else {
                    mTime = mScaledLevel * mSPPInDrain / 60;
                }

                // Rates are learned only when the plug state is unchanged, empirical mode is on,
                // and at least two events have passed since the last reset. The last condition
                // ensures the previous push time belongs to this run.
                if (bs.mPrevPlugged == BatteryStatus.mPlugged && mEmpirical == true) {
                    if (mSeq > 1) {
                        if (BatteryStatus.mPlugged > 0) {
                            int SPP;
                            if (mScaledLevel <= mPrevScaledLevel) {
                                // While charging, a level that did not rise uses 120 percent of
                                // the current charging rate.
                                SPP = mSPPInCharging * (100+20) / 100;
                                                            // The battery gauge level sometimes jumps;
                                                            // this is a workaround.
                            }
                            else {
                                // Time between events divided by the levels gained. For example,
                                // 480,000 ms over 2 points gives 240 s per percent.
                                SPP = (int)((mRecentPushTime - mPrevRecentPushTime) / (mScaledLevel - mPrevScaledLevel) / 1000);
                            }
                            // The new charging rate is the plain average of the old rate and the
                            // measured one.
                            mSPPInCharging = (mSPPInCharging + SPP) /2;
                            mFastDrainCount = 0;
                        }
                        else {
                            int SPP;
                            if (mScaledLevel >= mPrevScaledLevel) {
                                SPP = mSPPInDrain;
                            }
                            else {
                                SPP = (int)((mRecentPushTime - mPrevRecentPushTime) / (mPrevScaledLevel - mScaledLevel) / 1000);
                            }

                            // A slower measured rate is weighted by how many times slower it is.
                            // For example, rate 600, SPP 1800 and weight 4 give tmp 3 and
                            // (5400+2400)/7 = 1114. A faster SPP of 300 would instead give
                            // (300+2400)/5 = 540.
                            if (SPP > mSPPInDrain) {
                                final int tmp = SPP / mSPPInDrain;
                    
                                mSPPInDrain = (tmp * SPP + mSPPInDrain * mWeight) / (tmp + mWeight);
                            }
                            else {
                                mSPPInDrain = (SPP + mSPPInDrain * mWeight) / (1 + mWeight);
                            }

                            // A drain faster than 128 s per percent adds to the count, and any
                            // slower one or any charging event resets it. isFastDrain needs three
                            // in a row.
                            if (SPP < 128) {
                                mFastDrainCount++;
                            }
                            else {
                                mFastDrainCount = 0;
                            }
                        }
                    }
                }
                else {
                    // On a plug change, or when empirical mode is off, the rates reset: drain to
                    // the rate the tracker learned, charging to the 4-minute default. The sequence
                    // restarts.
                    mSPPInDrain = SECONDS_PER_PERCENT;
                    mSPPInCharging = SECONDS_PER_PERCENT_IN_PLUGGED_C;
                    mSeq = 0;
                }
                if (BatteryStatus.mPlugged > 0) {
                    // For example, charging at 60 percent with 240 s per percent gives
                    // (100-60)*240/60 = 160 minutes.
                    mTime = (100 - mScaledLevel) * mSPPInCharging / 60;
                }
                else {
                    mTime = mScaledLevel * mSPPInDrain / 60;
                }
                writePrefs();
                return true;
            }
            else {
                // With no new event, only a missing estimate is filled in. Nothing is written
                // back, and the method returns false.
                if (mTime == 0) {
                    if (BatteryStatus.mPlugged > 0) {
                        mTime = (100 - mScaledLevel) * mSPPInCharging / 60;
                    }
                    else {
                        mTime = mScaledLevel * mSPPInDrain / 60;
                    }
                }
                return false;
            }
        }
        boolean isFastDrain() {
            return mFastDrainCount > 2;
        }
        int getTime() {
            return mTime;
        }
        static BatteryEstimator getInstance (Context context) {
            final BatteryPreferences.BatteryPreferencesHelper bph = 
                new BatteryPreferences.BatteryPreferencesHelper(context);
            final SharedPreferences prefs = 
                context.getSharedPreferences("battery", Context.MODE_PRIVATE);
            
            final int presetRatio = bph.getTimeSensitivity();
            // The sensitivity index 0, 1 or 2 selects a weight of 6, 4 or 2. A larger weight makes
            // the drain rate follow new measurements more slowly.
            final int[] presets =  {2*3, 2*2, 2};
            final int weight = presets[presetRatio];
            // Empirical learning is used only when the remaining-time preference is 0.
            final boolean empirical = (bph.getRemainingTime() == 0);

            return new BatteryEstimator(prefs, weight, empirical);
        }
    }
}
