/*
 * Robolectric tests for the main battery screen, each starting a simulated phone with a battery
 * level, plug state and temperature through Phone.start, then launching the activity and idling
 * the main looper. Battery readings come in two ways: sticky broadcasts from Phone.battery, and
 * estimator values written straight into the "battery" preferences. The tests then check the panel
 * texts, visibility and drawables. Other tests drive the CPU and memory gauges, panel toggles, the
 * history popup, menus, ads, widget and notification refreshes, and analytics logging. Several
 * tests call Phone.stopChecker before writing estimator values, so the values the screen shows are
 * the ones the test stored.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Phone.launch returns the launched activity, and this cast relies on it being a
	 * BatteryActivity. The two-second idle lets work that was posted to the main looper at
	 * start-up run before any assertion.
	 */
	static BatteryActivity launch(Context app) throws Exception {
		BatteryActivity activity = (BatteryActivity) Phone.launch(app);
		idle(2);
		return activity;
	}

	/**
	 * This advances the paused main looper by simulated seconds, so delayed runnables and timers
	 * due in that span fire. It never sleeps in real time.
	 */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * This writes the estimator's stored state under the keys the app reads: scaled level, plug
	 * state, remaining minutes and fast-drain count. commit() is synchronous, so the next
	 * broadcast or refresh already sees these values.
	 */
	static void estimator(Context app, int level, int plugged, int minutes, int fastDrainCount) {
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", level).putInt("mPlugged", plugged)
				.putInt("mTime", minutes).putInt("mFastDrainCount", fastDrainCount).commit();
	}

	/**
	 * This returns the resource id the ImageView's drawable was inflated from, which lets a test
	 * compare it with R.drawable constants instead of comparing bitmaps.
	 */
	static int drawableId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherStartsTheMainScreenWithTheBatteryLevel() throws Exception {
		BatteryActivity activity = launch(Phone.start(57, 0, 250));

		assertTrue(activity instanceof BatteryActivityS);
		assertEquals("57", text(activity, R.id.Left));
	}

	@Test
	public void batteryBroadcastFillsTheBatteryPanel() throws Exception {
		Context app = Phone.start(74, 0, 250);
		BatteryActivity activity = launch(app);
		Phone.stopChecker(app);
		estimator(app, 74, 0, 150, 0);
		// The broadcast carries level 37 on a scale of 50, which scales to 37 / 50 × 100 = 74.
		// That matches the stored estimator level, so "74" is expected either way.
		app.sendStickyBroadcast(Phone.battery(37, 0, 250).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle(1);

		assertEquals("74", text(activity, R.id.Left));
		// The 250 passed to Phone.battery is shown as 25.0°C, one decimal place from tenths of a
		// degree.
		assertEquals("25.0\u00B0C", text(activity, R.id.Temperature));
		assertEquals("4.123 V", text(activity, R.id.VoltageText));
		assertEquals("Li-ion", text(activity, R.id.TechnologyText));
		// The 150 stored minutes are shown in whole hours: 150 / 60 gives "2h". The remainder is
		// dropped.
		assertEquals("2h", text(activity, R.id.Estimation));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Estimation).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Charging).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Burn).getVisibility());
		assertEquals(R.drawable.battery65_75, drawableId((ImageView) activity.findViewById(R.id.Battery)));
	}

	@Test
	public void temperatureUnitAndMissingReading() throws Exception {
		Context app = Phone.start(60, 0, 250);
		// Temperature type "1" selects Fahrenheit: 25.0°C × 9 / 5 + 32 = 77.0°F.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temperatureType", "1").commit();
		BatteryActivity activity = launch(app);
		assertEquals("77.0\u00B0F", text(activity, R.id.Temperature));

		// A reading with temperature 0 counts as missing, so the temperature view is hidden rather
		// than showing 0.0°C.
		Phone.battery(60, 0, 0);
		idle(1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Temperature).getVisibility());
	}

	@Test
	public void estimateInMinutesHiddenAtZeroAndTheMarks() throws Exception {
		Context app = Phone.start(60, BatteryManager.BATTERY_PLUGGED_AC, 250);
		BatteryActivity activity = launch(app);
		Phone.stopChecker(app);
		// Forty-five minutes is under an hour, so it is shown as "45m". A fast-drain count of 3
		// together with AC power makes both the Charging and Burn marks visible.
		estimator(app, 60, BatteryManager.BATTERY_PLUGGED_AC, 45, 3);
		Phone.battery(60, BatteryManager.BATTERY_PLUGGED_AC, 250);
		idle(1);
		assertEquals("45m", text(activity, R.id.Estimation));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Charging).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Burn).getVisibility());

		// With zero minutes, no plug and no fast drain, the estimate and both marks are hidden
		// (INVISIBLE, so the layout keeps their space).
		estimator(app, 60, 0, 0, 0);
		Phone.battery(60, 0, 250);
		idle(1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Estimation).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Charging).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Burn).getVisibility());
	}

	@Test
	public void chargingBelowFullStepsThroughTheFiveFrames() throws Exception {
		Context app = Phone.start(50, BatteryManager.BATTERY_PLUGGED_USB, 250);
		BatteryActivity activity = launch(app);
		Phone.stopChecker(app);
		ImageView battery = (ImageView) activity.findViewById(R.id.Battery);
		int[] frames = {R.drawable.battery0, R.drawable.battery1, R.drawable.battery2, R.drawable.battery75_85,
				R.drawable.battery95_100};
		// The animation may start on any of the five frames, so the test finds the current one
		// first and expects each later step relative to it.
		int first = java.util.Arrays.stream(frames).boxed().toList().indexOf(drawableId(battery));
		assertTrue(first >= 0);
		for (int i = 1; i <= 5; i++) {
			// Three idle seconds move the charging animation on by exactly one frame. After five
			// steps, the (first + i) % 5 index wraps back to the starting frame.
			idle(3);
			assertEquals(frames[(first + i) % 5], drawableId(battery));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cpuAndMemoryGaugesRefreshOnTheirTimer() throws Exception {
		Context app = Phone.start(50, 0, 250);
		BatteryActivity activity = launch(app);
		Phone.stopChecker(app);
		// Each gauge is the first child of its holder. It is drawn into a bitmap of its own
		// laid-out size, which needs the native graphics mode for real pixels.
		for (int holder : new int[] {R.id.PieHolder, R.id.PieHolderMem}) {
			View pie = ((ViewGroup) activity.findViewById(holder)).getChildAt(0);
			Bitmap bitmap = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
			pie.draw(new Canvas(bitmap));
			// A pixel at the horizontal centre, two pixels from the top, falls on the gauge's
			// outer ring, which is drawn in 0xff888888.
			assertEquals("the gauge's ring", 0xff888888, bitmap.getPixel(pie.getWidth() / 2, 2));
		}
		// The usage text is a whole percentage, optionally followed by the clock speed in MHz or
		// in GHz with one decimal. The percentage must equal user plus system.
		assertTrue(text(activity, R.id.CPUUsage).matches("\\d+%( \\(\\d+MHz\\)| \\(\\d+\\.\\dGHz\\))?"));
		int user = Integer.parseInt(text(activity, R.id.CPUUser));
		int system = Integer.parseInt(text(activity, R.id.CPUSystem));
		assertTrue(text(activity, R.id.CPUUsage).startsWith((user + system) + "%"));
		assertEquals("1536", text(activity, R.id.MemAvailable));
		// Total memory is kept in kB already, so getTotalMemoryInKB must return the field
		// unchanged.
		assertEquals("MemTotal is already in kB", activity.mMemInfo.mTotalMemory, activity.mMemInfo.getTotalMemoryInKB());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1 GiB is 1073741824 bytes, which the screen shows in MB as 1073741824 / 1048576 = 1024.
		memory.availMem = 1024L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Twenty-one simulated seconds are enough for the memory timer to fire and read the new
		// shadow MemoryInfo.
		idle(21);
		assertEquals("1024", text(activity, R.id.MemAvailable));
	}

	@Test
	public void panelTogglesAreRememberedAtTheNextLaunch() throws Exception {
		Context app = Phone.start(50, 0, 250);
		BatteryActivity activity = launch(app);
		// Tapping the background hides the battery panel, and tapping each gauge hides its own
		// panel.
		activity.findViewById(R.id.Background).performClick();
		((ViewGroup) activity.findViewById(R.id.PieHolder)).getChildAt(0).performClick();
		((ViewGroup) activity.findViewById(R.id.PieHolderMem)).getChildAt(0).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.batteryInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cpuInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.memInfo).getVisibility());

		// A second launch on the same context must restore all three hidden panels from stored
		// state. A further background tap shows the battery panel again.
		activity = launch(app);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.batteryInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cpuInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.memInfo).getVisibility());
		activity.findViewById(R.id.Background).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.batteryInfo).getVisibility());
	}

	@Test
	public void guideShowsOnlyWithoutNotificationOrWidget() throws Exception {
		Context app = Phone.start(50, 0, 250);
		assertEquals(View.VISIBLE, launch(app).findViewById(R.id.textGuide).getVisibility());

		// Once any BatteryWidget2 is placed, the guide is removed with GONE, not INVISIBLE.
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryWidget2.class, R.layout.widget2);
		assertEquals(View.GONE, launch(app).findViewById(R.id.textGuide).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void historyPopupDrawsTheChartAndBackClosesItFirst() throws Exception {
		Context app = Phone.start(40, BatteryManager.BATTERY_PLUGGED_AC, 250);
		// Two onReceive calls, at levels 40 and 41 on AC power, record history samples, so the
		// chart has plugged-in data to draw.
		new BatteryStatus().onReceive(app);
		Phone.battery(41, BatteryManager.BATTERY_PLUGGED_AC, 250);
		new BatteryStatus().onReceive(app);
		BatteryActivity activity = launch(app);

		activity.findViewById(R.id.imageViewBar).performClick();
		assertTrue(activity.mHistoryQA.window.isShowing());
		ViewGroup chart = (ViewGroup) activity.mHistoryView.findViewById(R.id.RelativeLayoutS);
		// The chart's last child is the track view. It is measured and laid out by hand to 600 ×
		// 300 so that its drawing lands on a bitmap of known size.
		View track = chart.getChildAt(chart.getChildCount() - 1);
		track.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		track.layout(0, 0, 600, 300);
		Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		track.draw(new Canvas(bitmap));
		assertTrue(text(activity.mHistoryView, R.id.TextNow).startsWith("Now ("));
		assertEquals("48 hours ago", text(activity.mHistoryView, R.id.TextPast));
		assertEquals("24 hours ago", text(activity.mHistoryView, R.id.Text12));
		// The scan stops at the first pixel whose green channel is above 200 and red below 50,
		// which is the colour used for plugged-in rows.
		boolean green = false;
		for (int x = 0; x < 600 && !green; x++)
			for (int y = 0; y < 300 && !green; y++)
				green = Color.green(bitmap.getPixel(x, y)) > 200 && Color.red(bitmap.getPixel(x, y)) < 50;
		assertTrue("the plugged-in battery rows are drawn in green", green);

		// The first back press only dismisses the history popup and leaves the activity running.
		// The second finishes it.
		activity.onBackPressed();
		assertFalse(activity.mHistoryQA.window.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * This overload searches a given view tree, which is needed for the history popup's views
	 * because they are outside the activity's content.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void menuAndButtonsOpenTheirScreensAndAWrongKeyIsRefused() throws Exception {
		Context app = Phone.start(50, 0, 250);
		BatteryActivity activity = launch(app);
		shadowOf(activity).clickMenuItem(R.id.Setting);
		assertEquals(BatteryPreferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Both the Setting menu item and the settings image start BatteryPreferences. Each
		// getNextStartedActivity call consumes one started intent.
		activity.findViewById(R.id.imageSetting).performClick();
		assertEquals(BatteryPreferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.Tips);
		assertEquals(app.getString(R.string.tip_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(activity).clickMenuItem(R.id.Key);
		AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.donation_label), shadowOf(key).getTitle());
		((EditText) key.findViewById(R.id.editKey)).setText("not-a-key");
		key.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(app.getString(R.string.key_fail_label), ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key", false));

		// Tapping the main layout finishes the activity.
		activity.findViewById(R.id.relativeMain).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void unpaidOnATallDisplayShowsTheAdAndTheKeyButton() throws Exception {
		BatteryActivity activity = launch(Phone.start(50, 0, 250));
		// On the 360 × 640 dp display, the unpaid app adds an AdView to the ad container, and the
		// donate image opens the key dialog.
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());

		activity.findViewById(R.id.imageDonate).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editKey));
	}

	@Test
	public void shortDisplayHidesTheAds() throws Exception {
		BatteryActivity activity = launch(Phone.start(50, 0, 250));
		// With the runner's default, shorter display, the ad area is GONE and no AdView is added
		// at all.
		assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ad)).getChildCount());
	}

	@Test
	public void settingsChangeRefreshesWidgetsAndTheNotification() throws Exception {
		Context app = Phone.start(50, 0, 250);
		// Level 50 is stored before launch. After the checker stops, 63 is written, so "63" in the
		// widget can only come from the refresh that the preference change triggers.
		estimator(app, 50, 0, 100, 0);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(BatteryWidget.class, R.layout.widget);
		launch(app);
		Phone.stopChecker(app);
		estimator(app, 63, 0, 100, 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Committing notifyStatus is enough to redraw the placed widget and post exactly one
		// notification. No other call is made.
		prefs.edit().putBoolean("notifyStatus", true).commit();
		assertEquals("63", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.Left)).getText().toString());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Turning on broadcastLevel shows the level as a toast, beginning with the stored 63%.
		prefs.edit().putBoolean("broadcastLevel", true).commit();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("63%, "));

		// Turning notifyStatus off cancels the status notification, leaving none.
		prefs.edit().putBoolean("notifyStatus", false).commit();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void screenViewGoesToAnalytics() throws Exception {
		launch(Phone.start(50, 0, 250));
		// The screen view is checked through the log lines written under the "Analytics" tag. One
		// of them must name the event and the screen.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(log -> log.msg.contains("screenview") && log.msg.contains("BatteryActivity- lite")));
	}
}
