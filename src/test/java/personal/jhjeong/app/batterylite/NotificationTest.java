/*
 * Robolectric tests for the battery status notification. Each test stores estimator values through
 * WidgetsTest.estimator, asks BatteryNotification to post with a given number mode and theme, and
 * reads the notification back from the shadow NotificationManager by its id, 10. They check the
 * channel, texts and ongoing flag, how the small-icon resource is picked from level, minutes,
 * temperature, fast drain and theme, and which content layout is shown for each battery type.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * A fast drain is stored as a count of 3 and no fast drain as 0. The shadow then returns the
	 * notification posted under id 10, or null if none was posted there.
	 */
	static Notification post(Context app, int level, int plugged, int minutes, int temperature, boolean fastDrain,
			int number, int theme) {
		WidgetsTest.estimator(app, level, plugged, minutes, temperature, fastDrain ? 3 : 0);
		new BatteryNotification(app).notify(BatteryStatus.BatteryEstimator.getInstance(app), number, theme);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(10);
	}

	static int icon(Context app, int level, int plugged, int minutes, int temperature, boolean fastDrain, int number,
			int theme) {
		return post(app, level, plugged, minutes, temperature, fastDrain, number, theme).getSmallIcon().getResId();
	}

	@Test
	public void postsTheOngoingStatusNotification() {
		Context app = Phone.start(60, 0, 250);
		Notification notification = post(app, 60, 0, 150, 250, false, 1, 0);

		assertEquals("personal.jhjeong.app.batterylite", notification.getChannelId());
		assertEquals(app.getString(R.string.battery_title_name), notification.extras.getString(Notification.EXTRA_TITLE));
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The "2h" estimate is followed by the time the level runs out. Because 150 minutes ahead
		// can cross midnight, either Today or Tomorrow is accepted.
		assertTrue(text, text.startsWith("60%, 25.0\u00B0C, 2h(Today ") || text.startsWith("60%, 25.0\u00B0C, 2h(Tomorrow "));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.drawable.battery_75_60, notification.getSmallIcon().getResId());

		// The static cancel removes the notification, so the manager holds none afterwards.
		BatteryNotification.cancel(app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void smallIconFollowsTheNumberAndTheTheme() {
		Context app = Phone.start(60, 0, 250);
		// The first part of the icon name is the level row. Level 20 falls in row 25, 30 in row
		// 50, 60 in row 75, and 100 stays in row 100. Number 0 or 1 puts the level after the row.
		assertEquals("no number: the level", R.drawable.battery_25_20, icon(app, 20, 0, 45, 250, false, 0, 0));
		assertEquals("level 100 stays in the last row", R.drawable.battery_100_100, icon(app, 100, 0, 45, 250, false, 1, 0));
		assertEquals("minutes under an hour", R.drawable.battery_50_45, icon(app, 30, 0, 45, 250, false, 2, 0));
		// Number 2 shows time: 45 minutes gives 45, while 150 minutes gives 2, the whole hours.
		// Zero minutes gives the "f" icon.
		assertEquals("hours from an hour", R.drawable.battery_50_2, icon(app, 30, 0, 150, 250, false, 2, 0));
		assertEquals("time 0 is the f icon", R.drawable.battery_50_f, icon(app, 30, 0, 0, 250, false, 2, 0));
		assertEquals("temperature", R.drawable.battery_50_25, icon(app, 30, 0, 45, 250, false, 3, 0));
		// Number 3 shows the temperature: 250 gives 25. 1050, which is 105.0°, exceeds 100 degrees
		// and gives the "h" icon.
		assertEquals("over 100 degrees", R.drawable.battery_50_h, icon(app, 30, 0, 45, 1050, false, 3, 0));
		assertEquals("circular", R.drawable.circular_battery_30, icon(app, 30, 0, 45, 250, false, 1, 1));
		assertEquals("circular, fast drain", R.drawable.circular_battery_b_30, icon(app, 30, 0, 45, 250, true, 1, 1));
		assertEquals("circular over", R.drawable.circular_battery_over, icon(app, 30, 0, 45, 1050, false, 3, 1));
		assertEquals("circular white", R.drawable.clrwhite_battery_30, icon(app, 30, 0, 45, 250, false, 1, 2));
		// In the white theme, a fast drain still uses the circular "b" icon, not a white one.
		assertEquals("circular white, fast drain", R.drawable.circular_battery_b_30, icon(app, 30, 0, 45, 250, true, 1, 2));
		assertEquals("circular white, time 0", R.drawable.clrwhite_battery_f, icon(app, 30, 0, 0, 250, false, 2, 2));
	}

	@Test
	public void contentViewIsBasicOrCircleByBatteryType() {
		Context app = Phone.start(60, 0, 250);
		Notification notification = post(app, 60, BatteryManager.BATTERY_PLUGGED_AC, 45, 250, false, 0, 0);
		// The RemoteViews are inflated into a throwaway FrameLayout so that their views can be
		// inspected like a normal layout.
		View basic = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals(View.VISIBLE, basic.findViewById(R.id.basicLayout).getVisibility());
		assertEquals(View.INVISIBLE, basic.findViewById(R.id.circleLayout).getVisibility());
		assertEquals("60%", ((TextView) basic.findViewById(R.id.Left)).getText().toString());
		assertEquals("25.0\u00B0C", ((TextView) basic.findViewById(R.id.Temperature)).getText().toString());

		// Battery type 1 switches to the circle layout. Temperature 0 in the second post hides the
		// circle's temperature view.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("batteryType", 1).commit();
		notification = post(app, 60, 0, 45, 0, false, 0, 0);
		View circle = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals(View.INVISIBLE, circle.findViewById(R.id.basicLayout).getVisibility());
		assertEquals(View.VISIBLE, circle.findViewById(R.id.circleLayout).getVisibility());
		assertEquals("60%", ((TextView) circle.findViewById(R.id.Left_circle)).getText().toString());
		assertEquals(View.INVISIBLE, circle.findViewById(R.id.Temperature_circle).getVisibility());
	}
}
