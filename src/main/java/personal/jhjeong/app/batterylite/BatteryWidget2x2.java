/*
 * Fills a small home-screen widget in one of two looks chosen by a stored preference. The circle
 * look draws the level, colour, flags, time and temperature into one bitmap. The other look sets
 * the estimate text, fast-drain and charging icons, level, temperature and battery image
 * separately. onUpdate reads the shared estimator and level image and hands them to the static
 * updateWidgets, which pushes a single RemoteViews to every given id. getAppWidgetIds returns null
 * when no instance of this provider is placed.
 */
package personal.jhjeong.app.batterylite;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

public class BatteryWidget2x2 extends AppWidgetProvider {
	final static String TAG = "BatteryWidget2x2";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		BatteryStatus.BatteryEstimator estimator = BatteryStatus.BatteryEstimator.getInstance(context);
		int batteryImage = BatteryService.getImage(estimator.mScaledLevel);
		updateWidgets(context, appWidgetManager, appWidgetIds, estimator,
				batteryImage);
	}

	static boolean updateWidgets(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			BatteryStatus.BatteryEstimator estimator, int batteryImage) {
		if (appWidgetIds == null || appWidgetIds.length == 0 || estimator == null)
			return false;

		boolean isFastDrain = estimator.isFastDrain();
		int time = estimator.getTime();

		// The look value also picks the layout variant in getSmallWidgetViews. A value of 1 takes
		// the bitmap path below, and any other value takes the icon path.
		int nLook = BatteryPreferences.BatteryPreferencesHelper.getBatteryType(context);
		RemoteViews views = BatteryService.getSmallWidgetViews(context,
				R.layout.widget2x2, nLook);

		if (nLook == 1) // circle
		{
			int color = BatteryPreferences.BatteryPreferencesHelper.getBGColor(context);
			// Passes the raw mTime field, not the getTime() result that the icon path uses.
			Bitmap bitmap = BatteryService.getCircleBattery(context,
					estimator.mScaledLevel, color, isFastDrain,
					estimator.mPlugged > 0, estimator.mTime,
					estimator.mTemperature);
			views.setImageViewBitmap(R.id.Background_circle, bitmap);
		} else
		{
			// Estimation
			views.setViewVisibility(R.id.Estimation, (time > 0) ? View.VISIBLE
					: View.INVISIBLE);
			// The estimate view is hidden when time is zero or less, but its text is still set.
			// For example, 90 gives "1h" and 45 gives "45m".
			if (time > 60)
				views.setTextViewText(R.id.Estimation, time / 60 + "h");
			else
				views.setTextViewText(R.id.Estimation, time + "m");

			views.setViewVisibility(R.id.Burn, (isFastDrain) ? View.VISIBLE
					: View.INVISIBLE);

			views.setViewVisibility(R.id.Charging,
					(estimator.mPlugged > 0) ? View.VISIBLE : View.INVISIBLE);

			views.setTextViewText(R.id.Left, String.valueOf(estimator.mScaledLevel));

			// A temperature of 0 counts as unknown, so the view is hidden instead of showing a
			// value.
			if (estimator.mTemperature == 0)
				views.setViewVisibility(R.id.Temperature, View.INVISIBLE);
			else {
				views.setViewVisibility(R.id.Temperature, View.VISIBLE);
				views.setTextViewText(R.id.Temperature, BatteryService.getTemperature(
						context, estimator.mTemperature));
			}

			// battery info.
			views.setImageViewResource(R.id.Battery, batteryImage);
		}

		// Update the widget
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		return true;
	}

	static boolean isWidgetInstalled(Context context) {
		int[] widgetIds = getAppWidgetIds(context);
		return (widgetIds != null && widgetIds.length > 0);
	}

	static int[] getAppWidgetIds(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		return getAppWidgetIds(context, manager);
	}

	/**
	 * Returns null when no instance of this provider exists, as well as when the manager returns
	 * null.
	 */
	static int[] getAppWidgetIds(Context context, AppWidgetManager manager) {
		ComponentName thisWidget = new ComponentName(context,
				BatteryWidget2x2.class);

		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		if (appWidgetIds == null)
			return null;
		if (appWidgetIds.length == 0)
			return null;
		return appWidgetIds;
	}
}
