/*
 * Shows a preference row that previews the battery notification: the level icon and percentage,
 * the temperature, and an estimated-time line. Each bind stores the row view in mView, and refresh
 * fills it from the shared BatteryEstimator instance. refresh depends on mView, so it only works
 * after onBindView has run.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class NotifyPreviewPreference extends Preference {
	View mView = null;
	Context mContext;
	
	public NotifyPreviewPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
	}
	
	public NotifyPreviewPreference(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		mContext = ctx;
	}
	
	void refresh() {
		mView.findViewById(R.id.InNotification).setBackgroundResource(R.drawable.tile);

		BatteryStatus.BatteryEstimator est = BatteryStatus.BatteryEstimator.getInstance(mContext);
		int time = est.getTime();
		int level = est.mScaledLevel;
		
		String timeText;
		Resources res = mContext.getResources();
		
		// A positive mPlugged selects the charging strings (notify_c_*); otherwise the discharging
		// strings (notify_nc_*) are used. In both cases exactly 60 minutes still takes the minute
		// form.
		if(est.mPlugged > 0) {
			// Above 60 minutes an hour range is shown, e.g. time 150 gives "2" to "3", with the
			// hour word chosen for 3.
			if(time > 60) {
				timeText = res.getString(R.string.notify_c_hour, (time/60), (time/60+1), 
						res.getString(BatteryService.getHourString(time/60+1)), 
						BatteryService.getDate(mContext, time));
			} else {
				timeText = res.getString(R.string.notify_c_minute, time, 
						BatteryService.getDate(mContext, time));
			}
			
			// A full battery while plugged replaces the computed estimate with the full label.
			if(level == 100)
				timeText = res.getString(R.string.full_label);
		} else {
			// Uses the same hour range as the charging branch. For example, 150 minutes gives 2 to
			// 3 hours.
			if(time > 60) {
				timeText = res.getString(R.string.notify_nc_hour, (time/60), (time/60+1), 
						res.getString(BatteryService.getHourString(time/60+1)), 
						BatteryService.getDate(mContext, time));
			} else {
				timeText = res.getString(R.string.notify_nc_minute, time, 
						BatteryService.getDate(mContext, time));
			}
		}
		
		((ImageView)mView.findViewById(R.id.Battery)).setImageResource(BatteryService.getImage(est.mScaledLevel));
		((TextView)mView.findViewById(R.id.Left)).setText(String.valueOf(est.mScaledLevel) + "%");
		((TextView)mView.findViewById(R.id.Left)).setTextColor(BatteryPreferences.BatteryPreferencesHelper.getFontColor(mContext));
		// A zero temperature hides the view with INVISIBLE, which keeps its space in the layout,
		// instead of GONE.
		if(est.mTemperature == 0)
			mView.findViewById(R.id.Temperature).setVisibility(View.INVISIBLE);
		else {
			mView.findViewById(R.id.Temperature).setVisibility(View.VISIBLE);
			((TextView)mView.findViewById(R.id.Temperature)).setText(
					BatteryService.getTemperature(mContext, est.mTemperature));
		}
		((TextView)mView.findViewById(R.id.Temperature)).setTextColor(BatteryPreferences.BatteryPreferencesHelper.getFontColor(mContext));
		((TextView)mView.findViewById(R.id.EstimationText)).setText(timeText);
		((TextView)mView.findViewById(R.id.EstimationText)).setTextColor(new NotificationThemeLookup(mContext).getTitleColor());
		((ImageView)mView.findViewById(R.id.Background)).setImageBitmap(
				BatteryService.loadBitmap(mContext, BatteryService.BG1x1RES, BatteryService.BG1x1PATH));

		// The Burn view is hidden on every refresh of the preview.
		mView.findViewById(R.id.Burn).setVisibility(View.GONE);
	}
	
	@Override 
	protected void onBindView(View view) {
		mView = view;
		refresh();

		super.onBindView(view);
	}
}
