/*
 * Keeps a usage score for each package and class pair in the "packageList" preferences, keyed as
 * package + "||" + class. Updates add 3, 2 or 1 points, except that an entry for the default home
 * package is deleted instead. Queries read all entries, sort them by falling score and split each
 * key back into its two names. degradeAll decays scores at most once a day, and purge drops
 * entries whose package is no longer installed.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class EventFileAdapter {

	static final String TAG = "EventFileAdapter";
	static final int[] DELTA = {9, 2, 1};
	Context mContext;
	SharedPreferences mPackageRankingPreference;
	String mHomeLauncher;
	
	/** Keeps a usage ranking of package/class pairs in shared preferences.
	 * 
	 * @param context context
	 */
	public EventFileAdapter(Context context) {
		mContext = context;
		mPackageRankingPreference = mContext.getSharedPreferences("packageList", Context.MODE_PRIVATE);
		mHomeLauncher = BatteryStatus.getDefaultHome(mContext);
	}
	
	public void updatePackageRankingAsFirst(String pn, String cn) {
		updatePackageRanking(pn, cn, 3);
	}
	
	public void updatePackageRankingAsSecond(String pn, String cn) {
		updatePackageRanking(pn, cn, 2);
	}
	
	public void updatePackageRankingAsThird(String pn, String cn) {
		updatePackageRanking(pn, cn, 1);
	}
	
	public void updatePackageRanking(String pn, String cn, int d) {
		if (mHomeLauncher.equals(pn)) {
			String key = pn + "||" + cn;
			mPackageRankingPreference.edit().remove(key).commit();
		} else {
			// Read-then-write: a missing key counts as 0, so a first update through
			// updatePackageRankingAsFirst stores 3.
			int score = getRanking(pn, cn) + d;
			String key = pn + "||" + cn;
			mPackageRankingPreference.edit().putInt(key, score).commit();
		}
	}
	
	int getRanking(String pn, String cn) {
		return getRanking(pn + "||" + cn);
	}
	
	protected int getRanking(String s) {
		return mPackageRankingPreference.getInt(s, 0);
	}

	public List<String[]> queryPackageRanking() {
		// Default cap of 8 entries.
		return queryPackageRanking(8);
	}
	
	@SuppressWarnings("unchecked")
	public List<String[]> queryPackageRanking(int max) {
		List<String[]> ret = new ArrayList<String[]>();
		// The unchecked cast assumes every stored value is an Integer, which holds while only
		// putInt writes this file.
		SortedSet<Map.Entry<String, Integer>> sortedEntries = entriesSortedByValues((Map<String, Integer>) mPackageRankingPreference.getAll());
		for (Map.Entry<String, Integer> sortedEntry : sortedEntries) {
			// Yields {package, class}; a name containing "||" would split into more parts.
			ret.add(sortedEntry.getKey().split("\\|\\|"));
			// The check runs after adding, so a max of 8 yields up to 8 entries. A max of 0 or
			// less still yields one entry when the file is not empty.
			if (max-- <= 1) break;
		}
		return ret;
	}
	
	static <K,V extends Comparable<? super V>>
	SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
		SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(
				new Comparator<Map.Entry<K,V>>() {
                     @Override
                     public int compare(Map.Entry<K, V> arg0, Map.Entry<K, V> arg1) {
                    	 // Arguments are reversed to sort by descending score.
                    	 int res = arg1.getValue().compareTo(arg0.getValue());
                    	 // Never returning 0 keeps equal scores as separate set members instead of
                    	 // dropping them as duplicates. Ties land after those already added, in
                    	 // the map's iteration order.
                    	 return res == 0 ? 1 : res;
                     }
				}
		);
		sortedEntries.addAll(map.entrySet());
		return sortedEntries;
	}

	/**
	 * Runs only when more than a day has passed since "dueTime", which is kept in a file of its own,
	 * as every key of the ranking file is read as a score. Each score is cut to three quarters with
	 * a floor of 1, so 10 becomes 7 and 1 stays 1.
	 */
	public void degradeAll() {
		long now = new Date().getTime();
		SharedPreferences due = mContext.getSharedPreferences("packageListDue", Context.MODE_PRIVATE);
		long last = due.getLong("dueTime", 0);
		
		// With no stored dueTime, last is 0, so the first call always decays. The constant
		// 24*60*60*1000 = 86,400,000 ms fits in an int.
		if (now - last > 24*60*60*1000) {
			SharedPreferences.Editor editor = mPackageRankingPreference.edit();
			Map<String, ?> all = mPackageRankingPreference.getAll();
			// The Integer cast relies on all values being scores. Integer division applies, so 5
			// becomes 3.
			for (String key : all.keySet())
				editor.putInt(key, Math.max(((Integer)all.get(key)).intValue()*3/4, 1));
			
			editor.commit();
			// Stamped only after the decayed scores are committed.
			due.edit().putLong("dueTime", now).commit();
		}
	}

	public void purge(PackageManager pm) {
		SharedPreferences.Editor editor = mPackageRankingPreference.edit();
		Map<String, ?> all = mPackageRankingPreference.getAll();
		// Removals go to the editor, not to the map being iterated, so the loop is unaffected; one
		// commit applies them all.
		for (String key : all.keySet()) {
			// The package name is the text before the first "||".
			String pn = key.split("\\|\\|")[0];
			try {
				// Serves only as an existence check: a missing package throws
				// NameNotFoundException, and the entry is queued for removal.
				pm.getPackageInfo(pn, PackageManager.GET_GIDS);
			} catch (PackageManager.NameNotFoundException e) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public String toString() {
		StringBuilder sb = new StringBuilder();
        SortedSet<Map.Entry<String, Integer>> sortedEntries = entriesSortedByValues((Map<String, Integer>) mPackageRankingPreference.getAll());
        sb.append("--------------- Ranking --------------\n");
		for (Map.Entry<String, Integer> sortedEntry : sortedEntries) {
			// Entries appear in the same descending-score order as queryPackageRanking, with no
			// cap.
			sb.append(sortedEntry.getKey() + ": " + sortedEntry.getValue() + "\n");
		}
		sb.append("--------------- Ranking --------------\n");
		return sb.toString();
	}
}
