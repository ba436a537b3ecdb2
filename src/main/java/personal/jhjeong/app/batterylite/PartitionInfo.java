/*
 * Static storage helpers. They read free and total byte counts of a mount point through StatFs,
 * and locate a secondary SD card from /etc/vold.fstab. They also report total and usable space for
 * each app external cache directory, and format byte counts with B, K, M or G. Failures give 0,
 * null or zero-filled entries rather than exceptions.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PartitionInfo {
	static final int ERROR = -1;
	static final long INTERVAL = 5 * 60 * 1000; // 5mins
	
	/**
	 * A null mount point or a StatFs failure gives 0. Both factors are widened to long before
	 * multiplying, so large volumes do not overflow int.
	 */
	static long getAvailableSize(String mountPoint) {
		if (mountPoint == null) return 0;

		try {
			StatFs stat = new StatFs(mountPoint);
			return ((long) stat.getBlockSize())	* ((long) stat.getAvailableBlocks());
		} catch (Exception e) {}
		
		return 0;
	}

	static long getTotalSize(String mountPoint) {
		if (mountPoint == null) return 0;

		try {
			StatFs stat = new StatFs(mountPoint);
			return ((long) stat.getBlockSize())	* ((long) stat.getBlockCount());
		} catch (Exception e) {}
		
		return 0;
	}
	
	public static String getSDCardPath() {
		// Vold step
		/*
		 * 1. get internal card path
		 * 2. read vold.fstab searching entries with 'dev_mount'
		 * 3. get path line at .getBlockCount() > 0
		 */
		String intCard = null;
		File intCardDir = Environment.getExternalStorageDirectory();
		
		if(intCardDir != null && intCardDir.getAbsolutePath() != null) {
			intCard = intCardDir.getAbsolutePath();
		} else {
			intCard = ""; // empty
		}
		
		ArrayList<String> extSDCardPaths = new ArrayList<String>();

		try {
			final BufferedReader systemFile = new BufferedReader(new FileReader("/etc/vold.fstab"), 1024);

			for (String line = systemFile.readLine(); line != null; line = systemFile.readLine()) {
				if (line.startsWith("dev_mount")) {
					// In a line such as "dev_mount sdcard /mnt/sdcard auto /devices/x", token 2 is
					// the mount point; the limit of 4 leaves the rest in the last token. A path
					// equal to the primary storage path, ignoring case, is skipped.
					final String[] tokens = line.trim().split("[ ]+", 4);
					if(tokens.length > 2 && tokens[2] != null && tokens[2].compareToIgnoreCase(intCard) != 0)
						extSDCardPaths.add(tokens[2]);
				}
			}
			systemFile.close();

			for (String value : extSDCardPaths) {
				// An absent or unmounted path makes StatFs throw; the search goes on with the next.
				try {
					StatFs stat = new StatFs(value);
					long blockSize = stat.getBlockSize();
					long blockCount = stat.getBlockCount();
					// Returns the first candidate, in file order, that reports a nonzero total
					// size.
					if (blockCount * blockSize > 0) {
						return value;
					}
				} catch (IllegalArgumentException e) {
				}
			}
		} catch (final IOException | IllegalArgumentException e) {
		}

		// A missing or unreadable fstab, or no usable candidate, gives null.
		return null;
	}
	
	// get total A/A size of external memory
	public static long[] getStorageSizes(Context ctx) {
		File[] dirs = ContextCompat.getExternalCacheDirs(ctx);
		// Holds pairs of total and usable space. The index advances only for non-null directories,
		// so results are packed at the front. For example, directories A, null and B give totA,
		// useA, totB, useB, 0, 0.
		long[] sizes = new long[dirs.length * 2];
		Arrays.fill(sizes, 0L);

		int i = 0;
		for(File iter : dirs) {
			if(iter != null) {
				sizes[i++] = iter.getTotalSpace();
				sizes[i++] = iter.getUsableSpace();
			}
		}
		
		return sizes;
	}
	
	/**
	 * ERROR (-1) gives "!", and each step divides by 1024 with truncation. For example, 1536 gives
	 * "1K", and 5368709120 becomes 5120 M, then 5120*10/1024 = 50, which gives "5.0G".
	 */
	public static String formatSize(long size) {
		String suffix = "B";
	
		if(size == ERROR)
			return "!";

		if(size >= 1024) {
			suffix = "K";
			size /= 1024;
			if(size >= 1024) {
				suffix = "M";
				size /= 1024;
				if(size >= 1024) {
					suffix = "G";
					return (size * 10 / 1024) / 10.0 + suffix;
				}
			}
		}
	
		return size + suffix;
	}
}
