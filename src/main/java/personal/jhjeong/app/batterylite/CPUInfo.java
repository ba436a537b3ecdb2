/*
 * Samples CPU usage and frequency from /proc and sysfs. The constructor reads the minimum and
 * maximum frequency and the cpuinfo text once, and counts cores. Each update() reads the current
 * frequency, then /proc/stat. It computes user and system percentages for ticks since the previous
 * call, for the aggregate, cpu0 and cpu1 in slots 0 to 2, plus a copy scaled by current over
 * maximum frequency. Because the stored counters start at zero, the first update measures since
 * boot.
 */
package personal.jhjeong.app.batterylite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CPUInfo {
	/**
	 * Shared by all instances and set by each constructor from the cpuinfo text; 0 until one
	 * succeeds.
	 */
	static int nCore;

	int[] mSystemPercent;
	int[] mUserPercent;

	int[] mScaledSystemPercent;
	int[] mScaledUserPercent;

	int mMinFreq;
	int mMaxFreq;
	int mHz = 0;
	static String mCPUInfo;

	long[] mUser;
	long[] mSystem;
	long[] mTotal;

	static String TAG = "CPUInfo";

	public CPUInfo() {
		super();

		mMinFreq = getMinHZ();
		mMaxFreq = getMaxHZ();

		// read cpu model
		try {
			File fCpuInfo = new File("/proc/cpuinfo");

			// Use a very large buffer and read quickly instead of using
			// BufferedReader
			FileInputStream f = new FileInputStream(fCpuInfo);
			// Only one read of up to 4096 bytes is taken, so the core count covers only the
			// "processor" entries within that text.
			byte[] bytes = new byte[4096];
			f.read(bytes);
			mCPUInfo = new String(bytes);
			f.close();

			String tmp[] = mCPUInfo.split("processor");
			// Splitting on "processor" yields one more piece than matches, so four entries give
			// five pieces and nCore 4.
			nCore = tmp.length - 1;

		} catch (FileNotFoundException e) {
			mCPUInfo = "No CPU information available";
		} catch (IOException e) {
			mCPUInfo = "Blocked from access CPU information";
		}

		// Arrays hold five slots, though updates write only slots 0 to 2.
		mUser = new long[5];
		mSystem = new long[5];
		mTotal = new long[5];
		mSystemPercent = new int[5];
		mUserPercent = new int[5];
		mScaledSystemPercent = new int[5];
		mScaledUserPercent = new int[5];
	}

	public void update() {
		// The frequency is read first so that the scaled percentages use the current value.
		getHZ();
		getPercent();
	}

	private void getHZ() {
		try {
			String line;
			BufferedReader br = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"),
					32);
			line = br.readLine();
			br.close();
			if (line != null) {
				mHz = Integer.parseInt(line);
			}
		} catch (IOException e) {
			// file not found
			mHz = 0;
		}
	}

	/**
	 * Get minimum cpu frequency from system variable
	 * 
	 * @return min cpu frequency
	 */
	private int getMinHZ() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"),
					32);
			String line = br.readLine();
			if (line != null) {
				br.close();
				return Integer.parseInt(line);
			}
			br.close();
		} catch (IOException e) {
		}

		// Falls back to 1000000 when the file is missing or empty. getMaxHZ has the same fallback,
		// and its value is the divisor for scaling.
		return 1000000;
	}

	/**
	 * Get maximum cpu frequency from system variable
	 * 
	 * @return max cpu frequency
	 */
	int getMaxHZ() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"),
					32);
			String line = br.readLine();
			if (line != null) {
				br.close();
				return Integer.parseInt(line);
			}
			br.close();
		} catch (IOException e) {
		}

		return 1000000;
	}

	/**
	 * update cpu percentage of user and system for overall, cpu0 and cpu1
	 * 
	 */
	private void getPercent() {
		try {
			String line;
			BufferedReader br = new BufferedReader(
					new FileReader("/proc/stat"), 512);
			line = br.readLine();
			Log.i(TAG, line);
			if (line != null && line.startsWith("cpu")) {
				// With a limit of 9, the tokens are the label, then user, nice, system, idle,
				// iowait, irq and softirq at indexes 1 to 7, with any remaining fields joined at
				// index 8.
				String[] toks = line.trim().split("[ ]+", 9);
				updateStats(toks, 0);
			} else {
				mSystemPercent[0] = 0;
				mUserPercent[0] = 0;
				mScaledSystemPercent[0] = 0;
				mScaledUserPercent[0] = 0;
				br.close();
				return;
			}

			line = br.readLine();
			if (line != null && line.startsWith("cpu0")) {
				String[] toks = line.trim().split("[ ]+", 9);
				updateStats(toks, 1);
			} else {
				// no per-core stats
				if (nCore == 1) {
					mSystemPercent[1] = mSystemPercent[0];
					mUserPercent[1] = mUserPercent[0];
					mScaledSystemPercent[1] = mScaledSystemPercent[0];
					mScaledUserPercent[1] = mScaledUserPercent[0];
				} else {
					mSystemPercent[1] = 0;
					mUserPercent[1] = 0;
					mScaledSystemPercent[1] = 0;
					mScaledUserPercent[1] = 0;
				}
				br.close();
				return;
			}

			line = br.readLine();
			if (line != null && line.startsWith("cpu1")) {
				String[] toks = line.trim().split("[ ]+", 9);
				updateStats(toks, 2);
			} else {
				mSystemPercent[2] = 0;
				mUserPercent[2] = 0;
				mScaledSystemPercent[2] = 0;
				mScaledUserPercent[2] = 0;
				br.close();
				return;
			}

			br.close();
		} catch (IOException e) {
		}
	}

	private void updateStats(String[] toks, int i) {
		// User is user+nice, system is system+irq+softirq, and total adds idle and iowait.
		// Percentages come from deltas against the stored counters, and the counters are then
		// replaced.
		long newUser = Long.parseLong(toks[1]) + Long.parseLong(toks[2]);
		long newSystem = Long.parseLong(toks[3]) + Long.parseLong(toks[6])
				+ Long.parseLong(toks[7]);
		long newTotal = newUser + newSystem + Long.parseLong(toks[4])
				+ Long.parseLong(toks[5]);

		final long user = newUser - mUser[i];
		final long system = newSystem - mSystem[i];
		final long total = newTotal - mTotal[i];

		mUser[i] = newUser;
		mSystem[i] = newSystem;
		mTotal[i] = newTotal;

		// If no ticks have elapsed, the percentages are zero and no division by zero occurs. For
		// example, deltas of user 30, system 10 and total 200 give 15% and 5%. At 800000 current
		// and 1600000 maximum, scaled user is 15*800000/1600000 = 7 after truncation.
		if (total > 0) {
			mSystemPercent[i] = Math.max(0, (int) (system * 100 / total));
			mUserPercent[i] = Math.max(0, (int) (user * 100 / total));
			if (mHz != 0) {
				mScaledSystemPercent[i] = mSystemPercent[i] * mHz / mMaxFreq;
				mScaledUserPercent[i] = mUserPercent[i] * mHz / mMaxFreq;
			} else {
				mScaledSystemPercent[i] = mSystemPercent[i];
				mScaledUserPercent[i] = mUserPercent[i];
			}
		} else {
			mSystemPercent[i] = 0;
			mUserPercent[i] = 0;
			mScaledSystemPercent[i] = 0;
			mScaledUserPercent[i] = 0;
		}
	}

	static int mThreshold;
}
