package personal.jhjeong.app.batterylite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkManager;

/**
 * Under Robolectric SystemClock.sleep advances the shared fake clock, so a running checker worker
 * makes the clock jump by minutes. Tests that time the screen's own timers stop the chain first.
 */
class Checker {
	static void stop(Context context) throws Exception {
		WorkManager workManager = WorkManager.getInstance(context);
		for (int i = 0; i < 100; i++) {
			workManager.cancelAllWork().getResult().get();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			if (BatteryChecker.getActiveWorks(context).isEmpty())
				return;
		}
		throw new AssertionError("the checker chain did not stop");
	}
}
