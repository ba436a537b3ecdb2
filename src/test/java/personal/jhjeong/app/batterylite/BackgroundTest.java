/*
 * Exercises the app's background work under Robolectric: the boot receiver, the repeating alarm
 * and the BatteryChecker worker chain with the receivers it registers. Each test first calls
 * Phone.start, then delivers broadcasts or fires alarms by hand and checks preferences, scheduled
 * alarms, history rows, active work and widget views. WorkManager starts workers from the main
 * looper while they run on other threads, so the helpers alternate idling the main looper with
 * short real sleeps and poll until a state appears or a deadline passes.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Phone.start drops the process-wide WorkManager that an earlier test left behind, so these tests
 * do not depend on their order within one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

	/**
	 * Runs the main looper, where WorkManager starts workers, only until this worker is inside its
	 * loop, so that the worker it chains does not start; then waits for it to end. A worker that
	 * chained is gone: REPLACE deletes its record.
	 */
	static void runOnce(Context app, UUID id) throws Exception {
		// Stops as soon as this app has any ScreenStatus receiver, which is taken as the sign that
		// the worker is inside its loop, or as soon as the work has ended; 2000 rounds of about 5
		// ms bound the wait to roughly ten seconds.
		for (int i = 0; i < 2000 && registered(app, ScreenStatus.class).isEmpty() && !ended(app, id); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// This loop no longer idles the main looper, so no chained worker can start while it polls
		// for the end.
		for (int i = 0; i < 2000; i++) {
			if (ended(app, id))
				return;
			Thread.sleep(5);
		}
		throw new AssertionError("the worker did not finish");
	}

	/**
	 * The receivers of this type that this app has registered now (a worker of an earlier test's
	 * app may still be running in this JVM).
	 */
	static List<BroadcastReceiver> registered(Context app, Class<?> type) {
		List<BroadcastReceiver> receivers = new ArrayList<>();
		// Keeps a registration only when it was made through this application's base context; the
		// list is empty when none matches.
		for (ShadowApplication.Wrapper wrapper : shadowOf((Application) app).getRegisteredReceivers())
			if (type.isInstance(wrapper.broadcastReceiver) && wrapper.context == ((Application) app).getBaseContext())
				receivers.add(wrapper.broadcastReceiver);
		return receivers;
	}

	/** Runs the main looper until the given receivers are registered or gone, as wanted. */
	static boolean await(BooleanSupplier wanted) throws InterruptedException {
		// The deadline is ten seconds of real time, and the supplier is checked before each idle.
		// The final check is returned, so a caller can assert it or ignore a timeout.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !wanted.getAsBoolean();) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
		return wanted.getAsBoolean();
	}

	/**
	 * On a phone SystemClock.sleep takes real time; under Robolectric it only moves the fake clock,
	 * so a worker races through its loop. From here on in this test, each sleep off the main thread
	 * also takes this many real milliseconds.
	 */
	static void sleepsTakeRealTime(long millis) throws ReflectiveOperationException {
		Class<?> listener = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
		// The proxy treats every listener call alike, whatever its method or arguments.
		// Main-thread calls are skipped so that idling the looper stays fast, and an interrupt is
		// restored rather than lost.
		Object sleeper = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (proxy, method, args) -> {
			try {
				if (Looper.myLooper() != Looper.getMainLooper())
					Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		// addListener is static and not public, so it is opened with setAccessible and invoked
		// with a null receiver.
		Method add = ShadowPausedSystemClock.class.getDeclaredMethod("addListener", listener);
		add.setAccessible(true);
		add.invoke(null, sleeper);
	}

	static boolean ended(Context app, UUID id) throws Exception {
		// Blocks on the future. A null WorkInfo means WorkManager keeps no record of the id, and
		// isFinished is true for succeeded, failed and cancelled work.
		WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(id).get();
		return info == null || info.getState().isFinished();
	}

	static int rows(Cursor cursor, int status) {
		int rows = 0;
		// Counts the rows whose third column equals the status. An empty cursor gives 0, because
		// isAfterLast is already true. The cursor is closed here, so each caller passes a fresh
		// query.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			rows += cursor.getInt(2) == status ? 1 : 0;
		cursor.close();
		return rows;
	}

	static View chargingWidget(Context app) {
		// commit writes synchronously, so level 50, AC and temperature 250 are stored before the
		// widget is created.
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", 50).putInt("mPlugged", AC)
				.putInt("mTemperature", 250).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("doAnimation", true).commit();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(BatteryWidget.class, R.layout.widget));
	}

	@Test
	public void bootPurgesRemovedAppsStartsTheCheckerAndRegistersTheAlarm() {
		Context app = Phone.start(50, 0, 250);
		app.getSharedPreferences("packageList", 0).edit().putInt(app.getPackageName() + "||Main", 5)
				.putInt("com.example.removed||Main", 7).commit();

		// Booting twice checks that a second boot replaces the checker work and the alarm instead
		// of adding a second one.
		new BootCompletion().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		new BootCompletion().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(Collections.singleton(app.getPackageName() + "||Main"),
				app.getSharedPreferences("packageList", 0).getAll().keySet());
		assertEquals(1, BatteryChecker.getActiveWorks(app).size());
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals("registering again replaces the alarm", 1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).type);
		// 15 × 60 × 1000 = 900000 ms, which is a fifteen-minute repeat on the elapsed-realtime
		// clock.
		assertEquals(15 * 60 * 1000L, alarms.get(0).interval);

		// the kept scores fade once a day, however often they are degraded
		new EventFileAdapter(app).degradeAll();
		new EventFileAdapter(app).degradeAll();
		assertEquals(3, app.getSharedPreferences("packageList", 0).getInt(app.getPackageName() + "||Main", 0));
	}

	@Test
	public void alarmRecordsTheBatteryAndRestartsTheChecker() throws Exception {
		Context app = Phone.start(50, 0, 250);
		BatteryAlarm.registerAlarm(app);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// Sends the alarm's PendingIntent directly, as AlarmManager would when the alarm goes off;
		// idling the main looper then delivers what it started.
		shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		EventSQLiteAdapter history = new EventSQLiteAdapter(app).open();
		assertEquals(1, history.queryBattery().getCount());
		history.close();
		assertEquals(1, BatteryChecker.getActiveWorks(app).size());
	}

	@Test
	public void checkerAnimatesChargingWidgetsForItsLifeThenChains() throws Exception {
		Context app = Phone.start(50, AC, 250);
		View widget = chargingWidget(app);
		BatteryChecker.startWorker(app);
		UUID first = BatteryChecker.getActiveWorks(app).get(0).getId();

		// runOnce halts before the chained worker starts, so the checks below see the widget and
		// the frame index exactly as the first worker left them.
		runOnce(app, first);
		// every 2 s for 540 s: 270 frames, the last one the fifth, and the next index back at 0
		assertEquals(R.drawable.battery95_100, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.Battery)));
		assertEquals(0, new BatteryPreferences.BatteryPreferencesHelper(app).getBatteryChargingId());
		List<WorkInfo> next = BatteryChecker.getActiveWorks(app);
		assertEquals(1, next.size());
		// The remaining active work has a new id, because chaining replaced the first worker's
		// record.
		assertNotEquals(first, next.get(0).getId());
	}

	@Test
	public void checkerWithTheScreenOffLeavesTheWidgetsAlone() throws Exception {
		Context app = Phone.start(50, AC, 250);
		View widget = chargingWidget(app);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		BatteryChecker.startWorker(app);

		runOnce(app, BatteryChecker.getActiveWorks(app).get(0).getId());
		// With the phone not interactive, the widget keeps battery45_55 and the frame index stays
		// 0, unlike the animated run above.
		assertEquals(R.drawable.battery45_55, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.Battery)));
		assertEquals(0, new BatteryPreferences.BatteryPreferencesHelper(app).getBatteryChargingId());
	}

	@Test
	public void startingAgainReplacesTheChainAndAStoppedWorkerDoesNotChain() throws Exception {
		Context app = Phone.start(50, 0, 250);
		BatteryChecker.startWorker(app);
		UUID first = BatteryChecker.getActiveWorks(app).get(0).getId();
		// A second start, here with an argument, replaces the first chain rather than running
		// beside it.
		BatteryChecker.startWorker(app, "test");
		List<WorkInfo> active = BatteryChecker.getActiveWorks(app);
		assertEquals(1, active.size());
		assertNotEquals(first, active.get(0).getId());

		Phone.stopChecker(app);
		// The worker is built outside WorkManager, with a fresh id, no input and an inline
		// executor. Calling stop before doWork models a worker that has been told to stop, and it
		// is expected to succeed without enqueueing new work.
		BatteryChecker worker = new BatteryChecker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
				Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null,
				null, null));
		worker.stop();
		assertEquals(ListenableWorker.Result.success(), worker.doWork());
		assertTrue(BatteryChecker.getActiveWorks(app).isEmpty());
	}

	@Test
	public void screenOffIsRecordedByTheCheckerThatTheAlarmStartsInPlaceOfARunningOne() throws Exception {
		Context app = Phone.start(50, 0, 250);
		// With 200 real ms per sleep, the first checker stays in its loop long enough for the
		// alarm below to fire while it runs.
		sleepsTakeRealTime(200);
		new BootCompletion().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(await(() -> registered(app, BatteryStatus.class).size() == 1
				&& registered(app, ScreenStatus.class).size() == 1));
		BroadcastReceiver firstBattery = registered(app, BatteryStatus.class).get(0);
		BroadcastReceiver firstScreen = registered(app, ScreenStatus.class).get(0);

		// the repeating alarm fires while the first checker is inside its loop: REPLACE starts another
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).operation.send();
		// Both of the first receivers gone and exactly one new BatteryStatus registered means that
		// the first checker stopped and its replacement is running.
		assertTrue(await(() -> !registered(app, BatteryStatus.class).contains(firstBattery)
				&& !registered(app, ScreenStatus.class).contains(firstScreen)
				&& registered(app, BatteryStatus.class).size() == 1));
		// ScreenStatus may register after BatteryStatus, so this waits once more; the assertions
		// after the broadcast show whether it did.
		await(() -> !registered(app, ScreenStatus.class).isEmpty());

		// The phone is set non-interactive before the broadcast, so any code that reads the screen
		// state sees it off.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The default of true makes a missing key fail the check.
		assertFalse(app.getSharedPreferences("battery", 0).getBoolean("screenStatus", true));
		EventSQLiteAdapter history = new EventSQLiteAdapter(app).open();
		// The rows with status 0 in the screen table are the recorded screen-off events.
		assertTrue(rows(history.queryScreen(), 0) > 0);
		history.close();

		Phone.stopChecker(app);
		assertTrue("a stopped checker unregisters its screen receiver",
				await(() -> registered(app, ScreenStatus.class).isEmpty()));
	}
}
