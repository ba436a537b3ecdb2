/*
 * Estimates battery drain per hardware component and per app by reading the platform's internal
 * battery statistics and power profile through reflection. The constructor calls load once: it
 * finds the battery stats service, parses its statistics into one object, loads the power profile,
 * and sets mOK. deviceUsage builds rows for screen, phone, radio and software, and
 * processApplicationUsage builds one row per UID. Each cost multiplies a time or byte count from
 * the statistics by an average current from the profile. Both views are cached for ten minutes by
 * wall-clock stamps, and deviceUsage reads the OS and app sums that processApplicationUsage leaves
 * in shared fields.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * The statistics object is parsed only in load and never refreshed here. Later queries pass the
 * current realtime into it, so timers that were running at load time keep growing.
 */
public class AndroidPowerCollector {
    
    private static final String BATTERY_STATS_CLASS = "android.os.BatteryStats";
    private static final String BATTERY_STATS_IMPL_CLASS = "com.android.internal.os.BatteryStatsImpl";
    private static final String BATTERY_STATS_TIMER_CLASS = "android.os.BatteryStats$Timer"; 
    private static final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
    private static final String UID_CLASS = "android.os.BatteryStats$Uid";
    private static final String PROC_CLASS = "android.os.BatteryStats$Uid$Proc";
    private static final String WAKELOCK_CLASS = "android.os.BatteryStats$Uid$Wakelock";
    private static final String SENSOR_CLASS = "android.os.BatteryStats$Uid$Sensor";
    private static final String M_BATTERY_INFO_CLASS = "com.android.internal.app.IBatteryStats";
    static final String TAG = "PowerInterfaceAdapter";
    
    /* indicates whether we can use reflection to extract data from
     * internal classes.
     */
    private boolean mOK;
    
    /* CONSTANTS */
    class BatteryStatsConstants {
        /**
         * Values passed as statsType to choose which window of counters each statistics getter
         * reports; load always asks for the unplugged window.
         */
        public static final int STATS_TOTAL = 0;
        public static final int STATS_LAST = 1;
        public static final int STATS_CURRENT = 2;
        public static final int STATS_UNPLUGGED = 3;
        
        /**
         * Wakelock timers are fetched with a literal 0 in processApplicationUsage, which equals
         * WAKE_TYPE_PARTIAL.
         */
        public static final int WAKE_TYPE_PARTIAL = 0;
        public static final int WAKE_TYPE_FULL = 1;
        public static final int WAKE_TYPE_WINDOW = 2;

        public static final int SENSOR = 3;

        public static final int WIFI_TURNED_ON = 4;
        public static final int FULL_WIFI_LOCK = 5;
        public static final int SCAN_WIFI_LOCK = 6;
        public static final int WIFI_MULTICAST_ENABLED = 7;
        public static final int AUDIO_TURNED_ON = 7;
        public static final int VIDEO_TURNED_ON = 8;

        static final boolean LOCAL_LOGV = false;
    }
    
    class PowerProfileConstants {
        public static final String POWER_BLUETOOTH_ON = "bluetooth.on";
        public static final String POWER_BLUETOOTH_ACTIVE = "bluetooth.active";
        public static final String POWER_BLUETOOTH_AT_CMD = "bluetooth.at";
        public static final String POWER_AUDIO = "dsp.audio";
        public static final String POWER_VIDEO = "dsp.video";
        public static final String POWER_CPU_FULL = "cpu.full";
        public static final String POWER_CPU_IDLE = "cpu.idle";
        public static final String POWER_CPU_NORMAL = "cpu.normal";
        public static final String POWER_GPS_ON = "gps.on";
        public static final String POWER_RADIO_ON = "radio.on";
        public static final String POWER_RADIO_ACTIVE = "radio.active";
        public static final String POWER_SCREEN_FULL = "screen.full";
        public static final String POWER_SCREEN_ON = "screen.on";
        public static final String POWER_WIFI_ON = "wifi.on";
        public static final String POWER_WIFI_SCAN = "wifi.scan";
        public static final String POWER_WIFI_ACTIVE = "wifi.active";
        public static final String POWER_NONE = "none";
    }

    /* STATES */
    private Context mContext;
    /**
     * Wall-clock milliseconds when deviceUsage last computed; 0 forces the next call to compute.
     */
    long mDevAccessTime;
    /**
     * Wall-clock milliseconds when processApplicationUsage last computed; 0 forces the next call
     * to compute.
     */
    long mAppAccessTime;
    /**
     * Microseconds of realtime at load minus the time spent on battery, so adding battery time
     * back gives the realtime at which the count starts.
     */
    long mUnpluggedTime;
    /**
     * Parsed statistics instance; every helper invokes its getters on it, and it stays null when
     * load fails before parsing.
     */
    private Object mStats_;
    /**
     * Battery stats service interface, used only in load to fetch the serialized statistics.
     */
    private Object mBatteryInfo_;
    /**
     * Power profile instance whose average currents every cost helper multiplies by.
     */
    private Object mPowerProfile_;
    /**
     * Cached getAveragePower(String), set in load and used by most cost helpers for single-value
     * profile keys.
     */
    private Method getAvgPowerMeth;

    
    /*
     * constructor
     */
    public AndroidPowerCollector(Context context) {
        mContext = context;
        mStats_ = null;
        mBatteryInfo_ = null;
        mPowerProfile_ = null;
        // load runs before anything reads the state, so mOK already says whether the reflective
        // lookups worked.
        mOK = load();
        // Zeroing both stamps makes the first deviceUsage and processApplicationUsage calls
        // compute instead of returning a cached list that does not exist yet.
        setDirty(true);
        setDirty(false);
    }

