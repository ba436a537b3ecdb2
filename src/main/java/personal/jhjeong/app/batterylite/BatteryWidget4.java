/*
 * Fills the largest widget with a full-sentence estimate, the level, voltage and battery
 * technology, and three tap targets. The estimate text depends on whether the device is plugged
 * in: it gives time to full when charging and time left when not, and the full label replaces it
 * at 100%. Voltage and technology come from the last ACTION_BATTERY_CHANGED broadcast rather than
 * the estimator. The tap targets open storage settings, the battery usage summary and the app's
 * preference screen.
 */
package personal.jhjeong.app.batterylite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.widget.RemoteViews;

public class BatteryWidget4 extends AppWidgetProvider {
	final static String TAG = "BatteryWidget4";
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		BatteryStatus.BatteryEstimator estimator = BatteryStatus.BatteryEstimator.getInstance(context);
		int batteryImage = BatteryService.getImage(estimator.mScaledLevel);
		updateWidgets(context, appWidgetManager, appWidgetIds, estimator, batteryImage);
	}

	static boolean updateWidgets(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			BatteryStatus.BatteryEstimator estimator, int batteryImage) {
		if(appWidgetIds == null || appWidgetIds.length == 0 || estimator == null)
			return false;
		
		int time = estimator.getTime();
		Resources res = context.getResources();	
		// Registering with a null receiver registers nothing and returns the last sticky battery
		// broadcast, so the values are read without waiting for a new event.
		Intent battIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The voltage extra is in millivolts and defaults to 0 when it is missing. For example,
		// 4123 is shown as "4.123 V".
		int voltage = battIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		String batteryTech = battIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY); // eg : Li-Ion

		RemoteViews views = BatteryService.getHugeWidgetViews(context, R.layout.widget4);
		String text = "";

		if (estimator.mPlugged > 0) {
			// Estimation (Charging)
			if (time > 60) {
				// The format gets whole hours, whole hours plus one, a unit string chosen for
				// hours plus one, and a finish time from getDate. For example, 150 minutes gives 2
				// and 3.
				text = res.getString(R.string.notify_c_hour, time / 60,
						time / 60 + 1,
						res.getString(BatteryService.getHourString(time / 60 + 1)),
						BatteryService.getDate(context, time));
			} else
				text = res.getString(R.string.notify_c_minute, time,
						BatteryService.getDate(context, time));

			// At a scaled level of 100, the full label replaces the charging estimate whatever the
			// time is.
			if (estimator.mScaledLevel == 100) {
				text = res.getString(R.string.full_label);
			}
		} else {
			// Estimation (Not Charging)
			if (time > 60) {
				text = res.getString(R.string.notify_nc_hour, time / 60,
						time / 60 + 1,
						res.getString(BatteryService.getHourString(time / 60 + 1)),
						BatteryService.getDate(context, time));
			} else
				text = res.getString(R.string.notify_nc_minute, time,
						BatteryService.getDate(context, time));
		}
		views.setTextViewText(R.id.EstimationFull, text);
		views.setTextViewText(R.id.Left, String.valueOf(estimator.mScaledLevel));
		// voltage is reported in millivolts
		views.setTextViewText(R.id.VoltageText, String.format("%.3f V", voltage / 1000.0));
		views.setTextViewText(R.id.TechText, "("+batteryTech+")");
		
		// Quick Menu1
		Intent intentSet = null;
		PendingIntent pendingIntent = null;
		intentSet = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		// All three PendingIntents use request code 0 but stay distinct because their actions or
		// target components differ, so FLAG_UPDATE_CURRENT does not merge them. FLAG_IMMUTABLE
		// states the mutability that newer Android targets require.
		pendingIntent = PendingIntent.getActivity(context, 0, intentSet,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.sys_storage, pendingIntent);
		
		intentSet = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		pendingIntent = PendingIntent.getActivity(context, 0, intentSet,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.sys_battery, pendingIntent);
		
		// Quick Menu2
		intentSet = new Intent(context, BatteryPreferences.class);
		pendingIntent = PendingIntent.getActivity(context, 0, intentSet,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.app_menu, pendingIntent);
		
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

	static int[] getAppWidgetIds(Context context, AppWidgetManager manager) {
		ComponentName thisWidget = new ComponentName(context, BatteryWidget4.class);

		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		if (appWidgetIds == null)
			return null;
		if (appWidgetIds.length == 0)
			return null;
		return appWidgetIds;
	}
}
