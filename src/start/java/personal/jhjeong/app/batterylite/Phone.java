package personal.jhjeong.app.batterylite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of a phone that the app takes for granted and Robolectric does not give: the sticky
 * battery broadcast, a home launcher, and the manifest's content provider created at process
 * start (it initialises WorkManager).
 */
public class Phone {
	static final ComponentName HOME = new ComponentName("com.example.home", "com.example.home.Launcher");

	/** Starts the phone with the given battery state; plugged is 0 or a BATTERY_PLUGGED_* value. */
	public static Context start(int level, int plugged, int temperature) {
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(HOME);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(HOME, home);
		try {
			// Robolectric keeps the process-wide WorkManager of an earlier test in this JVM, bound to
			// that test's application; a new process has none, so its work is stopped and it is dropped.
			WorkManager.getInstance(app);
			stopChecker(app);
			clear(WorkManagerImpl.class, "sDefaultInstance");
			WorkManagerImpl.setDelegate(null);
			clear(AppInitializer.class, "sInstance");
		} catch (IllegalStateException notYetCreated) {
			// the first start in this JVM
		}
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1536L * 1024 * 1024;
		memory.totalMem = 4096L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		battery(level, plugged, temperature);
		return app;
	}

	/**
	 * Ends the checker worker chain. Under Robolectric SystemClock.sleep advances the shared fake
	 * clock, so a running checker makes that clock jump by minutes: tests that time the app's own
	 * timers stop the chain first.
	 */
	public static void stopChecker(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);
		try {
			for (int i = 0; i < 100; i++) {
				workManager.cancelAllWork().getResult().get();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
				if (BatteryChecker.getActiveWorks(context).isEmpty())
					return;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("the checker chain did not stop");
	}

	static void clear(Class<?> type, String staticField) {
		try {
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The battery broadcast, sticky as the system sends it. */
	public static Intent battery(int level, int plugged, int temperature) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_STATUS, level == 100 && plugged > 0
						? BatteryManager.BATTERY_STATUS_FULL
						: plugged > 0 ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		return battery;
	}

	/** Starts the activity that the launcher starts for this app, as the launcher does. */
	public static Activity launch(Context context) throws ClassNotFoundException {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}
}
