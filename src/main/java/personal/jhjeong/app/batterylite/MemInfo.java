/*
 * Reports device memory in kilobytes: the total from the MemTotal line of /proc/meminfo and the
 * available amount from ActivityManager. The constructor stores the total in mTotalMemory, but
 * getTotalMemoryInKB reads the file again on each call.
 */
package personal.jhjeong.app.batterylite;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
	int mTotalMemory;
	ActivityManager mActivityManager;
	MemoryInfo mMemoryInfo;
	
	MemInfo(Context ctx) {
		mActivityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		mMemoryInfo = new MemoryInfo();
		mTotalMemory = getTotalMemory();
	}
	
	/**
	 * Splits a line such as "MemTotal:  2048000 kB" on runs of spaces into "MemTotal:", "2048000"
	 * and "kB", then returns index 1. It returns 0 if no line matches or the read fails.
	 */
	int getTotalMemory() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 512)) {
			for (String line = reader.readLine(); ; line = reader.readLine()) {
				if(line != null) {
					if(line.startsWith("MemTotal")) {
						String totalMem[] = line.trim().split("[ ]+", 3);
						return Integer.parseInt(totalMem[1]);
					}
				} else {
					return 0;
				}
			}
		} catch(IOException e) {
			Log.e("CPUInfo", e.toString());
			e.printStackTrace();
		}
		
		return 0;
	}
	
	int getAvailableMemoryInKB() {
		mActivityManager.getMemoryInfo(mMemoryInfo);
		// availMem is in bytes; dividing by 1024 gives kilobytes before the narrowing to int.
		return (int)(mMemoryInfo.availMem / 1024L);
	}
	
	// MemTotal is already in kB.
	int getTotalMemoryInKB() {
		return getTotalMemory();
	}
}
