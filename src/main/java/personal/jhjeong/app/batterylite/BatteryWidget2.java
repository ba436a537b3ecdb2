/*
 * Fills a large home-screen widget with the battery time estimate, charge level, charging and
 * fast-drain icons, temperature with a thermometer icon, and free storage. onUpdate takes the
 * shared estimator and the battery image for its scaled level and passes them to the static
 * updateWidgets, which can also be called directly with any list of widget ids. updateWidgets
 * builds one RemoteViews and pushes it to every given id in a single call. getAppWidgetIds finds
 * this provider's placed instances and returns null rather than an empty array; isWidgetInstalled
 * tests that result.
 */
package personal.jhjeong.app.batterylite;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public class BatteryWidget2 extends AppWidgetProvider {
	final static String TAG = "BatteryWidget2";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The estimator comes from getInstance, so every widget update reads the same shared
		// battery state.
		BatteryStatus.BatteryEstimator estimator = BatteryStatus.BatteryEstimator.getInstance(context);
		int batteryImage = BatteryService.getImage(estimator.mScaledLevel);
		updateWidgets(context, appWidgetManager, appWidgetIds, estimator,
				batteryImage);
	}

	/**
	 * Returns false and leaves the widgets unchanged when there are no ids or no estimator;
	 * otherwise it returns true after the update is pushed.
	 */
	static boolean updateWidgets(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			BatteryStatus.BatteryEstimator estimator, int batteryImage) {
		if (appWidgetIds == null || appWidgetIds.length == 0 || estimator == null)
			return false;

		boolean isFastDrain = estimator.isFastDrain();
		int time = estimator.getTime();

		// calculate temperature
		int temperature;
		// A stored temperature of 0 counts as unknown: temperature stays 0, the text below shows
		// "!", and 0 falls into the coldest thermometer band.
		if (estimator.mTemperature == 0)
			temperature = 0;
		else
			temperature = BatteryService.getTemperatureN(context,
					estimator.mTemperature);

		// For the time text below, values over 60 are shown as whole hours, truncated, so 150
		// gives "2h"; 60 or less gives minutes, so 60 gives "60m"; zero or a negative value shows
		// "!".
		RemoteViews views = BatteryService.getLargeWidgetViews(context,
				R.layout.widget2);

		// Estimation
		if (time > 60)
			views.setTextViewText(R.id.TextTime, time / 60 + "h");
		else if (time > 0)
			views.setTextViewText(R.id.TextTime, time + "m");
		else
			views.setTextViewText(R.id.TextTime, "!");

		views.setViewVisibility(R.id.ImageBurn, (isFastDrain) ? View.VISIBLE
				: View.INVISIBLE);

		views.setViewVisibility(R.id.ImageCharging,
				(estimator.mPlugged > 0) ? View.VISIBLE : View.INVISIBLE);

		views.setTextViewText(R.id.TextLevel, String.valueOf(estimator.mScaledLevel) + "%");

		if (temperature != 0)
			views.setTextViewText(R.id.TextTemperature, BatteryService.getTemperature(context, estimator.mTemperature));
		else
			views.setTextViewText(R.id.TextTemperature, "!");

		int thermometer = 0;
		// The bands are below 22 ice, 22 to 32 cold, 33 to 39 warm, and 40 or more hot, all on the
		// value returned by getTemperatureN.
		if (temperature < 22)
			thermometer = R.drawable.thermometer_ice;
		else if (temperature < 33)
			thermometer = R.drawable.thermometer_cold;
		else if (temperature < 40)
			thermometer = R.drawable.thermometer_warm;
		else
			thermometer = R.drawable.thermometer_hot;

		views.setImageViewResource(R.id.ImageThermometer, thermometer);

		// battery info.
		views.setImageViewResource(R.id.ImageBattery, batteryImage);

		// SDCard Info.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// On KitKat and later, more than two entries in the array means a card is present, and
			// entries 1 and 3 are shown. Otherwise the card icon is dimmed, entry 1 is shown, and
			// entry 0 is shown in parentheses.
			long[] sizes = PartitionInfo.getStorageSizes(context);
			// check if SD Card is mounted
			if (sizes.length > 2) {
				views.setImageViewResource(R.id.ImageSD,
						R.drawable.microsd);
				views.setTextViewText(R.id.TextExternalSD,
						PartitionInfo.formatSize(sizes[1]));
				views.setTextViewText(R.id.TextInternalSD,
						PartitionInfo.formatSize(sizes[3]));
			} else { // No SD Card.
				views.setImageViewResource(R.id.ImageSD,
						R.drawable.microsd_i);
				views.setTextViewText(R.id.TextExternalSD,
						PartitionInfo.formatSize(sizes[1]));
				views.setTextViewText(R.id.TextInternalSD, "("
						+ PartitionInfo.formatSize(sizes[0]) + ")");
			}
		} else {
			String sExternal = android.os.Environment
					.getExternalStorageDirectory().getPath();
			// On older releases, a null SD path means there is no separate card, so only the
			// primary external path and the data partition are measured.
			String sSDCard = PartitionInfo.getSDCardPath();
			String sInternal = android.os.Environment.getDataDirectory()
					.getPath();
			// if SD-card is available
			if (sSDCard != null) {
				views.setImageViewResource(R.id.ImageSD,
						R.drawable.microsd);
				views.setTextViewText(R.id.TextExternalSD,
						PartitionInfo.formatSize(PartitionInfo
								.getAvailableSize(sSDCard)));
				views.setTextViewText(R.id.TextInternalSD,
						PartitionInfo.formatSize(PartitionInfo
								.getAvailableSize(sExternal)));
			} else { // no additional SD-Card.
				long sdCardSize = PartitionInfo.getAvailableSize(sExternal);

				// On a 2.x release with an external path, the card icon stays active even without
				// a separate card.
				if (android.os.Build.VERSION.RELEASE.startsWith("2.")
						&& sExternal != null) {
					views.setImageViewResource(R.id.ImageSD,
							R.drawable.microsd);
				} else
					views.setImageViewResource(R.id.ImageSD,
							R.drawable.microsd_i);

				// If the external path reports no free space, the widget shows the data
				// partition's free share. For example, 3 of 12 units free gives 3*100/12 = 25,
				// shown as "(25)". In that case the external text is not set.
				if (sdCardSize == 0) // internal storage only: show free percentage
				{
					long sizeTotal = PartitionInfo.getTotalSize(sInternal);
					sdCardSize = PartitionInfo.getAvailableSize(sInternal);
					int percent = (int) ((sdCardSize * 100) / sizeTotal);
					views.setTextViewText(R.id.TextInternalSD, String.format(
							"(%d)", percent));
				} else {
					views.setTextViewText(
							R.id.TextExternalSD,
							PartitionInfo.formatSize(PartitionInfo
									.getAvailableSize(sExternal)));
					views.setTextViewText(
							R.id.TextInternalSD,
							PartitionInfo.formatSize(PartitionInfo
									.getAvailableSize(sInternal)));
				}
			}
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
	 * Returns null for both a null and an empty id array, so callers need only a null check.
	 */
	static int[] getAppWidgetIds(Context context, AppWidgetManager manager) {
		ComponentName thisWidget = new ComponentName(context,
				BatteryWidget2.class);

		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		if (appWidgetIds == null)
			return null;
		if (appWidgetIds.length == 0)
			return null;
		return appWidgetIds;
	}
}