    /**
     * Reports the result of load; every computation returns empty or zero results when it is
     * false.
     */
    boolean invokable() {
        return mOK;
    }

    /**
     * true clears only the device stamp and false clears only the app stamp, so each view can be
     * forced to recompute on its own next call.
     */
    void setDirty(boolean f) {
        if (f) {
            mDevAccessTime = 0;
        } else { 
            mAppAccessTime = 0;
        }
    }
    
    /**
     * True once at least ten minutes have passed since that view's stamp. Example: stamp 1,000,000
     * and now 1,600,000 gives 600,000, which equals the limit, so the view is due; this matches
     * the strict less-than test the compute methods use to return cached lists.
     */
    boolean isDirty(boolean device) {
    	long cur_time = new Date().getTime();
        if (device) { 
            return (cur_time - mDevAccessTime) >= TEN_MINUTE_IN_MS;
        }    	
        return (cur_time - mAppAccessTime) >= TEN_MINUTE_IN_MS;
    }
    

    /*****************************************************************************
     * Initialize data for power usage collector
     ****************************************************************************/
    private boolean load() {

        // Any reflective failure drops to the final return false, which leaves mOK false for the
        // object's lifetime.
        try {

            Class<?> pm = Class.forName("android.os.ServiceManager");
            Method getService = pm.getMethod("getService", String.class);
            Class<?> batteryStatsCls = Class.forName("com.android.internal.app.IBatteryStats$Stub");
            Method asInterface = batteryStatsCls.getDeclaredMethod("asInterface", IBinder.class);

            // The service is looked up under "batteryinfo" first; if that yields no interface, the
            // "batterystats" name is tried.
            mBatteryInfo_ = asInterface.invoke(null, getService.invoke(null, "batteryinfo"));
            if (mBatteryInfo_ == null) {
                mBatteryInfo_ = asInterface.invoke(null, 
                        getService.invoke(null, "batterystats"));
            }

            Class<?> powerProfileCls = Class.forName(POWER_PROFILE_CLASS);   // PowerProfile
            Constructor<?> initialize = powerProfileCls.getConstructor(Context.class);
            mPowerProfile_ = initialize.newInstance(mContext);
            
            // Without both the service and the profile no cost can be computed, so the collector
            // is marked unusable.
            if (mBatteryInfo_ == null || mPowerProfile_ == null) {
                return false;
            }

            // getStatistics returns the statistics as a parceled byte array, which is turned back
            // into an object below.
            Class<?> statsCls_ = Class.forName(M_BATTERY_INFO_CLASS);
        	Method getStats_ = statsCls_.getMethod("getStatistics");
        	byte[] data_ = (byte[])getStats_.invoke(mBatteryInfo_);            	
        	
            Parcel parcel_ = Parcel.obtain();
            parcel_.unmarshall(data_, 0, data_.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound to 0 or
            // createFromParcel would read nothing.
            parcel_.setDataPosition(0);
            
            // The static CREATOR field supplies both the type that declares createFromParcel and
            // the instance to invoke it on.
            mStats_ = Class.forName(BATTERY_STATS_IMPL_CLASS)
                .getField("CREATOR").getType()
                .getMethod("createFromParcel", new Class[] {Parcel.class})
                .invoke(Class.forName(BATTERY_STATS_IMPL_CLASS).getField("CREATOR").get(null), parcel_);
 
            getAvgPowerMeth = Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] {String.class});
            Method computeBatteryRealtimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("computeBatteryRealtime", 
            		                                                               new Class[] {long.class, int.class});
            // Microseconds since boot, the unit the statistics timers take.
            long batteryRealTime_ = SystemClock.elapsedRealtime() * 1000;
            //time on battery == realtime - time on charger
            mUnpluggedTime = batteryRealTime_ - (Long)computeBatteryRealtimeMeth.invoke(mStats_, 
            		                                                   SystemClock.elapsedRealtime() * 1000, 
            		                                                   BatteryStatsConstants.STATS_UNPLUGGED);            
            // Success also requires the cached getAveragePower method, since most cost helpers
            // call it.
            return getAvgPowerMeth != null;            
        } catch (InvocationTargetException ite) {            
            Log.e("BatteryTester", "Exception: " + ite);
            ite.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Result is in whole minutes. Example: realtime at load 5,000,000,000 µs with 1,800,000,000 µs
     * on battery gives mUnpluggedTime 3,200,000,000; 600 s later (5,600,000,000 − 3,200,000,000) /
     * 10^6 / 60 = 40. Every microsecond since load is counted, whatever the charging state.
     */
    int getBatteryTime() {
        if (!mOK) {
            return 0;
        }
        long batteryRealTime_ = SystemClock.elapsedRealtime() * 1000;
        //time on battery == realtime - time on charger
        return (int)((batteryRealTime_ - mUnpluggedTime) / 1000 / 1000 / 60);
    }
    
    /**
     * One result row. Device rows set only the package id, label, power and percent; app rows also
     * fill the component fields, which add up to mPower.
     */
    class PowerUnit {
    	
        /**
         * Used for app rows, whose components accumulate before the label is known.
         */
        PowerUnit() {}
    	
    	PowerUnit(String packageName, String packageLabel, double pow) {
			mPackage = packageName;
			mLabel = packageLabel;
			mPower = pow;
		}

		/* package name and application's label on the launcher */
		String mPackage;
		/**
		 * For app rows, the labels of every named process of the UID joined with " + ", in the
		 * same order as mPackage.
		 */
		String mLabel;
    	
		/* Total power consumption */
		double mPower;
		
		/* The component of the power consumption */
    	double mCPUPower;
    	/**
    	 * Component costs in the same milliamp-second scale as mPower.
    	 */
    	double mWakelockPower;
    	double mTrafficPower;
    	double mSensorPower;   	
    	/**
    	 * CPU and foreground times in milliseconds, from 10 ms statistic units.
    	 */
    	long mCPUTime;
    	long mFGTime;

    	/* The percentage of the total power consumption */
    	float mPercent;    	    	
    }

	/**
	 * Screen-on time in milliseconds, written by getScreenUsage as a side effect of deviceUsage.
	 */
	long mScreenOnTimeInMS;
	/**
	 * Percent of radio time spent in signal bin 0; written by getRadioUsage only when the total
	 * signal time is non-zero, otherwise the earlier value stays.
	 */
	float mNoCoveragePercent;
    
	/**
	 * 600,000 ms, the lifetime of both cached views.
	 */
	private static final long TEN_MINUTE_IN_MS = 1000 * 60 * 10;
    /**
     * Returns component rows sorted by descending cost with percentages of the overall total.
     * Within ten minutes of the last computation the cached list comes back whatever pm and
     * statsType are passed.
     */
    public ArrayList<PowerUnit> deviceUsage(PackageManager pm, int statsType) {
		
    	long cur_time = new Date().getTime();
    	if ((cur_time - mDevAccessTime) < TEN_MINUTE_IN_MS) {
    		return mPowerListInDev;
    	}
    	
    	// Stamping before computing makes the nested deviceUsage call made through
    	// processApplicationUsage return early, which ends the recursion.
    	mDevAccessTime = cur_time;   	
    	Resources res_ = mContext.getResources();
    	// Raw realtime is the fallback; if the reflective call fails, the raw value stays and
    	// every component is measured against it.
    	long batteryRealTime_ = SystemClock.elapsedRealtime() * 1000;
        try {
            Method computeBatteryRealtimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("computeBatteryRealtime", 
            		                                                                new Class[] {long.class, int.class});
            batteryRealTime_ = (Long)computeBatteryRealtimeMeth.invoke(mStats_, 
                    SystemClock.elapsedRealtime() * 1000, 
                    statsType);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
		// A fresh list each time, so lists handed out earlier are not changed by this computation.
		mPowerListInDev = new ArrayList<PowerUnit>();
    	
    	// Screen
        if (!mOK) {
        	// The stamp is already set, so this empty list is what callers get for the next ten
        	// minutes.
        	return mPowerListInDev;
        }
        String label = res_.getString(R.string.device_screen_label);
		double pow = getScreenUsage(batteryRealTime_, statsType);
		// The package field of device rows holds fixed ids "0" to "3", not package names.
		mPowerListInDev.add(new PowerUnit("0", label,   pow));
    	
        // Phone call
        label = res_.getString(R.string.device_call_label);
		pow = getPhoneUsage(batteryRealTime_, statsType);
		mPowerListInDev.add(new PowerUnit("1", label,  pow));
        
		// Radio
        label = res_.getString(R.string.device_radio_label);
        pow = getRadioUsage(batteryRealTime_, statsType);
		mPowerListInDev.add(new PowerUnit("2", label, pow));

		// apps
		processApplicationUsage(pm, statsType);
        label = res_.getString(R.string.device_software_label);
		pow = mOSPower;
		pow += mApplicationPower;
		mPowerListInDev.add(new PowerUnit("3", label, pow));
    	
		// Wifi, Bluetooth and idle are only counted in the total usage
		pow = getWiFiUsage(batteryRealTime_, statsType);
		pow += getBluetoothUsage(batteryRealTime_, statsType);
		pow += getIdleUsage(batteryRealTime_, statsType);
		
		/* total power usage */
		double totalUsage = 0;
		for(PowerUnit pu : mPowerListInDev) {
			totalUsage += pu.mPower;
		}
		totalUsage += pow;
		
        // Descending by power; equal powers compare as 0 and keep their insertion order, since the
        // list sort is stable.
        Collections.sort(mPowerListInDev, new Comparator<PowerUnit>() {
            public int compare(PowerUnit a, PowerUnit b) {
                if (a.mPower > b.mPower) return -1;
                if (a.mPower < b.mPower) return 1;
                return 0;
            }
        });
           
        // A zero total becomes 1, which avoids dividing by zero and leaves every percentage at 0.
        totalUsage = (totalUsage == 0) ? 1 : totalUsage;
        for (PowerUnit pu : mPowerListInDev) {
            pu.mPercent = (float)(pu.mPower / totalUsage * 100.0);
        }
        
    	return mPowerListInDev;
    }
    
    ArrayList<PowerUnit> mPowerListInDev;
    ArrayList<PowerUnit> mPowerListInApp;
    /**
     * Sum of labeled UID rows from the last app computation; it is reset at the start of each
     * computation.
     */
    double mApplicationPower;
    /**
     * Sum of UIDs with no labeled process, which are counted as the OS rather than given rows.
     */
    double mOSPower;
    
    /**
     * Returns one row per UID that has at least one process with an application label, sorted by
     * descending cost, with percentages of the labeled total only.
     */
    public ArrayList<PowerUnit> processApplicationUsage(PackageManager pm, int statsType) {
    	
    	long cur_time = new Date().getTime();
    	if ((cur_time - mAppAccessTime) < TEN_MINUTE_IN_MS) {
    		return mPowerListInApp;
    	}
    	
    	// Runs before this view is stamped: when the device view is due, its nested call into this
    	// method computes mOSPower and mApplicationPower before the software row reads them, and
    	// the device stamp stops the nesting there. The sums are then computed again below.
    	deviceUsage(pm, statsType);
    	// The app stamp is set after the nested device call, so that call sees this view as due
    	// and recomputes the sums it reads.
    	mAppAccessTime = cur_time;
    	
    	// Sums restart at zero, so a failure below leaves only the partial sums gathered before
    	// it.
    	mOSPower = mApplicationPower = 0;
    	mPowerListInApp = new ArrayList<PowerUnit>();
    	// The stamp is already set, so this empty list is cached for ten minutes.
    	if (!mOK) {
    		return mPowerListInApp;
    	}

        try {
        	
            // Supplies per-sensor currents for the sensor cost.
            SensorManager sm_ = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // All reflective lookups happen once per computation, outside the UID loop.
            Method getUidStatsMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getUidStats");
            Method computeBatteryRealtimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("computeBatteryRealtime", 
            		                                                                new Class[] {long.class, int.class});
            SparseArray<?> uidStats_;
            uidStats_ = (SparseArray<?>)getUidStatsMeth.invoke(mStats_);
            
        	long batteryRealTime_ = (Long)computeBatteryRealtimeMeth.invoke(mStats_, 
        			                              SystemClock.elapsedRealtime() * 1000, 
        			                              statsType);

            String brLabel, packageName = "";
            final int size = uidStats_.size(); 
            Method getProcessStatsMeth = Class.forName(UID_CLASS).getMethod("getProcessStats");
            Method getTcpBytesReceivedMeth = Class.forName(UID_CLASS).getMethod("getTcpBytesReceived", new Class[] {int.class});
            Method getTcpBytesSentMeth = Class.forName(UID_CLASS).getMethod("getTcpBytesSent", new Class[] {int.class});
            Method getWifiRunningTimeMeth = Class.forName(UID_CLASS).getMethod("getWifiRunningTime", new Class[] {long.class, int.class});
            Method getForegroundTimeMeth = Class.forName(PROC_CLASS).getMethod("getForegroundTime", new Class[] {int.class});
            Method getWakelocksStatsMeth = Class.forName(UID_CLASS).getMethod("getWakelockStats");
            Method getSensorsStatsMeth = Class.forName(UID_CLASS).getMethod("getSensorStats");
            Method getTotalWakeTimeMeth = Class.forName(WAKELOCK_CLASS).getMethod("getWakeTime", new Class[] {int.class});
            Method getUserTimeMeth = Class.forName(PROC_CLASS).getMethod("getUserTime", new Class[] {int.class});
            Method getSystemTimeMeth = Class.forName(PROC_CLASS).getMethod("getSystemTime", new Class[] {int.class});
            Method getTimeAtCpuSpeedStepMeth = Class.forName(PROC_CLASS).getMethod("getTimeAtCpuSpeedStep", new Class[] {int.class, int.class});
            Method getTotalTimeLockedMeth = Class.forName(BATTERY_STATS_TIMER_CLASS).getMethod("getTotalTimeLocked", new Class[] {long.class, int.class});
            Method getHandleMeth = Class.forName(SENSOR_CLASS).getMethod("getHandle");
            Method getSensorTimeMeth = Class.forName(SENSOR_CLASS).getMethod("getSensorTime");
            
            // The number of CPU speed steps sizes both per-step arrays; the time array is reused
            // for every process.
            final int numSpeedSteps = (Integer)Class.forName(POWER_PROFILE_CLASS).getMethod("getNumSpeedSteps").invoke(mPowerProfile_);
            double[] powerCpuNormal = new double[numSpeedSteps];
            long[] cpuSpeedStepTimes = new long[numSpeedSteps];
            // One blended cost per byte is applied to every UID's traffic.
            double costPerByte_ = getTrafficCostPerByte(statsType);
            
            for (int speedStep = 0; speedStep < numSpeedSteps; speedStep++) {
            	Method getAveragePowerMeth = Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] {String.class, int.class});  
            	// Average active current for each speed step, read once and reused for every
            	// process.
            	powerCpuNormal[speedStep] = (Double)getAveragePowerMeth.invoke(mPowerProfile_, "cpu.active", speedStep);
            }

            // Iterates the UIDs by index with valueAt; the keys are not used.
            for (int iu = 0; iu < size; iu++) {
            	
                PowerUnit pu_ = new PowerUnit();	
            	Object uid = uidStats_.valueAt(iu);
            	
            	Map<?, ?> procStats_ = (Map<?, ?>)getProcessStatsMeth.invoke(uid);
                Map<?, ?> wakeMap = (Map<?, ?>)getWakelocksStatsMeth.invoke(uid);
            	double bytes = 0;
            	long wifiRunningTime = 0;
            	long wakelockTime = 0;
            	// A UID without processes gets no label, so its wakelock, traffic and sensor cost
            	// all go to mOSPower.
            	final boolean hasProcesses = procStats_.size() > 0;
            	packageName = "";
            	brLabel = "";
            	long usrCpuTime = 0;
                long fgTime = 0;
    			if (hasProcesses) {
                    Iterator<?> it_ = procStats_.entrySet().iterator();
                    while (it_.hasNext()) {
                    	Map.Entry<?, ?> pairs = (Map.Entry<?, ?>)it_.next();
                    	String procPackageName_ = (String)pairs.getKey();
                        Object ps_ = pairs.getValue();
                        // A process name that is not an installed package adds nothing to the
                        // label, but its CPU time is still charged.
                        try {
                            String newLabel = (String)pm.getApplicationLabel(
                                pm.getApplicationInfo(procPackageName_, 0));
                            if (null != newLabel) {
                            	// The separator goes in only when a label already exists, so a
                            	// single process gives a plain name and two give "A + B".
                            	if (brLabel.length() > 0) {
                            		brLabel += " + ";
                            		packageName += " + ";
                            	}
                            	packageName    = packageName +   procPackageName_;
                                brLabel = brLabel + newLabel;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
             
                        /* foreground time */
                        fgTime = (Long)getForegroundTimeMeth.invoke(ps_, statsType) * 10; // 10ms per unit
    					
                        /* cpu time */
                        long userTime = (Long)getUserTimeMeth.invoke(ps_, statsType);
                        long sysTime = (Long)getSystemTimeMeth.invoke(ps_, statsType);
                        usrCpuTime = (userTime + sysTime) * 10;  // 10ms per unit
    					double totalCpuCostP = 0;
    					int totalStepTime = 0;
                		// CPU time is split by the process's share of time at each speed step.
                		// Example: step times 30 and 10, 1,000 ms of CPU and currents 100 and 200
                		// give 0.75·1000·100 + 0.25·1000·200 = 125,000.
                		for (int speedStep = 0; speedStep < numSpeedSteps; speedStep++) {
                			cpuSpeedStepTimes[speedStep] = (Long)getTimeAtCpuSpeedStepMeth.invoke(ps_, speedStep, statsType);
                			totalStepTime += (int)cpuSpeedStepTimes[speedStep];
                		}
                		// With no step time every ratio is 0, so the CPU cost stays 0 while the
                		// division stays defined.
                		if (totalStepTime == 0) {
                			totalStepTime = 1;
                		}
                		for (int speedStep = 0; speedStep < numSpeedSteps; speedStep++) {
                			double ratio = cpuSpeedStepTimes[speedStep] / (double) totalStepTime;
                			totalCpuCostP += ratio * usrCpuTime * powerCpuNormal[speedStep];
                		}          
        			    // Milliseconds times milliamps, divided by 1000, gives milliamp-seconds;
        			    // the components accumulate over the UID's processes.
        			    pu_.mCPUPower += totalCpuCostP/1000;
                		pu_.mCPUTime += usrCpuTime;
                		pu_.mFGTime  += fgTime;
    				}
    			}

            	/* Total amount of wakelock time (counts partial wakelocks). */
                Iterator<?> it_ = wakeMap.entrySet().iterator();
                while (it_.hasNext()) {
                	Map.Entry<?, ?> pairs_ = (Map.Entry<?, ?>)it_.next();
                	Object wls_ = pairs_.getValue();
                	// Only the partial wakelock timer is charged.
                	Object partialTimer_ = getTotalWakeTimeMeth.invoke(wls_, 0);
                	
                    // wake lock
                	if (partialTimer_ != null) {
                    	long stop = (Long)getTotalTimeLockedMeth.invoke(partialTimer_, batteryRealTime_, statsType);
                    	wakelockTime += stop;
                	}
                }
                
                // wake lock energy
                wakelockTime = wakelockTime / 1000;
                double power = (Double) getAvgPowerMeth.invoke(mPowerProfile_, "cpu.awake") ;
                // Milliseconds times the awake current, divided by 1000. Example: 5,000,000 µs
                // becomes 5,000 ms, and at 50 mA gives 250.
                pu_.mWakelockPower += (wakelockTime * power) / 1000;
                
                // Traffic; the wifi running time in microseconds becomes milliseconds here.
                wifiRunningTime = (Long)getWifiRunningTimeMeth.invoke(uid, batteryRealTime_, statsType) / 1000;
                long tcpRecv = (Long)getTcpBytesReceivedMeth.invoke(uid, statsType);  
                long tcpSent = (Long)getTcpBytesSentMeth.invoke(uid, statsType);  
                bytes = tcpSent + tcpRecv;
                // Both TCP directions are charged at the blended byte cost, plus the UID's wifi
                // running milliseconds at the wifi-on current, scaled by 1000.
                pu_.mTrafficPower += bytes * costPerByte_
                        + wifiRunningTime * (Double)getAvgPowerMeth.invoke(mPowerProfile_, "wifi.on") / 1000;

                // Sensors
                Map<?, ?> sensorStats_ = (Map<?, ?>)getSensorsStatsMeth.invoke(uid);
                Iterator<?> sit_ = sensorStats_.entrySet().iterator();
                while (sit_.hasNext()) {
                	Map.Entry<?, ?> pairs_ = (Map.Entry<?, ?>)sit_.next();
                	Object sen = pairs_.getValue();
                	
                	// sensor handle
                	int sensorHandle = (Integer) getHandleMeth.invoke(sen);
                	
                    // sensor time
                	Object senTimer = getSensorTimeMeth.invoke(sen);
                	// Timer microseconds become milliseconds.
                	long sensorTime = (Long) getTotalTimeLockedMeth.invoke(senTimer, batteryRealTime_, statsType) / 1000;
                	
                    // sensor power
                	double sensorPower_ = 0;
                	if (sensorHandle != -10000) {  // -10000 marks the GPS
                		// The handle is passed to getDefaultSensor; when no sensor comes back,
                		// this sensor adds no power.
                		Sensor s_ = sm_.getDefaultSensor(sensorHandle);
                		if (s_ != null) {
                			sensorPower_ = s_.getPower();
                		}
                	} else {
                		sensorPower_ = (Double) getAvgPowerMeth.invoke(mPowerProfile_, "gps.on");
                	}
                	// Current times milliseconds, divided by 1000, matches the other components'
                	// scale.
                	pu_.mSensorPower += sensorPower_ * sensorTime / 1000;
                }

                pu_.mPower = pu_.mCPUPower + pu_.mWakelockPower + pu_.mTrafficPower + pu_.mSensorPower;
                // Only UIDs with a label become rows; all others feed the OS sum read by
                // deviceUsage.
                if (brLabel.length() > 0) {
                    pu_.mPackage = packageName;
                    pu_.mLabel = brLabel;
                    mPowerListInApp.add(pu_);
                    mApplicationPower += pu_.mPower;
                } else {
                	mOSPower += pu_.mPower;
                }
            }

            // With no labeled power there is nothing to share out, and the percentages below would
            // divide by zero.
            if (mApplicationPower == 0) {
            	mPowerListInApp.clear();
            	return mPowerListInApp;
            }
            
            Collections.sort(mPowerListInApp, new Comparator<PowerUnit>() {
                public int compare(PowerUnit a, PowerUnit b) {
                    if (a.mPower > b.mPower) return -1;
                    if (a.mPower < b.mPower) return 1;
                    return 0;
                }
            });
            
            // Percentages are of labeled app power only, so the rows add up to about 100.
            for (PowerUnit pu : mPowerListInApp) {
            	pu.mPercent = (float)(pu.mPower / mApplicationPower * 100.0);
            }
            
            return mPowerListInApp;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        // After a failure the caller gets an empty list, but the OS and app sums keep what was
        // added before the exception.
        mPowerListInApp.clear();
    	return mPowerListInApp;
    }
    

    
    /**
     * Returns one cost per byte, weighting the radio and wifi per-byte costs by each network's
     * share of the bytes.
     */
    double getTrafficCostPerByte(int statsType) {

        try {
        	
            // Cost of wifi per second: the profile's mA over an hour's 3600 seconds
        	double wifiPowerPerSec =  (Double)getAvgPowerMeth.invoke(mPowerProfile_, "wifi.active") / 3600;

            // Cost of the modem per second
        	double radioPowerPerSec =  (Double)getAvgPowerMeth.invoke(mPowerProfile_, "radio.active") / 3600;
        	
        	// Mobile bytes are both directions over the radio; wifi bytes are the overall TCP
        	// total minus the mobile part.
        	long mobileBytes = 0;
        	mobileBytes = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getMobileTcpBytesReceived", new Class[] {int.class}).
        			         invoke(mStats_, statsType);
        	mobileBytes += (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getMobileTcpBytesSent", new Class[] {int.class}).
                            invoke(mStats_, statsType);
        	
        	long wifiBytes = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getTotalTcpBytesReceived", new Class[] {int.class}).
        			         invoke(mStats_, statsType);
        	wifiBytes += (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getTotalTcpBytesSent", new Class[] {int.class}).
	                         invoke(mStats_, statsType);
        	wifiBytes -= mobileBytes;

        	Method getRadioDataUptimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getRadioDataUptime");
        	// Radio data uptime from microseconds to milliseconds.
        	long radioDataUptimeMs = (Long)getRadioDataUptimeMeth.invoke(mStats_) / 1000;
        	// Bytes per second over the radio's data uptime. Example: 1,000,000 bytes in 10,000
        	// gives 800,000 bits/s, then 100,000 bytes/s. A zero uptime or no mobile bytes falls
        	// back to 200,000 bits/s, i.e. 25,000 bytes/s. The rate keeps its fraction, so a slow
        	// one does not round to 0 and make the cost per byte infinite.
        	double radioBytesPerSec = (radioDataUptimeMs != 0 && mobileBytes != 0 ? mobileBytes * 8 * 1000.0 / radioDataUptimeMs
                    : 200000) / 8; // Use max if uptime or mobile traffic is 0
        	
        	// Radio cost per second divided by bytes per second gives the cost of one byte.
        	double radioCostPerByte = radioPowerPerSec / radioBytesPerSec;
        	
        	double wifiCostPerByte = wifiPowerPerSec / 125000.0;
        	// No traffic at all returns 0 instead of dividing by zero.
        	if (mobileBytes + wifiBytes == 0) {
        		return 0;
        	}
            // Weighted mean. Example: 1,000 mobile bytes at 0.002 and 3,000 wifi bytes at 0.001
            // give (2 + 3) / 4,000 = 0.00125.
            return ((radioCostPerByte * mobileBytes) +
                    (wifiCostPerByte * wifiBytes)) /
                    (mobileBytes + wifiBytes);
            
        	
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }        
        // Any reflective failure makes the traffic cost 0 for every UID in that computation.
        return 0;
    }

	/**
	 * Sums the radio cost over five signal-strength bins plus scanning time, in milliamp-seconds,
	 * and records the share of time spent in bin 0.
	 */
	double getRadioUsage(long batteryRealTime_, int statsType) {

        try {
            final int BINS = 5;
            Method getPhoneSignalStrengthTimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).
            		getMethod("getPhoneSignalStrengthTime", new Class[] {int.class, long.class, int.class});
            long signalTimeUs;    
            double power = 0.0;

            Method getAveragePowerMeth = Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] {String.class, int.class});
            
            long totalSignalTimeMs = 0;
            for (int bin = 0; bin < BINS; bin++) {
            	
                signalTimeUs = (Long)getPhoneSignalStrengthTimeMeth.invoke(mStats_, bin, 
                		              batteryRealTime_, statsType);
                long signalTimeMs = signalTimeUs / 1000;
                
				double averagePower = (Double)getAveragePowerMeth.invoke(mPowerProfile_, "radio.on", bin);                
				// Integer division drops partial seconds. Example: 2,500 ms counts as 2 s at that
				// bin's current.
				double powerBin = (signalTimeMs / 1000) * averagePower;	// signal time in seconds
				power += powerBin;
				
                totalSignalTimeMs += signalTimeMs;
            }
            
			double power_scan = (Double)getAvgPowerMeth.invoke(mPowerProfile_, "radio.scanning");
			
            long signalTimeUs_ = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
			    getMethod("getPhoneSignalScanningTime", new Class[] {long.class, int.class}).
			    invoke(mStats_, batteryRealTime_, statsType);
            
			// Microseconds divided twice by 1000 gives whole seconds of scanning.
			long scanningTimeMs = signalTimeUs_ / 1000 / 1000;
        	power += scanningTimeMs * power_scan;			    
        	
            // If total radio time was 0, then just ignore the assessment of no signal.
        	if (totalSignalTimeMs != 0) {
            	signalTimeUs = (Long)getPhoneSignalStrengthTimeMeth.invoke(mStats_, 0, 
                		batteryRealTime_, statsType);
            	long signalTimeMs = signalTimeUs / 1000;
            	// Example: 600,000 ms in bin 0 out of 6,000,000 ms in total gives 10%.
            	mNoCoveragePercent = (float)(signalTimeMs * 100.0 / totalSignalTimeMs);
        	}
        	
        	return power;
        	
		} catch (Resources.NotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        return 0.0;
    }
    
	/**
	 * Charges screen-on time at the base current plus each brightness bin at a share of the
	 * full-brightness current, returning milliamp-seconds.
	 */
	double getScreenUsage (long batteryRealTime_, int statsType) {
		
		try {
			long onBatteryMs = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getScreenOnTime", new Class[] {long.class, int.class}).invoke(mStats_, batteryRealTime_, statsType);
			
			// On battery time 
			long screenOnTimeInMs = onBatteryMs / 1000;
            double power = 0;

            double average = 0;
        	double screen_full = (Double)getAvgPowerMeth.invoke(mPowerProfile_, "screen.full");
			
			Method getScreenBrightnessTimeMeth = Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getScreenBrightnessTime", new Class[] {int.class, long.class, int.class});
			
			final int BINS = 5;
	        long brightnessTime = 0;
			// Stored for the caller as a side effect, since deviceUsage calls this method first.
			mScreenOnTimeInMS = screenOnTimeInMs;
			
			power += screenOnTimeInMs * (Double)getAvgPowerMeth.invoke(mPowerProfile_, "screen.on");

            for (int bin = 0; bin < BINS; bin++) {	   			
        		double binMultiple = bin + 0.5f;
        		// Each bin is charged at its midpoint share of full brightness. Example: bin 2
        		// gives 2.5 × full / 5, half the full-brightness current.
        		average = binMultiple * screen_full / BINS;
                brightnessTime = (Long)getScreenBrightnessTimeMeth.invoke(mStats_,
                    bin, batteryRealTime_, statsType);
      		    // Bin time goes from microseconds to whole milliseconds before being multiplied.
      		    power += average * (brightnessTime / 1000);
            }

        	return power / 1000;
			
		} catch (Resources.NotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        return 0;
	}
	
    /**
     * Charges call time at the radio active current: microseconds to milliseconds, times
     * milliamps, divided by 1000.
     */
    double getPhoneUsage(long batteryRealTime_, int statsType) {
    	
    	try {
            final long phoneOnTimeMs_ = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
            		getMethod("getPhoneOnTime", new Class[] {long.class, int.class}).invoke(mStats_, batteryRealTime_, statsType);
            
            // On battery time 
            final long onBattTimeMs_ = phoneOnTimeMs_ / 1000;
            final double powerRadio = (Double)getAvgPowerMeth.invoke(mPowerProfile_, "radio.active");
            return (onBattTimeMs_ * powerRadio) / 1000;
            
    	} catch (Resources.NotFoundException e) {
            e.printStackTrace();
    	} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
    	return 0;
    }
    
	double getWiFiUsage(long batteryRealTime_, int statsType) {
		
		try {
			long onTimeMs = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getWifiOnTime", new Class[] {long.class, int.class}).invoke(mStats_, batteryRealTime_, statsType);
			onTimeMs = onTimeMs / 1000;
			
			// Global wifi running time from microseconds to milliseconds.
			final long globalRunningTimeMs = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getGlobalWifiRunningTime", new Class[] {long.class, int.class}).
					invoke(mStats_, batteryRealTime_, statsType) / 1000; 

			final double wifiPower = (0 * onTimeMs) *
					(Double)getAvgPowerMeth.invoke(mPowerProfile_, "wifi.on");			
		
			final double wifiActivePower = (Double)getAvgPowerMeth.invoke(mPowerProfile_, "wifi.on");
	        // Running milliseconds times the wifi-on current, divided by 1000 to match the other
	        // components.
	        final double WifiFinal = wifiPower + (wifiActivePower * globalRunningTimeMs);
	        return WifiFinal / 1000;	

		} catch (Resources.NotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        return 0;
	}	
	
	/**
	 * Charges time on battery with the screen off at the CPU idle current.
	 */
	double getIdleUsage(long batteryRealTime_, int statsType) {
		
		try {
			// battery time with the screen off
			double onTimeSec = (batteryRealTime_ - (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getScreenOnTime", new Class[] {long.class, int.class}).
					invoke(mStats_, batteryRealTime_, statsType)) / 1000;
			return ((Double)getAvgPowerMeth.invoke(mPowerProfile_, "cpu.idle") *
					onTimeSec) / 1000;
		} catch (Resources.NotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
	}
	
	/**
	 * Charges Bluetooth on time at the on current plus each ping at the per-command cost, scaled
	 * by 1000.
	 */
	double getBluetoothUsage(long batteryRealTime_, int statsType) {
		
		try {
		
			final long btOnTimeMs = (Long)Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getBluetoothOnTime", new Class[] {long.class, int.class}).invoke(mStats_, batteryRealTime_, statsType);
			// On time in microseconds is divided down to whole milliseconds before being
			// multiplied.
			final double btPowerOn = ((Double)getAvgPowerMeth.invoke(mPowerProfile_, "bluetooth.on") *
					                (btOnTimeMs / 1000));
			final int pingCount = (Integer) Class.forName(BATTERY_STATS_IMPL_CLASS).
					getMethod("getBluetoothPingCount").invoke(mStats_);
			final double btPowerAt = pingCount * 
					        (Double)getAvgPowerMeth.invoke(mPowerProfile_, "bluetooth.at");
			return (btPowerAt + btPowerOn) / 1000;
			
		} catch (Resources.NotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
	}
}
