/*
 * Scores apps by how often they are in the foreground or the recent-task list. It keeps one
 * integer per "package|||launcher class" key in the todayUsage preferences file, and logs each
 * scoring pass under its millisecond timestamp in todayUsageLog. updateRankingOfRunningApps and
 * updateRankingOfRecentApps add weights from DELTA to those scores, skip apps with no launch
 * intent, and delete the home launcher's key. queryPackageRanking reads the scores back highest
 * first, and seeds them from recent tasks through fillInitialRanking when none exist. getLogs
 * parses the log back into Log objects and drops stale entries.
 */
package personal.jhjeong.app.batterylite;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class TodayUsage {
	static final String TAG = "TodayUsage";

	static final String FILE = "todayUsage";
	static final String LOG = "todayUsageLog";
	
	/**
	 * Score added by rank within one pass: the first ranked app gets 12, the second 6, then 2, 2,
	 * 2, 2, 1, 1; its length also sets how many recent tasks the recent pass requests.
	 */
	static final int DELTA[] = new int[] { 12, 6, 2, 2, 2, 2, 1, 1 };
	long mLastUpdate;

	SharedPreferences mSettings;
	SharedPreferences mPackageRankingPreference;
	SharedPreferences mLog;
	Context mContext;
	ActivityManager mAM;
	PackageManager mPM;
	/**
	 * Package name mapped to the rank index it had in the last recent-task pass; after a restart
	 * it is rebuilt from recentHistory, where the index is the position in the stored list.
	 */
	Map<String, Integer> mAppHistory;

	/**
	 * Package of the activity that resolves the HOME intent; its key is deleted instead of scored.
	 */
	String mHomeLauncher;
	
	public TodayUsage(Context context) 
	{
		mContext = context;
		mAM = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		mPM = mContext.getPackageManager();
		mPackageRankingPreference = mContext.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLog = mContext.getSharedPreferences(LOG, Context.MODE_PRIVATE);
		mHomeLauncher = getDefaultHome(mContext);
		mLastUpdate = mSettings.getLong("todayTime", 0);
		readRecentHistory();
	}

	/**
	 * Only the key order is persisted, so readRecentHistory recovers each rank index from its
	 * position; the map must iterate in rank order when this runs.
	 */
	void writeRecentHistory()
	{
		StringBuilder sb = new StringBuilder();
		for (String key : mAppHistory.keySet()) {
			sb.append(key + ";");
		}
		mSettings.edit().putString("recentHistory", sb.toString()).apply();
	}
	
	void readRecentHistory()
	{
		String[] keys = mSettings.getString("recentHistory", "").split(";");
		mAppHistory = new HashMap<String, Integer>();
		if (keys != null) {
			int i = 0;
			for (String key : keys) {
				// Empty pieces, such as the one produced when nothing is stored, are skipped
				// without using up an index, so indices stay consecutive.
				if (key.length() > 0) {
					mAppHistory.put(key, i++);
				}
			}
		}
	}
	
	/**
	 * Reads the current score (0 when the key is absent), writes back score plus diff
	 * synchronously with commit, and always returns true.
	 */
	private boolean updatePackageRanking(String packageName, String pkgDefault, int diff)
	{
		int ranking = getRanking(packageName, pkgDefault);
		String key = packageName + "|||" + pkgDefault;

		mPackageRankingPreference.edit().putInt(key, ranking + diff).commit();
		
		return true;
	}
	
	int getRanking(String packageName, String pkgDefault)
	{
		return getRanking(packageName + "|||" + pkgDefault);
	}

	int getRanking(String key)
	{
		return mPackageRankingPreference.getInt(key, 0);
	}
	
	public List<String[]> queryPackageRanking(BatteryStatus.BatteryEstimator estimate)
	{
		return queryPackageRanking(estimate, 8);
	}
	
	
	/**
	 * Walks the entries highest score first and splits each key back into {package, launcher
	 * class}; n is decremented before the check, so at least one entry is returned even for n of 0
	 * or less, e.g. n=8 with 20 scored keys gives the top 8.
	 */
	public List<String[]> queryPackageRanking(BatteryStatus.BatteryEstimator estimate, int n) {
		List<String[]> list = new ArrayList<String[]>();
	
		SortedSet<Map.Entry<String, Integer>> sortedSet = entriesSortedByValues((Map<String, Integer>) mPackageRankingPreference.getAll());
		for (Map.Entry<String, Integer> entry : sortedSet) {
			String[] packages = entry.getKey().split("\\|\\|\\|");
			list.add(packages);
	
			if (--n <= 0)
				break;
		}
		
		// When nothing is scored yet, scores are seeded from recent tasks; fillInitialRanking
		// calls back here only after storing something, so the second call finds a non-empty file.
		if (list.size() == 0) {
			list = fillInitialRanking(estimate);
		}

		return list;
	}
	
	/**
	 * Gives up to five recent apps decreasing seed scores 6, 5, 4, 3, 2 in recency order, skipping
	 * the home launcher and apps with no launch intent, then logs them and returns the resulting
	 * ranking, or an empty list when no app qualified.
	 */
	List<String[]> fillInitialRanking(BatteryStatus.BatteryEstimator estimate)
	{
		List<ActivityManager.RecentTaskInfo> recentTaskList = mAM.getRecentTasks(5, 0);
		List<String[]> list = new ArrayList<String[]>();
		
		if (recentTaskList != null && recentTaskList.size() > 0) {
			// The battery level is logged positive while plugged in and negative otherwise, e.g.
			// 40 on battery starts the entry with "-40 ".
			String logString = String.format("%d ", ((estimate.mPlugged > 0) ? estimate.mScaledLevel : -estimate.mScaledLevel));

			int delta = 6;

			for (ActivityManager.RecentTaskInfo task : recentTaskList) { 
			    ComponentName activity = task.baseIntent.getComponent();

		    	Intent default_launcher = mPM.getLaunchIntentForPackage(activity.getPackageName());
				    if (default_launcher != null && !mHomeLauncher.equals(activity.getPackageName())) {
				    	logString += String.format("%s %d ", activity.getPackageName(), delta);
				    	updatePackageRanking(activity.getPackageName(), default_launcher.getComponent().getClassName(), delta--);
				    }
				}

				if (logString.length() > 0)
					mLog.edit().putString(String.valueOf(new Date().getTime()), logString).apply();
			
			// query again only if something was ranked, otherwise this would recurse forever
			if (delta < 6)
				list = queryPackageRanking(estimate);
		}
		
		return list;
	}

	
	/**
	 * Only the single top running task is requested, so at most DELTA[0] is added per call;
	 * reaching the home launcher deletes its key and stops. The log entry is written even when
	 * nothing was ranked, and getLogs later discards such battery-only entries.
	 */
	void updateRankingOfRunningApps(BatteryStatus.BatteryEstimator estimate) 
	{
		List<ActivityManager.RunningTaskInfo> runningTaskList = mAM.getRunningTasks(1);
		if (runningTaskList != null) {
			int i = 0;
			String logString = String.format("%d ", ((estimate.mPlugged > 0) ? estimate.mScaledLevel : -estimate.mScaledLevel));
		    Iterator<ActivityManager.RunningTaskInfo> iterator = runningTaskList.iterator();
			while (iterator.hasNext()) {
				ActivityManager.RunningTaskInfo task = iterator.next();
			    ComponentName activity = task.baseActivity;
		    	Intent default_launcher = mPM.getLaunchIntentForPackage(activity.getPackageName());
		    	
		    	if (default_launcher == null)
		    		continue;
		    	
			    String pkgDefault = default_launcher.getComponent().getClassName();
			    String pkgName = activity.getPackageName();

			    if (mHomeLauncher.equals(pkgName)) {
			    	String key = pkgName + "|||" + pkgDefault;
					    mPackageRankingPreference.edit().remove(key).commit();
					    break;
				}
	
			    if (updatePackageRanking(task.baseActivity.getPackageName(), pkgDefault, DELTA[i])) {
			    	logString += String.format("%s %d ", activity.getPackageName(), DELTA[i++]);
			    } else 
			    	break;
			}

			mLog.edit().putString(String.valueOf(new Date().getTime()), logString).apply();
		}
	}
	
	/**
	 * Requests as many recent tasks as DELTA has weights, so the rank index i stays inside DELTA.
	 * The new ranked order replaces mAppHistory and is persisted at the end.
	 */
	void updateRankingOfRecentApps(BatteryStatus.BatteryEstimator estimate)
	{
		List<ActivityManager.RecentTaskInfo> recentTaskList = mAM.getRecentTasks(DELTA.length, 0);
		// Kept in ranked order, as writeRecentHistory stores the order alone.
		Map<String, Integer> appHistory = new LinkedHashMap<String, Integer>();

		if (recentTaskList != null) {
			int i = 0;
			String logString = String.format("%d ", ((estimate.mPlugged > 0) ? estimate.mScaledLevel : -estimate.mScaledLevel));

			for (int position = 0; position < recentTaskList.size(); position++) {
				ActivityManager.RecentTaskInfo task = recentTaskList.get(position);
			    ComponentName activity = task.baseIntent.getComponent();
		    	String pkgDefault;
		    	String pkgName = activity.getPackageName();
		    	Intent default_launcher = mPM.getLaunchIntentForPackage(pkgName);
		    	if (default_launcher == null)
		    		continue;
		    	pkgDefault = default_launcher.getComponent().getClassName();
	
		    	if (mHomeLauncher.equals(pkgName)) {
		    	    	String key = pkgName + "|||" + pkgDefault;
					mPackageRankingPreference.edit().remove(key).commit();
		    	}
		    	else {
				    // position counts every recent task, skipped ones included, while old is the
				    // stored rank index; an app stored at rank 2 and now at position 3 with i=2
				    // gets DELTA[2]=2, while one now at position 1, or one not stored before, gets
				    // DELTA[0]=12.
				    Integer old = mAppHistory.get(pkgName);
				    int delta;
				    // apps that moved up since the last check get the biggest boost
				    if (old != null && position >= old)
				    	delta = DELTA[i];
				    else
				    	delta = DELTA[0];
				    updatePackageRanking(pkgName, pkgDefault, delta);
				    logString += String.format("%s %d ", activity.getPackageName(), delta);
				    appHistory.put(pkgName, i++);
		    	}
			}

			mLog.edit().putString(String.valueOf(new Date().getTime()), logString).apply();
			mAppHistory = appHistory;
			writeRecentHistory();
		}
	}
	
	/**
	 * Returns the package of the activity that resolves the main HOME intent, or an empty string
	 * when none resolves.
	 */
	private static String getDefaultHome(Context context) {
	    final Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
	    if (res == null || res.activityInfo == null) {
	        return "";
	    }
 
	    return res.activityInfo.packageName;
	}

	
	/**
	 * One parsed log entry: its time in milliseconds, the signed battery level, and the score
	 * added to each package in that pass.
	 */
	static class Log {
		long at;
		Set<String> packages;
		int battery;
		Map<String, Integer> factors;
		
        String getDateTimeInText(Context context) {
        	return Log.getDateTimeInText(context, at);
        }

        String getDateTimeInTextShort(Context context) {
        	return Log.getDateTimeInTextShort(context, at);
        }

		
        static String getDateTimeInText(Context context, long at) {
            return DateUtils.formatDateTime(context, at, 
                    DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_DATE);
        }
    

        static String getDateTimeInTextShort(Context context, long at) {
            return DateUtils.formatDateTime(context, at, 
                    DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_YEAR);	
        }

        /**
         * Adds another entry's per-package scores into this one and takes in packages it lacks;
         * all four collections must be non-null, e.g. {a:12} merged with {a:6, b:2} gives {a:18,
         * b:2}.
         */
        void merge(Log log) {
        	for (String p : log.packages) {
        		if (factors.containsKey(p)) {
        			factors.put(p, factors.get(p) + log.factors.get(p));
        		} else {
        			packages.add(p);
            			factors.put(p, log.factors.get(p));
        		}
        	}
        	packages.addAll(log.packages);
        }
	}
	
	/**
	 * Parses each log entry at or after time and returns them oldest first, removing from storage
	 * those older than time or holding only the battery field. A value reads "battery pkg score
	 * pkg score ...", so packages sit at odd indices with their score right after, e.g. "-40 com.x
	 * 12" gives battery -40 and com.x=12.
	 */
	List<Log> getLogs(long time)
	{

		Set<String> keys = mLog.getAll().keySet();
		List<Log> logs = new ArrayList<Log>();
		
		SharedPreferences.Editor editor = mLog.edit();
		
		for (String key : keys) {
			long at = Long.parseLong(key);
			String s = mLog.getString(key, "");
			String[] splits = s.split(" ");
			
			if (at < time || splits.length <= 1) {
				editor.remove(key);
				continue;
			}

			Log log = new Log();
			log.at = at;
			log.battery = Integer.parseInt(splits[0]);
			log.packages = new HashSet<String>();
			log.factors = new HashMap<String, Integer>();
			for (int i = 1; i < splits.length; i += 2) {
				log.packages.add(splits[i]);
				log.factors.put(splits[i], Integer.parseInt(splits[i + 1]));
			}
			logs.add(log);
		}

		editor.apply();
		
		Collections.sort(logs, new Comparator<Log>() {
		    @Override
		    public int compare(Log a, Log b) {
				if (a.at < b.at)
		        return -1;
				if (a.at > b.at)
		        return +1;
		    return 0;
		}});
		
		return logs;
	}

	
	/**
	 * Deletes log entries older than two days, where 2*24*60*60*1000 = 172,800,000 ms still fits
	 * in int arithmetic before it is subtracted from now.
	 */
	private void clearLog()
	{
		SharedPreferences.Editor editor = mLog.edit();
		Set<String> keys = mLog.getAll().keySet();

		long now = new Date().getTime();
		for (String time : keys) {
			if (Long.parseLong(time) < now - 2 * 24 * 60 * 60 * 1000)
				editor.remove(time);
		}
		editor.apply();
	}
	
    /**
     * Sorts entries by value, highest first, e.g. values 12, 2, 6 come out 12, 6, 2; because the
     * comparator never returns 0, an entry added with a value equal to one already in the set goes
     * after it.
     */
    static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(
            new Comparator<Map.Entry<K, V>>() {
                @Override
                public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                    int res = e2.getValue().compareTo(e1.getValue());
                    return res != 0 ? res : 1; // Special fix to preserve items with equal values
                }
            }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }
    
    public Set<String> getAllKeys() 
    {
		return mPackageRankingPreference.getAll().keySet();
    }
    
    /**
     * Wipes every score, but removes only log entries older than two days.
     */
    public void clear()
    {
    	mPackageRankingPreference.edit().clear().commit();
    	clearLog();
    }
    
    /**
     * Dumps every key with its score, highest first, between two banner lines.
     */
    @Override
    public String toString() {
    	StringBuilder v = new StringBuilder();
    	SortedSet<Map.Entry<String, Integer>> sortedSet = entriesSortedByValues((Map<String, Integer>) mPackageRankingPreference.getAll());
    	v.append("--------------- Ranking --------------" + "\n");
    	for (Map.Entry<String, Integer> entry : sortedSet) {
    		v.append(entry.getKey() + ": " + entry.getValue() + "\n");
    	}
    	v.append("--------------- Ranking --------------" + "\n");

    	return v.toString();
    }
}
