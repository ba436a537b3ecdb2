/*
 * Tests how BatteryStatus reacts to battery broadcasts. The tests cover the stored level and plug
 * state, the history tables and their pruning, and the learned seconds-per-percent rates for drain
 * and charge. They also cover app usage scores, widget, toast and notification updates, and
 * opening the main screen when the phone is plugged in. Each test starts a fresh Phone, hands
 * broadcasts straight to a new BatteryStatus, and moves Robolectric's clock between them with
 * later, so every rate comes from fake elapsed time. Results are read back from the preferences,
 * the history database, the BatteryEstimator and the shadows.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {
	static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

	/** Delivers the battery broadcast to BatteryStatus, as its registered receiver gets it. */
	static void broadcast(Context app, int level, int plugged, int temperature) {
		// A new receiver takes each broadcast, so whatever carries over between calls must live
		// outside the receiver object.
		new BatteryStatus().onReceive(app, Phone.battery(level, plugged, temperature));
	}

	static void later(Duration time) {
		// Moves the fake clock without any real waiting, so hours or days of battery life cost
		// nothing.
		ShadowSystemClock.advanceBy(time);
	}

	static void assertOneRowInEachTable(Context app) {
		// Expects exactly one row in each of the battery, screen, wifi and cpu history tables.
		EventSQLiteAdapter history = new EventSQLiteAdapter(app).open();
		for (Cursor rows : new Cursor[] {history.queryBattery(), history.queryScreen(), history.queryWifi(),
				history.queryCPU()}) {
			assertEquals(1, rows.getCount());
			rows.close();
		}
		history.close();
	}

	static SharedPreferences battery(Context app) {
		return app.getSharedPreferences("battery", 0);
	}

	static void homeInFront(Context app, ComponentName top) {
		// The shadow ActivityManager then reports this one task as running, with the given
		// component as both its top and base activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void broadcastStoresTheEstimateAndWritesTheHistoryRows() {
		Context app = Phone.start(57, 0, 250);
		broadcast(app, 57, 0, 250);

		assertEquals(57, battery(app).getInt("mScaledLevel", 0));
		assertEquals(0, battery(app).getInt("mPlugged", -1));
		// 57 × 960 / 60 = 912, the level times the starting rate of 960 seconds a percent, divided
		// by 60.
		assertEquals(57 * 960 / 60, battery(app).getInt("mTime", 0));
		assertOneRowInEachTable(app);
	}

	@Test
	public void fullBatteryPrunesRowsOlderThanTheKeptHistory() {
		Context app = Phone.start(90, AC, 250);
		broadcast(app, 90, AC, 250);
		SQLiteDatabase db = app.openOrCreateDatabase(EventSQLiteAdapter.DB_NAME, 0, null);
		ContentValues values = new ContentValues();
		// Ages every row directly in the database by setting its time 51 hours back. The
		// full-battery broadcast must then prune them, leaving only its own new row in each table.
		values.put(EventSQLiteAdapter.KEY_TIME, System.currentTimeMillis() - 51 * 60 * 60 * 1000L);
		for (String table : new String[] {"battery", "screen", "wifi", "cpu"})
			db.update(table, values, null, null);
		db.close();
		broadcast(app, 100, AC, 250);

		assertOneRowInEachTable(app);
	}

	@Test
	public void efficiencyIsLearnedFromThreeHoursToFiveDaysOfDischarge() {
		Context app = Phone.start(91, AC, 250);
		broadcast(app, 91, AC, 250);
		// Unplugging at 91 opens the discharge period. The level then falls to 89 over 20 + 5 +
		// 215 minutes, which is 240 minutes or 14400 s.
		broadcast(app, 91, 0, 250);
		later(Duration.ofMinutes(20));
		broadcast(app, 90, 0, 250);
		later(Duration.ofMinutes(5));
		broadcast(app, 89, 0, 250);
		// A repeated broadcast at the same level must not restart the period.
		broadcast(app, 89, 0, 250);
		assertEquals("the discharge period starts on unplugging", 91, battery(app).getInt("unpluggedPercent", 0));
		later(Duration.ofMinutes(4 * 60 - 25));
		broadcast(app, 89, AC, 250);
		// 14400 s over 2 % is 7200 s a percent, clamped to 1.2 x 960 = 1152, weighted 1/16
		assertEquals((960 * 15 + 1152) / 16, battery(app).getInt("seconds_per_percent", 0));
		// Plugging in closes the period and clears its start level back to 0.
		assertEquals(0, battery(app).getInt("unpluggedPercent", -1));

		broadcast(app, 60, 0, 250);
		later(Duration.ofHours(2));
		broadcast(app, 50, AC, 250);
		assertEquals("under three hours teaches nothing", 972, battery(app).getInt("seconds_per_percent", 0));

		broadcast(app, 50, 0, 250);
		later(Duration.ofDays(6));
		broadcast(app, 10, AC, 250);
		assertEquals("over five days teaches nothing", 972, battery(app).getInt("seconds_per_percent", 0));
	}

	@Test
	public void appUsageIsRankedFromTheRunningAndRecentTasks() {
		Context app = Phone.start(70, 0, 250);
		// The game is registered as a launcher activity, shown as the running top task, and given
		// as the only recent task, so one broadcast sees it both ways.
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		homeInFront(app, game);
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.baseIntent = new Intent().setComponent(game);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(Collections.singletonList(recent));

		broadcast(app, 70, 0, 250);

		// The score key joins package and class with three bars.
		assertEquals(TodayUsage.DELTA[0] * 2, app.getSharedPreferences(TodayUsage.FILE, 0)
				.getInt("com.example.game|||com.example.game.Main", 0));
	}

	@Test
	public void changesRefreshWidgetsToastAndNotification() {
		Context app = Phone.start(51, 0, 250);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Turns on broadcastLevel and notifyStatus. The test then expects widget text on each
		// broadcast, a toast at multiples of ten, and a status notification.
		prefs.edit().putBoolean("broadcastLevel", true).putBoolean("notifyStatus", true).commit();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(BatteryWidget.class, R.layout.widget);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		broadcast(app, 51, 0, 250);
		assertEquals("51", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.Left)).getText().toString());
		assertNull("51 is no multiple of ten", ShadowToast.getLatestToast());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		broadcast(app, 50, 0, 250);
		assertEquals("50", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.Left)).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("50%, "));

		// Cancelling first means that any notification counted below comes from the broadcasts
		// that follow.
		notifications.cancelAll();
		broadcast(app, 50, 0, 270);
		assertEquals("2 degrees is no change", 0, shadowOf(notifications).getAllNotifications().size());
		// At 310, six degrees above the 250 of the first broadcasts, a notification is posted
		// again.
		broadcast(app, 50, 0, 310);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Clearing earlier toasts means that only the two broadcasts below can supply the latest
		// toast.
		ShadowToast.reset();
		broadcast(app, 99, AC, 310);
		broadcast(app, 100, AC, 310);
		assertTrue("turning full is announced", ShadowToast.getTextOfLatestToast().startsWith("100%, "));
	}

	@Test
	public void pluggingInFromTheHomeScreenOpensTheMainScreenOnceAnHour() {
		Context app = Phone.start(40, 0, 250);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Each pair of an unplugged broadcast followed by an AC broadcast is one plugging in.
		// getNextStartedActivity removes what it returns, so each null check covers only the pair
		// just sent.
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertNull("the home screen is not in front", shadowOf((Application) app).getNextStartedActivity());
		assertEquals(0, prefs.getLong("dueTime", 0));

		homeInFront(app, Phone.HOME);
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertNull("neither notification nor widget", shadowOf((Application) app).getNextStartedActivity());
		// Even though nothing starts, dueTime moves more than 59 minutes ahead, which holds back
		// the tries within the next hour.
		assertTrue(prefs.getLong("dueTime", 0) > System.currentTimeMillis() + 59 * 60 * 1000L);

		shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryWidget2.class, R.layout.widget2);
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertNull("not due yet", shadowOf((Application) app).getNextStartedActivity());

		// A dueTime in the past makes the popup due, and transparentWindow set to true chooses
		// BatteryActivity.
		prefs.edit().putLong("dueTime", System.currentTimeMillis() - 1).putBoolean("transparentWindow", true).commit();
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertEquals(BatteryActivity.class.getName(),
				shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());

		// A dueTime of 0 keeps the popup due, so only autoPopup decides the next two tries; with
		// transparentWindow off, BatteryActivityS is the one started.
		prefs.edit().putLong("dueTime", 0).putBoolean("transparentWindow", false).putBoolean("autoPopup", false).commit();
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertNull("autoPopup is off", shadowOf((Application) app).getNextStartedActivity());
		prefs.edit().putBoolean("autoPopup", true).commit();
		broadcast(app, 40, 0, 250);
		broadcast(app, 40, AC, 250);
		assertEquals(BatteryActivityS.class.getName(),
				shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void estimateLearnsFromLevelStepsWithTheSensitivityWeight() {
		Context app = Phone.start(80, 0, 250);
		broadcast(app, 80, 0, 250);
		later(Duration.ofSeconds(600));
		broadcast(app, 79, 0, 250);
		// 600 s a percent with weight 4 (sensitivity 1): (600 + 960 * 4) / 5
		assertEquals(888, battery(app).getInt("mSPPInDrain", 0));
		// 79 × 888 / 60 = 70152 / 60, rounded down to 1169.
		assertEquals(79 * 888 / 60, BatteryStatus.BatteryEstimator.getInstance(app).getTime());

		// A sensitivity of "0" changes how the weights are chosen for the next step.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timeSensitivity", "0").commit();
		later(Duration.ofSeconds(2880));
		broadcast(app, 78, 0, 250);
		// slower than expected: weight 2880 / 888 = 3 against 6
		assertEquals((3 * 2880 + 888 * 6) / 9, battery(app).getInt("mSPPInDrain", 0));
		assertFalse(BatteryStatus.BatteryEstimator.getInstance(app).isFastDrain());

		for (int level = 77; level >= 75; level--) {
			later(Duration.ofSeconds(100));
			broadcast(app, level, 0, 250);
		}
		assertTrue("three steps under 128 s", BatteryStatus.BatteryEstimator.getInstance(app).isFastDrain());
	}

	@Test
	public void chargingEstimateGaugeJumpAndResetOnPlugChange() {
		Context app = Phone.start(50, 0, 250);
		broadcast(app, 50, 0, 250);
		later(Duration.ofSeconds(600));
		broadcast(app, 49, 0, 250);
		assertEquals(888, battery(app).getInt("mSPPInDrain", 0));

		// Plugging in puts the drain rate back to 960 and starts the charging rate at 240, so the
		// estimate is 51 × 240 / 60 = 204.
		broadcast(app, 49, AC, 250);
		assertEquals("plugging in resets the rates", 960, battery(app).getInt("mSPPInDrain", 0));
		assertEquals(240, battery(app).getInt("mSPPInCharging", 0));
		assertEquals((100 - 49) * 240 / 60, BatteryStatus.BatteryEstimator.getInstance(app).getTime());
		later(Duration.ofSeconds(300));
		broadcast(app, 50, AC, 250);
		later(Duration.ofSeconds(300));
		broadcast(app, 51, AC, 250);
		// The expected 270 is 240 and 300 averaged once, even though two 300 s steps have passed.
		assertEquals((240 + 300) / 2, battery(app).getInt("mSPPInCharging", 0));
		later(Duration.ofSeconds(300));
		broadcast(app, 50, AC, 250);
		// 270 × 120 / 100 = 324, averaged with 270, gives 297; the estimate is then 50 × 297 / 60
		// = 247.
		assertEquals("a falling gauge while charging counts 120 %", (270 + 270 * 120 / 100) / 2,
				battery(app).getInt("mSPPInCharging", 0));
		assertEquals((100 - 50) * 297 / 60, BatteryStatus.BatteryEstimator.getInstance(app).getTime());
	}

	@Test
	public void fixedRemainingTimeLearnsNothing() {
		Context app = Phone.start(80, 0, 250);
		// A remainingTime of "1" is expected to freeze the rate: after two 100 s steps the drain
		// rate is still 960, and the estimate is 78 × 960 / 60 = 1248.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remainingTime", "1").commit();
		broadcast(app, 80, 0, 250);
		later(Duration.ofSeconds(100));
		broadcast(app, 79, 0, 250);
		later(Duration.ofSeconds(100));
		broadcast(app, 78, 0, 250);
		assertEquals(960, battery(app).getInt("mSPPInDrain", 0));
		assertEquals(78 * 960 / 60, BatteryStatus.BatteryEstimator.getInstance(app).getTime());
	}
}
