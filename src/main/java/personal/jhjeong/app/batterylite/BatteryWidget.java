/*
 * Draws the home-screen battery widget from the estimator's stored state. The widget shows either
 * a drawn circle bitmap or separate views for level, time, charging, fast-drain and temperature.
 * onUpdate reloads the estimator and picks the battery image for its level. The static helpers are
 * shared with other code to redraw the widget or to check whether any instance exists.
 */
package personal.jhjeong.app.batterylite;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public class BatteryWidget extends AppWidgetProvider {
    static final String TAG = "BatteryWidget";
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        BatteryStatus.BatteryEstimator bat = BatteryStatus.BatteryEstimator.getInstance(context);
        int resId = BatteryService.getImage (bat.mScaledLevel);
        BatteryWidget.updateWidgets(context, appWidgetManager, appWidgetIds, bat, resId);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
    static boolean     updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, BatteryStatus.BatteryEstimator bat, int resId) {
        // Returns false without drawing when there are no widget ids or no estimator.
        if (appWidgetIds == null || appWidgetIds.length == 0 || bat == null) {
            return false;
        }
        else {
            boolean burn = bat.isFastDrain();

            int time = bat.getTime();

            int batteryType = BatteryPreferences.BatteryPreferencesHelper.getBatteryType(context);

            RemoteViews views = BatteryService.getSmallWidgetViews(context, R.layout.widget, batteryType);
            // Battery type 1 replaces the separate views with a single circle bitmap built from
            // level, colour, fast drain, charging state, time and temperature.
            if (batteryType == 1) {
                int bgColor = BatteryPreferences.BatteryPreferencesHelper.getBGColor(context);
                views.setImageViewBitmap(R.id.Background_circle, 
                    BatteryService.getCircleBattery(
                        context, bat.mScaledLevel, bgColor, burn, bat.mPlugged > 0, bat.mTime, bat.mTemperature));
            }
            else {

                // An estimate of 0 or less minutes hides the time text.
                views.setViewVisibility(R.id.Estimation,     time > 0 ? View.VISIBLE : View.INVISIBLE);        
                // Over 60 minutes shows whole hours, truncated, so 150 minutes gives "2h". Exactly
                // 60 still shows "60m".
                String timeText = (time > 60 ? time/60 + "h" : time + "m");
                views.setTextViewText  (R.id.Estimation, timeText);
            
                views.setViewVisibility(R.id.Burn,        burn ? View.VISIBLE : View.INVISIBLE);        
                views.setViewVisibility(R.id.Charging,     bat.mPlugged > 0 ? View.VISIBLE : View.INVISIBLE);
                views.setTextViewText  (R.id.Left,         String.valueOf(bat.mScaledLevel));
        
                // A temperature of 0, such as the default of an estimator with no stored reading,
                // hides the temperature view.
                if (bat.mTemperature == 0) {
                    views.setViewVisibility    (R.id.Temperature, View.INVISIBLE);
                }
                else {
                    views.setViewVisibility    (R.id.Temperature, View.VISIBLE);
                    views.setTextViewText      (R.id.Temperature, BatteryService.getTemperature (context, bat.mTemperature));
                }
    
                views.setImageViewResource(R.id.Battery, resId);
            }
            // The same views are applied to every widget id passed in.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
            return true;
        }
        
    }
    static boolean isWidgetInstalled(Context context) {
         int[] appWidgetIds = BatteryWidget.getAppWidgetIds(context);
         return (appWidgetIds != null && appWidgetIds.length > 0);
    }
    /**
     * An empty id array is returned as null, so callers only need to test for null.
     */
    static int[] getAppWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryWidget.class));
        if (ids == null) {
            return null;
        }
        else if (ids.length == 0) {
            return null;
        }
        else {
            return ids;
        }
    }
    /**
     * Same as the one-argument form, but uses a manager the caller already holds.
     */
    static int[] getAppWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryWidget.class));
        if (ids == null) {
            return null;
        }
        else if (ids.length == 0) {
            return null;
        }
        else {
            return ids;
        }
        
    }
    

}
