/*
 * Robolectric tests of the home-screen battery widgets, rendered with native graphics so that
 * colours and layout sizes are real. Each test starts a simulated phone, seeds the stored
 * estimator values and preferences, and then places a widget through the shadow AppWidgetManager.
 * It checks the texts, icons and visibilities the provider drew. Several tests then rewrite the
 * estimator values and call BatteryService.updateWidgets, so the same placed view shows the
 * refreshed state. The helpers place, estimator, left and tap are static and keep no state between
 * tests.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	/**
	 * Creates a widget instance for the given provider and layout in the shadow manager, then
	 * returns the view inflated for that new widget id, so the provider's first update is already
	 * applied.
	 */
	static View place(Context app, Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(provider, layout));
	}

	/**
	 * Overwrites the "battery" preferences with the values the widgets read in these tests; commit
	 * is synchronous, so a widget placed or updated right after sees them. Temperature is in
	 * tenths of a degree (250 shows as "25.0°C") and minutes is the remaining time (150 shows as
	 * "2h", 45 as "45m").
	 */
	static void estimator(Context app, int level, int plugged, int minutes, int temperature, int fastDrainCount) {
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", level).putInt("mPlugged", plugged)
				.putInt("mTime", minutes).putInt("mTemperature", temperature)
				.putInt("mFastDrainCount", fastDrainCount).commit();
	}

	/**
	 * Returns the x offset of the view with this id relative to root by adding each getLeft up the
	 * parent chain until root is reached; the view must be a descendant of root.
	 */
	static int left(View root, int id) {
		int x = 0;
		for (View view = root.findViewById(id); view != root; view = (View) view.getParent())
			x += view.getLeft();
		return x;
	}

	/**
	 * Clicks the view and pops the next activity intent recorded by the shadow application, so
	 * each call consumes one started activity.
	 */
	static Intent tap(Context app, View view) {
		view.performClick();
		return shadowOf((Application) app).getNextStartedActivity();
	}

	@Test
	public void smallWidgetShowsTheBasicStyle() {
		Context app = Phone.start(63, 0, 250);
		// Plugged state 1 and a fast-drain count of 3 are what make the Charging and Burn
		// indicators visible below.
		estimator(app, 63, 1, 150, 250, 3);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fontColor", Color.BLUE)
				.putInt("bkColor", Color.RED).commit();
		View widget = place(app, BatteryWidget.class, R.layout.widget);

		assertEquals(View.VISIBLE, widget.findViewById(R.id.basic).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.circle).getVisibility());
		assertEquals("63", MainScreenTest.text(widget, R.id.Left));
		assertEquals(Color.BLUE, ((TextView) widget.findViewById(R.id.Left)).getCurrentTextColor());
		assertEquals("25.0\u00B0C", MainScreenTest.text(widget, R.id.Temperature));
		assertEquals("2h", MainScreenTest.text(widget, R.id.Estimation));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.Charging).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.Burn).getVisibility());
		assertEquals(R.drawable.battery55_65, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.Battery)));
		assertEquals(Color.RED, SettingsTest.pixel(widget.findViewById(R.id.Background)));

		// With every value zeroed, the update hides the temperature, estimate and indicators as
		// INVISIBLE rather than GONE, so the layout keeps their space.
		estimator(app, 63, 0, 0, 0, 0);
		BatteryService.updateWidgets(app, BatteryStatus.BatteryEstimator.getInstance(app), R.drawable.battery55_65);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.Temperature).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.Estimation).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.Charging).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.Burn).getVisibility());
	}

	@Test
	public void squareWidgetDrawsTheCircleStyle() {
		Context app = Phone.start(63, 0, 250);
		estimator(app, 45, 0, 45, 250, 0);
		// Setting batteryType to 1 switches the 2x2 widget from the basic view to the circle view,
		// whose background image must be drawn.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("batteryType", 1).commit();
		View widget = place(app, BatteryWidget2x2.class, R.layout.widget2x2);

		assertEquals(View.GONE, widget.findViewById(R.id.basic).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.circle).getVisibility());
		assertNotNull(((ImageView) widget.findViewById(R.id.Background_circle)).getDrawable());
	}

	@Test
	public void wideWidgetShowsLevelEstimateTemperatureAndStorage() {
		Context app = Phone.start(63, 0, 250);
		estimator(app, 63, 0, 45, 350, 0);
		View widget = place(app, BatteryWidget2.class, R.layout.widget2);

		assertEquals("63%", MainScreenTest.text(widget, R.id.TextLevel));
		assertEquals("45m", MainScreenTest.text(widget, R.id.TextTime));
		assertEquals("35.0\u00B0C", MainScreenTest.text(widget, R.id.TextTemperature));
		assertEquals(R.drawable.thermometer_warm, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.ImageThermometer)));
		// Index 0 is internal storage, shown in parentheses, and index 1 is external storage.
		long[] sizes = PartitionInfo.getStorageSizes(app);
		assertEquals(2, sizes.length);
		assertEquals(R.drawable.microsd_i, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.ImageSD)));
		assertEquals(PartitionInfo.formatSize(sizes[1]), MainScreenTest.text(widget, R.id.TextExternalSD));
		assertEquals("(" + PartitionInfo.formatSize(sizes[0]) + ")", MainScreenTest.text(widget, R.id.TextInternalSD));

		// A zero time and temperature make the wide widget show "!" in both fields and switch to
		// the ice thermometer.
		estimator(app, 63, 0, 0, 0, 0);
		BatteryService.updateWidgets(app, BatteryStatus.BatteryEstimator.getInstance(app), R.drawable.battery55_65);
		assertEquals("!", MainScreenTest.text(widget, R.id.TextTime));
		assertEquals("!", MainScreenTest.text(widget, R.id.TextTemperature));
		assertEquals(R.drawable.thermometer_ice, MainScreenTest.drawableId((ImageView) widget.findViewById(R.id.ImageThermometer)));
	}

	@Test
	public void largeWidgetShowsTheSentenceTheStickyBatteryAndItsShortcuts() {
		// A level of 100 on AC power with zero minutes gives the full label instead of a time
		// sentence.
		Context app = Phone.start(100, BatteryManager.BATTERY_PLUGGED_AC, 250);
		estimator(app, 100, BatteryManager.BATTERY_PLUGGED_AC, 0, 250, 0);
		View widget = place(app, BatteryWidget4.class, R.layout.widget4);

		assertEquals(app.getString(R.string.full_label), MainScreenTest.text(widget, R.id.EstimationFull));
		assertEquals("100", MainScreenTest.text(widget, R.id.Left));
		assertEquals("4.123 V", MainScreenTest.text(widget, R.id.VoltageText));
		assertEquals("(Li-ion)", MainScreenTest.text(widget, R.id.TechText));
		assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, tap(app, widget.findViewById(R.id.sys_storage)).getAction());
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, tap(app, widget.findViewById(R.id.sys_battery)).getAction());
		assertEquals(BatteryPreferences.class.getName(),
				tap(app, widget.findViewById(R.id.app_menu)).getComponent().getClassName());

		// At 80% unplugged with 150 minutes left, the large widget rewrites its sentence to the "2
		// to 3 hours left (" form.
		estimator(app, 80, 0, 150, 250, 0);
		BatteryService.updateWidgets(app, BatteryStatus.BatteryEstimator.getInstance(app), R.drawable.battery75_85);
		assertTrue(MainScreenTest.text(widget, R.id.EstimationFull).startsWith("2 to 3 hours left ("));

		// Laid out at the provider's minimum width, the estimate and the voltage line end left of the shortcuts.
		int width = (int) (250 * app.getResources().getDisplayMetrics().density);
		// Both specs are EXACTLY, so the root takes the full width and a third of it as height,
		// and each child position can be compared directly.
		widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width / 3, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, width, width / 3);
		int storage = left(widget, R.id.sys_storage);
		assertTrue(left(widget, R.id.EstimationFull) + widget.findViewById(R.id.EstimationFull).getWidth() <= storage);
		assertTrue(left(widget, R.id.TechText) + widget.findViewById(R.id.TechText).getWidth() <= storage);
	}

	@Test
	public void tappingAWidgetOpensTheMainScreenOrTheQuickMenu() {
		Context app = Phone.start(63, 0, 250);
		View widget = place(app, BatteryWidget.class, R.layout.widget);
		assertEquals(BatteryActivityS.class.getName(), tap(app, widget.findViewById(R.id.basic)).getComponent().getClassName());

		// With transparentWindow set, the tap on the wide widget opens BatteryActivity rather than
		// BatteryActivityS.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("transparentWindow", true).commit();
		widget = place(app, BatteryWidget2.class, R.layout.widget2);
		assertEquals(BatteryActivity.class.getName(), tap(app, widget.findViewById(R.id.widget2)).getComponent().getClassName());

		// The transparentWindow preference is still set here; a tapAction of "2" makes the large
		// widget open the bubble menu instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tapAction", "2").commit();
		widget = place(app, BatteryWidget4.class, R.layout.widget4);
		assertEquals(GridBubbleMenuActivity.class.getName(),
				tap(app, widget.findViewById(R.id.batteryLayout)).getComponent().getClassName());
	}
}
