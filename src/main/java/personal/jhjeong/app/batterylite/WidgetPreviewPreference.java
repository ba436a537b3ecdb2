/*
 * Shows a settings row with live previews of both widget styles, basic and circle, filled from the
 * current battery estimate and the configured font and background colors, plus two radio buttons
 * that pick the style. onBindView stores the bound view and restores the saved choice from
 * batteryType (0 is basic, any other value circle). It then wires the buttons to write 0 or 1 back
 * to the default preferences and calls refresh to draw both previews.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

class WidgetPreviewPreference extends Preference {
	Context mContext;
	/**
	 * Set by onBindView; refresh reads it, so refresh must not run before the first bind.
	 */
	View mView = null;

	public WidgetPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public WidgetPreviewPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Both previews show the same level, temperature and time left; the basic one takes its
	 * battery image from the level and loads a background bitmap, while the circle one builds its
	 * background from level, background color and charging state.
	 */
	void refresh()
	{
		BatteryStatus.BatteryEstimator estimate = BatteryStatus.BatteryEstimator.getInstance(mContext);
		BatteryPreferences.BatteryPreferencesHelper helper = new BatteryPreferences.BatteryPreferencesHelper(mContext);
		int font_color = helper.getFontColor();
		int bg_color = helper.getBGColor();

	   	int timeLeft = estimate.getTime();
	   	
		{
	    	// basic
			((ImageView)mView.findViewById(R.id.Battery)).setImageResource(BatteryService.getImage(estimate.mScaledLevel));
			((TextView) mView.findViewById(R.id.Left)).setText(String.valueOf(estimate.mScaledLevel));
			((TextView) mView.findViewById(R.id.Left)).setTextColor(font_color);
			((TextView) mView.findViewById(R.id.PSymbol)).setTextColor(font_color);	
			((TextView) mView.findViewById(R.id.Temperature)).setText(
		        	BatteryService.getTemperature(mContext, estimate.mTemperature));
			((TextView) mView.findViewById(R.id.Temperature)).setTextColor(font_color);
			// Time left is hidden at 0 or below; above 60 it shows whole hours by integer
			// division, e.g. 150 gives "2h", and otherwise the value with "m", e.g. 60 gives
			// "60m".
			mView.findViewById(R.id.Estimation).setVisibility(timeLeft > 0 ? View.VISIBLE : View.INVISIBLE);
			((TextView) mView.findViewById(R.id.Estimation)).setText(timeLeft > 60 ?  (timeLeft / 60) + "h" : timeLeft  +"m");
			((TextView) mView.findViewById(R.id.Estimation)).setTextColor(font_color);			
			((ImageView) mView.findViewById(R.id.Background)).setImageBitmap(BatteryService.loadBitmap(mContext,
            		BatteryService.BG1x1RES, BatteryService.BG1x1PATH));
			// The charging mark shows only while plugged in.
			mView.findViewById(R.id.Charging).setVisibility(estimate.mPlugged > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		
		{
			// circle
			((TextView) mView.findViewById(R.id.Left_circle)).setText(String.valueOf(estimate.mScaledLevel));
			((TextView) mView.findViewById(R.id.Left_circle)).setTextColor(font_color);
			((TextView) mView.findViewById(R.id.PSymbol_circle)).setTextColor(font_color);	
			((TextView) mView.findViewById(R.id.Temperature_circle)).setText(
		        	BatteryService.getTemperature(mContext, estimate.mTemperature));
			((TextView) mView.findViewById(R.id.Temperature_circle)).setTextColor(font_color);
			mView.findViewById(R.id.Estimation_circle).setVisibility(timeLeft > 0 ? View.VISIBLE : View.INVISIBLE);
			((TextView) mView.findViewById(R.id.Estimation_circle)).setText(timeLeft > 60 ?  (timeLeft / 60) + "h" : timeLeft  +"m");
			((TextView) mView.findViewById(R.id.Estimation_circle)).setTextColor(font_color);			
			((ImageView) mView.findViewById(R.id.Background_circle)).setImageBitmap(BatteryService.getCircleBattery(estimate.mScaledLevel, bg_color, 
					false, estimate.mPlugged > 0));
		}		

	}

	@Override
	protected void onBindView(final View view) {
		final RadioButton basicButton, circleButton; 
		int batteryType = BatteryPreferences.BatteryPreferencesHelper.getBatteryType(mContext);

		mView = view;
		basicButton = (RadioButton)mView.findViewById(R.id.basic);
		circleButton = (RadioButton)mView.findViewById(R.id.circle);
	    
	    // Both buttons are cleared before the saved type is applied, so a rebound view never keeps
	    // both checked.
	    basicButton.setChecked(false);
	    circleButton.setChecked(false);
	    
		if (batteryType == 0)
			basicButton.setChecked(true);
		else circleButton.setChecked(true);
		
	    // These listeners are attached after the saved choice is restored, so restoring it does
	    // not run them; each one unchecks the other button so only one stays checked, and commits
	    // its type at once.
	    basicButton.setOnCheckedChangeListener(
	    new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked) {
	        		circleButton.setChecked(false);
	        		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("batteryType", 0).commit();
	        	}
	    }}); 

	    circleButton.setOnCheckedChangeListener(
	    new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked) {
	        		basicButton.setChecked(false);
        			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("batteryType", 1).commit();
	        	}
	    }}); 

	    // Draws both previews on the view just stored in mView, before the base binding runs.
	    refresh();
		
		super.onBindView(view);
	}
}
