/*
 * Runs the main screen of a battery monitor: battery fields, CPU and memory pie charts, and a
 * popup history chart built from an event database. One Handler drives the screen with timed
 * messages. A charging animation reposts itself every 3 seconds, a CPU and memory refresh loop is
 * started in onResume, and the side panels appear 1.5 seconds after creation. onPause unregisters
 * the receiver, clears both loops and finishes the activity, so every return to this screen builds
 * it again. Settings changes from this screen and the settings screen go through the static
 * onPreferenceChanged, which refreshes the widgets and the notification.
 */
package personal.jhjeong.app.batterylite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;

/**
 * Listens for shared preference changes only between onResume, where it registers itself, and
 * onPause, where it unregisters.
 */
public class BatteryActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	static final String TAG = "BatteryActivity";
	
	/**
	 * Registered for ACTION_BATTERY_CHANGED in onResume and unregistered in onPause; the Handler
	 * and TrackView read its level, plug, temperature, voltage and technology fields.
	 */
	BatteryStateReceiver mBatteryReceiver;
	ImageView mBattery;
	ImageView mBatteryStaticAni;
	int mStep = 2;
	TextView mTemperature;
	TextView mTechnology;
	TextView mLeft;
	TextView mVoltage;
	TextView mEstimation;
	
	PieView mPieView;
	CPUInfo mCPUInfo;
	TextView mCPUTotal;
	TextView mCPUSystem;
	TextView mCPUUser;
	PieViewMem mPieViewMem;
	MemInfo mMemInfo;
	TextView mMem;
	/**
	 * One instance is shared by both pie views, so a setColor call on it recolours the CPU and
	 * memory pies together.
	 */
	PieDrawer mPieDrawer;
	PieDrawer mIconizedPieDrawer;
	
	/**
	 * Built on the first tap of the history bar and reused by later taps; the back key dismisses
	 * it while its window is showing.
	 */
	MacAction mHistoryQA = null;
	View mHistoryView;
	BatteryPreferences.BatteryPreferencesHelper mPrefs;
	
	Tracker mTracker;
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}
   
	/**
	 * Setting opens the settings screen, Tips forces the tip dialog and Key shows the promotion;
	 * every item then still reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.Setting:
			startActivity(new Intent(this, BatteryPreferences.class));
			break;
		case R.id.Tips :
			showTip(true);
			break;
		case R.id.Key:
			BatteryService.showPromotion(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Delay in milliseconds between charging animation frames and between CPU refresh ticks.
	 */
	final int ANIMATION_INTERVAL = 3000;
	final int MSG_BATTERY = 1;
	final int MSG_ANIMATION = 2;
	final int MSG_ANIMATION2 = 3;
	final int MSG_ANIMATION3 = 4;
	final int MSG_BUBBLE = 5;		
	/**
	 * Created as a field on the thread that builds the activity, so every message below runs on
	 * the UI thread and may touch views.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int iconResId = BatteryService.getImage(mBatteryReceiver.mScaledLevel);
			// Delayed messages can arrive after finish(), for example after onPause; this check
			// drops them without touching views.
			if(!isFinishing())
			{
				switch(msg.what)
				{
				case MSG_BATTERY :
					mTechnology.setText(mBatteryReceiver.mTechnology);
					// A temperature of exactly 0 is treated as no reading, and the label is
					// hidden.
					if(mBatteryReceiver.mTemperature==0)
						mTemperature.setVisibility(View.INVISIBLE);
					else
					{
						mTemperature.setVisibility(View.VISIBLE);
						mTemperature.setText(BatteryService.getTemperature(BatteryActivity.this, mBatteryReceiver.mTemperature));					
					}
					mVoltage.setText(String.format("%.3f V", BatteryService.getVoltage(mBatteryReceiver.mVoltage)));
					mLeft.setText(String.valueOf(mBatteryReceiver.mScaledLevel));
					findViewById(R.id.Charging).setVisibility(mBatteryReceiver.mPlugged>0?View.VISIBLE:View.INVISIBLE);
					findViewById(R.id.Burn).setVisibility(View.INVISIBLE);
					BatteryStatus.BatteryEstimator estimator = BatteryStatus.BatteryEstimator.getInstance(BatteryActivity.this);
					boolean bFastDrain = estimator.isFastDrain();
					final int time = estimator.getTime();
					// The estimate is in minutes and switches to whole hours only above 60: 150
					// gives "2h", 60 gives "60m" and 45 gives "45m". Zero or negative estimates
					// hide the label.
					mEstimation.setText(time>60?time/60+"h":time+"m");
					mEstimation.setVisibility(time>0?View.VISIBLE:View.INVISIBLE);
					if(bFastDrain)
						findViewById(R.id.Burn).setVisibility(View.VISIBLE);
					
					// While plugged in, one animation chain starts unless one is already queued or
					// the level is 100; unplugged, the static icon for the current level is shown
					// instead.
					if(mBatteryReceiver.mPlugged>0)
					{
						if(!mHandler.hasMessages(MSG_ANIMATION) && mBatteryReceiver.mScaledLevel!=100)
						{
							mHandler.sendMessage(mHandler.obtainMessage(MSG_ANIMATION, 0, 0));
						}
					}
					else
						mBattery.setImageResource(iconResId);
					break;
				// The message being handled has already left the queue, so a pending MSG_ANIMATION
				// means a second chain exists, and this one stops to keep only one. Reaching 100
				// percent also ends the chain.
				case MSG_ANIMATION :
					if(mHandler.hasMessages(MSG_ANIMATION) || mBatteryReceiver.mScaledLevel==100)
					{
						Log.i(TAG, "MSG_ANIMATION is duplicated");
						break;
					}				
					if(mBatteryReceiver.mPlugged>0)
					{
						int nIndex = msg.arg1;
						// arg1 indexes these five frames; the repost below uses (index + 1) % 5,
						// so the frames cycle 0,1,2,3,4,0 for as long as charging lasts.
						int DRAWABLE[] = {R.drawable.battery0, R.drawable.battery1, R.drawable.battery2, R.drawable.battery75_85, R.drawable.battery95_100};
						mBattery.setImageResource(DRAWABLE[nIndex]);
						// The view is shown only to start the animation. It is then set invisible,
						// so it is drawn while the animation runs and disappears when the
						// animation ends.
						mBatteryStaticAni.setVisibility(View.VISIBLE);
						mBatteryStaticAni.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani_from_d));
						mBatteryStaticAni.setVisibility(View.INVISIBLE);
						// arg2 counts the frames shown so far; arg1 carries the next frame index.
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ANIMATION,(nIndex+1)%5, msg.arg2+1), ANIMATION_INTERVAL);
					}
					else
						mBattery.setImageResource(iconResId);
					break;
				// Only reposts itself every 8 seconds and touches no views.
				case MSG_ANIMATION2 :
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ANIMATION2), 8000);
					break;
				// CPU and memory tick: arg1 is a tick counter that decides when the bar flashes
				// and when memory is refreshed.
				case MSG_ANIMATION3 :
					mCPUInfo.update();
					mPieView.invalidate();
					// mHz holds kHz here: 800000 shows "(800MHz)", 1500000 shows "(1.5GHz)", and
					// zero or less leaves out the frequency.
					if(mCPUInfo.mHz<=0)
						mCPUTotal.setText(String.format("%d%%", mCPUInfo.mScaledUserPercent[0]+mCPUInfo.mScaledSystemPercent[0]));
					else if(mCPUInfo.mHz<1000*1000)
						mCPUTotal.setText(String.format("%d%% (%dMHz)", mCPUInfo.mScaledUserPercent[0]+mCPUInfo.mScaledSystemPercent[0], mCPUInfo.mHz/1000));
					else
						mCPUTotal.setText(String.format("%d%% (%.1fGHz)", mCPUInfo.mScaledUserPercent[0]+mCPUInfo.mScaledSystemPercent[0], mCPUInfo.mHz/1000000f));
					mCPUUser.setText(String.valueOf(mCPUInfo.mScaledUserPercent[0]));
					mCPUSystem.setText(String.valueOf(mCPUInfo.mScaledSystemPercent[0]));
					// The colour bar flashes on even ticks only, so once every two intervals.
					if(msg.arg1%2==0)
					{
						View bar = findViewById(R.id.imageViewBarColor);
						bar.setVisibility(View.VISIBLE);
						bar.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani_from_d));
						bar.setVisibility(View.INVISIBLE);
					}
					// onResume starts the counter at 10, so the first tick refreshes memory at
					// once. After a refresh the counter is reset to -1 and the repost sends 0, so
					// the next refresh comes at tick 6, which is every 7 ticks, about 21 seconds.
					if(msg.arg1>5)
					{
						// Percentage of memory in use, multiplied before dividing to keep integer
						// precision: 2000000 KB total with 500000 KB free gives
						// 100*1500000/2000000 = 75.
						mPieViewMem.setAmount(100*(mMemInfo.mTotalMemory-mMemInfo.getAvailableMemoryInKB())/mMemInfo.mTotalMemory);
						mPieViewMem.invalidate();
						// Free memory is shown in MB by integer division of KB by 1024.
						mMem.setText(String.valueOf(mMemInfo.getAvailableMemoryInKB()/1024));
						msg.arg1 = -1;
					}
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ANIMATION3, msg.arg1+1, 0), ANIMATION_INTERVAL);
					break;
				// Fades in the hidden panels. The setup guide is shown only when the notification
				// is off and none of the three widget types is installed.
				case MSG_BUBBLE :
					if(!isFinishing())
					{
						findViewById(R.id.relativeLayoutPreview).setVisibility(View.VISIBLE);
						findViewById(R.id.relativeLayoutPreview).startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani3));
						findViewById(R.id.relativePerf).setVisibility(View.VISIBLE);
						findViewById(R.id.relativePerf).startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani3));
					}
					if(!BatteryPreferences.BatteryPreferencesHelper.doNotify(BatteryActivity.this)
							&& !BatteryWidget.isWidgetInstalled(BatteryActivity.this)
							&& !BatteryWidget2x2.isWidgetInstalled(BatteryActivity.this)
							&& !BatteryWidget2.isWidgetInstalled(BatteryActivity.this)
						)
					{
						findViewById(R.id.textGuide).setVisibility(View.VISIBLE);
						findViewById(R.id.textGuide).startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.grow_from_top));
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.main);
		// mPrefs and mInflater must be set before any listener below can run, because the
		// listeners use both.
		mPrefs = new BatteryPreferences.BatteryPreferencesHelper(this);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating the history layout and its chart can run out of memory; the error is caught
		// and turned into a toast, and the popup stays unbuilt so a later tap tries again.
		findViewById(R.id.imageViewBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try{
					if(mHistoryQA==null)
					{		
						mHistoryView = mInflater.inflate(R.layout.history, null);
						// The chart is added to the inflated layout before MacAction wraps it, so
						// the popup shows it from the first display.
						createTrackView(mHistoryView);
						mHistoryQA = new MacAction(v, mHistoryView);				
						mHistoryQA.setAnimStyle(GridBubbleAction.ANIM_GROW_FROM_CENTER);
						mHistoryQA.setOnDismissListener(new PopupWindow.OnDismissListener() {				
							@Override
							public void onDismiss() {
							}
						});
					}
					mHistoryQA.show();
				}catch(OutOfMemoryError e){
					MyToast.show(BatteryActivity.this, R.string.oom_warning);
				}
			}
		});
		
		mBatteryStaticAni = (ImageView)findViewById(R.id.ChargingAni);
		mBattery = (ImageView)findViewById(R.id.Battery);
		mLeft = (TextView)findViewById(R.id.Left);
		mTemperature = (TextView)findViewById(R.id.Temperature);
		mTechnology = (TextView)findViewById(R.id.TechnologyText);
		mVoltage = (TextView)findViewById(R.id.VoltageText);
		mEstimation = (TextView)findViewById(R.id.Estimation);
		// The receiver gets the Handler here but only starts getting broadcasts once onResume
		// registers it.
		mBatteryReceiver = new BatteryStateReceiver(this, mHandler);		 
		mCPUTotal = (TextView)findViewById(R.id.CPUUsage);
		mCPUSystem = (TextView)findViewById(R.id.CPUSystem);
		mCPUUser = (TextView)findViewById(R.id.CPUUser);
		mMem = (TextView)findViewById(R.id.MemAvailable);
		
		// Toggles the battery info panel and saves the choice, which is read back just below to
		// set its starting visibility on the next creation.
		View.OnClickListener listener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				View view = findViewById(R.id.batteryInfo);
				if(view.getVisibility()!=View.VISIBLE)
				{
					mPrefs.putBatteryInfo(true);
					view.setVisibility(View.VISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani3));
				}
				else
				{
					mPrefs.putBatteryInfo(false);
					view.setVisibility(View.INVISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.hide_ani));
				}
			}
		};
		
		View parent = findViewById(R.id.Background);
		parent.setOnClickListener(listener);		
		findViewById(R.id.batteryInfo).setVisibility(mPrefs.getBatteryInfo()?View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.batteryInfo).setOnClickListener(listener);		
		
		mPieDrawer = new PieDrawer();
		// Grey colours replace the brown defaults that the PieDrawer constructor sets.
		mPieDrawer.setColor(0xff888888, 0xffcccccc, 0xff888888);
		mCPUInfo = new CPUInfo();
		mMemInfo = new MemInfo(this);
		mPieView  = new PieView(this, mPieDrawer, mCPUInfo);
		mPieView.setDrawingCacheEnabled(true);
		mPieView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		// The listener variable is reused: the CPU pie and the CPU panel share this toggle, which
		// saves its state through putCPUInfo.
		listener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				View view = findViewById(R.id.cpuInfo);
				if(view.getVisibility()!=View.VISIBLE)
				{
					mPrefs.putCPUInfo(true);
					view.setVisibility(View.VISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani3));
				}
				else
				{
					mPrefs.putCPUInfo(false);
					view.setVisibility(View.INVISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.hide_ani));
				}
			}
		};
		mPieView.setOnClickListener(listener);
		((LinearLayout)findViewById(R.id.PieHolder)).addView(mPieView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		findViewById(R.id.cpuInfo).setVisibility(mPrefs.getCPUInfo()?View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.cpuInfo).setOnClickListener(listener);
		
		mPieViewMem  = new PieViewMem(this, mPieDrawer);
		mPieViewMem.setDrawingCacheEnabled(true);
		mPieViewMem.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		// Same toggle pattern for the memory pie and panel, saved through putMemInfo.
		listener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				View view = findViewById(R.id.memInfo);
				if(view.getVisibility()!=View.VISIBLE)
				{
					mPrefs.putMemInfo(true);
					view.setVisibility(View.VISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.show_ani3));
				}
				else
				{
					mPrefs.putMemInfo(false);
					view.setVisibility(View.INVISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(BatteryActivity.this, R.anim.hide_ani));
				}
			}
		};
		mPieViewMem.setOnClickListener(listener);
		((LinearLayout)findViewById(R.id.PieHolderMem)).addView(mPieViewMem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		findViewById(R.id.memInfo).setVisibility(mPrefs.getMemInfo()?View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.memInfo).setOnClickListener(listener);
		
		// Both panels start hidden; MSG_BUBBLE, posted 1.5 seconds later, fades them in.
		findViewById(R.id.relativeLayoutPreview).setVisibility(View.INVISIBLE);
		findViewById(R.id.relativePerf).setVisibility(View.INVISIBLE);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BUBBLE), 1500);
		
		// A tap on the main layout closes the screen.
		findViewById(R.id.relativeMain).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Empty listeners make these views clickable, so taps on them are handled here and do not
		// close the screen through the main layout's listener.
		findViewById(R.id.WidgetInActivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.relativePanel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		
		findViewById(R.id.imageSetting).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BatteryActivity.this, BatteryPreferences.class));
			}
		});
		// Get tracker.
		mTracker = ((BatteryApplication) getApplication()).getDefaultTracker();
		// Set screen name.
		mTracker.setScreenName("BatteryActivity- lite");
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Called on every creation, and so on every return to the screen, because onPause always
		// finishes the activity.
		BatteryChecker.startWorker(this);
		
		// Runs last because it can finish the activity straight after creation.
		checkAuthority();
	}
	
	@Override
	public void onBackPressed() {
		if(mHistoryQA!=null && mHistoryQA.window.isShowing())
			mHistoryQA.dismiss();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(mBatteryReceiver);
		// Only the two repeating loops are removed; any other pending message is dropped by the
		// isFinishing check once finish() below has run.
		mHandler.removeMessages(MSG_ANIMATION);
		mHandler.removeMessages(MSG_ANIMATION3);
		mPrefs.mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		overridePendingTransition(R.anim.show_ani3, R.anim.hide_ani);
		// Finishing here ends the activity whenever it leaves the front, including when it opens
		// the settings screen, so each return builds a fresh instance through onCreate.
		finish();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state at
		// once on registration.
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Starts the CPU loop after 1 second with a counter of 10, which is above 5, so memory is
		// filled in on the first tick.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ANIMATION3, 10, 0), 1000);
		mPrefs.mPrefs.registerOnSharedPreferenceChangeListener(this);
		// Calls the change handler by hand so the widgets and notification are refreshed on each
		// resume, even with no setting changed.
		onSharedPreferenceChanged(mPrefs.mPrefs, "timeSensitivity");
		overridePendingTransition(R.anim.show_ani3, R.anim.hide_ani);
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		onPreferenceChanged(this, mPrefs, key);
	}

	/**
	 * Applies a settings change to the widgets and the notification. The main screen and the
	 * settings screen call it from their listeners while they are in front.
	 */
	static void onPreferenceChanged(Context activity, BatteryPreferences.BatteryPreferencesHelper mPrefs, String key) {
		// Changes to keys starting with these prefixes cause no refresh. A null key passes the
		// check and refreshes everything.
		if(key!=null && (key.startsWith("unplug") || key.startsWith("recentPattern") || key.startsWith("previous") || key.startsWith("seconds")))
			return;
		final Context context = activity.getApplicationContext();
		final BatteryStatus.BatteryEstimator estimator = BatteryStatus.BatteryEstimator.getInstance(context);
		Log.i(TAG, "Preferences have changed!");		
		// A NullPointerException from saving the bitmap is only logged, and the widget and
		// notification updates still run.
		try {
			BatteryService.saveBitmap(context);
		} catch (NullPointerException e) {
			Log.i(TAG, "Reinstall Battery Widget ASAP");
		}
		BatteryService.updateWidgets(context, estimator, BatteryService.getImage(estimator.mScaledLevel));
		// The notification is posted or cancelled on every refresh, following the current doNotify
		// setting.
		if(mPrefs.doNotify())
		{
			BatteryNotification noti = new BatteryNotification(context);
			noti.notify(estimator, mPrefs.getNotifyNumber(), mPrefs.getStatusTheme());
		}
		else
		{
			BatteryNotification.cancel(activity);
		}
		// The level toast appears only when broadcastLevel itself was the changed key and is now
		// on.
		if("broadcastLevel".equals(key))
		{
			if(mPrefs.getBroadcastLevel())
				BatteryService.showToast(context, estimator);
		}
	}
	
	/**
	 * Picks one of three paths: an intent extra "key" set to true stores the flag, extends the due
	 * date and closes the screen; without the flag, on displays taller than 480 pixels, a banner
	 * ad is added; otherwise the ads layout is removed.
	 */
	void checkAuthority()
	{
		Intent intent = getIntent();
		boolean bPremium = (intent!=null && intent.getBooleanExtra("key", false));
		if(bPremium)
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key", true).commit();
			BatteryStatus.extendLongestDue(this);
			finish();
		}
		else if(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() > 480 && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key", false))
		{
			AdView adView = new AdView(this);
	    	// The completion callback is empty, so the ad request below does not wait for
	    	// initialisation to finish.
	    	MobileAds.initialize(this, new OnInitializationCompleteListener() {
	    	       @Override
	    	           public void onInitializationComplete(InitializationStatus initializationStatus) {
	    	       }
	    	   }
	    	);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.loadAd(new AdRequest.Builder().build());
			// Layouts without the ad or donate views are handled by these null checks.
			if(findViewById(R.id.ad)!=null)
				((LinearLayout)findViewById(R.id.ad)).addView(adView);
			AdRequest adRequest;
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		
			if(findViewById(R.id.imageDonate)!=null)
				findViewById(R.id.imageDonate).setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						BatteryService.showPromotion(BatteryActivity.this);
					}
				});
		}
		else
		{
			if(findViewById(R.id.adsLayout)!=null)
				findViewById(R.id.adsLayout).setVisibility(View.GONE);			
		}
	}
		
	/**
	 * With bForce false, the tip shows only when the stored version is lower than the installed
	 * versionCode. The new version is stored, so the tip shows once per upgrade. Any exception
	 * leaves bShow false.
	 */
	void showTip(boolean bForce)
	{
		boolean bShow = bForce;
		if(!bForce)
		{
			try
			{
				int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				bShow = mPrefs.getVersion()<version;		
				mPrefs.putVersion(version);
			}
			catch(Exception e)
			{
			}
		}
		if(bShow)
		{		
			View layout = mInflater.inflate(R.layout.tips, null);      	
			new AlertDialog.Builder(BatteryActivity.this)
	       	.setTitle(R.string.tip_title)
	       	.setView(layout)
			.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}								})
			.create().show();
		}
	}
	
	LayoutInflater mInflater;
	/**
	 * Sizes and builds the history chart inside the popup layout and returns it.
	 */
	TrackView createTrackView(final View parent)
	{
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		// Uses the longer screen side, so the chart is as wide in portrait as in landscape:
		// 1920x1080 at density 3 gives 1920 - 108 = 1812 pixels.
		int width = (int)(Math.max(display.getWidth(), display.getHeight()) - 36*metrics.density);

		View iconFrame = parent.findViewById(R.id.ImageHBar);
		View iconFrameV = parent.findViewById(R.id.ImageVBar);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iconFrame.getLayoutParams();
		params.width = (width);
		iconFrame.setLayoutParams(params);
		iconFrame.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		iconFrameV.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// The chart area is the full width minus the vertical bar's measured width, and the
		// vertical bar's height minus the horizontal bar's height.
		TrackView trackView = new TrackView(this, parent, mBatteryReceiver, width-iconFrameV.getMeasuredWidth(), iconFrameV.getMeasuredHeight()-iconFrame.getMeasuredHeight());
	    trackView.setDrawingCacheEnabled(true);
	    trackView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		param.width = width;
		param.addRule(RelativeLayout.ABOVE, R.id.ImageHBar);
		param.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ImageHBar);
		param.addRule(RelativeLayout.ALIGN_LEFT, R.id.ImageHBar);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		((RelativeLayout)parent.findViewById(R.id.RelativeLayoutS)).addView(trackView, param);
		// The scroll runs 100 ms later, after layout, and moves toward the right edge, where the
		// chart puts the current time.
		parent.postDelayed(new Runnable() {			
			@Override
			public void run() {
				((HorizontalScrollView)parent.findViewById(R.id.ScrollView)).scrollBy(1000, 0);
			}
		}, 100);		
		return trackView;
	}

	/**
	 * Draws the CPU system and user shares from index 0 of the CPUInfo arrays; MSG_ANIMATION3
	 * invalidates it after each update.
	 */
	private static class PieView extends View{
		CPUInfo mCPUInfo;
		PieDrawer mPieDrawer;
		
		public PieView(Context context, PieDrawer pieDrawer, CPUInfo cpuInfo) {
			super(context);
			mCPUInfo = cpuInfo;
			mPieDrawer = pieDrawer; 
		}
		@Override
		protected void onDraw(Canvas canvas) {
			mPieDrawer.draw(canvas, mCPUInfo.mScaledSystemPercent[0], mCPUInfo.mScaledUserPercent[0]);
			super.onDraw(canvas);
		}	
	}
	
	/**
	 * Shows used memory as the user slice with an empty system slice; setAmount takes a percentage
	 * and the caller must invalidate afterwards.
	 */
	class PieViewMem extends View{
		PieDrawer mPieDrawer;
		int mAmount;
		
		public PieViewMem(Context context, PieDrawer pieDrawer) {
			super(context);
			mPieDrawer = pieDrawer;
			mAmount = 0;
		}
		
		void setAmount(int amount){mAmount = amount;}
		
		@Override
		protected void onDraw(Canvas canvas) {
			mPieDrawer.draw(canvas, 0, mAmount);
			super.onDraw(canvas);
		}	
	}

	/**
	 * Draws the history chart. Each timestamp maps to x = width - width*(now - time)/DURATION, so
	 * now is the right edge; with width 1000, an event DURATION/4 ago lands at x = 750. The labels
	 * mark now, 24 hours ago and 48 hours ago.
	 */
	private static class TrackView extends View{
		final Context mContext;
		BatteryStateReceiver mBatteryReceiver;
		Paint mPaint;
		Paint mDashPaint;
		Path mPath;
		final int mWidth;
		TextView mT0, mT12, mT24;
		final Bitmap mCharging;
		
		public TrackView(Context context, final View parent, BatteryStateReceiver batteryReceiver, int width, int height) {
			super(context);
			mContext = context;
			// The charging bitmap is never drawn; its density, width and height set the scale and
			// offsets of the chart.
			mCharging = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charging);
			
			mBatteryReceiver = batteryReceiver;
			mWidth = width;
			mPath = new Path();
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(1.5f);
			
			mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);			
			mDashPaint.setColor(0xffcccccc);
			mDashPaint.setStrokeWidth(0);
			mDashPaint.setStyle(Paint.Style.STROKE);
			// Dashes of 2 pixels on and 2 off for the grid lines.
			mDashPaint.setPathEffect(new DashPathEffect(new float[]{2,2}, 4));
			mT0 = (TextView)parent.findViewById(R.id.TextNow);
			mT12 = (TextView)parent.findViewById(R.id.Text12);
			mT24 = (TextView)parent.findViewById(R.id.TextPast);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			doDraw(canvas);
			super.onDraw(canvas);
		}
		
		/**
		 * Runs on every redraw: opens the database, calls the delete methods for all four tables,
		 * then queries and draws battery, screen, wifi and CPU rows, and closes the adapter at the
		 * end.
		 */
		void doDraw(Canvas canvas)
		{
			EventSQLiteAdapter adapter = new EventSQLiteAdapter(this.mContext);
			Calendar now = Calendar.getInstance();
			adapter.open();
			adapter.deleteBattery();
			adapter.deleteCPU();
			adapter.deleteScreen();
			adapter.deleteWifi();
			mT0.setText(String.format("%s (%02d:%02d)", this.mContext.getString(R.string.now_label), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
			mT24.setText(mContext.getString(R.string.ago_label, 48L, this.mContext.getString(BatteryService.getHourString(48))));
			mT12.setText(mContext.getString(R.string.ago_label, 24L, this.mContext.getString(BatteryService.getHourString(24))));
			if(adapter.isOpen()){ 
				long t = new Date().getTime();	
				int hei = getHeight();
				// Density comes from the bitmap's dpi over 160: a 480 dpi bitmap gives 3.0.
				final float density = mCharging.getDensity()/160f;
				final float unit = 11*density/2;				
				// Moves the origin down by unit plus 52*density, so y = 0 is the 100 percent line
				// and y = height is 0 percent for the battery chart.
				canvas.translate(0, unit);
				canvas.translate(0,52*density);

				int width = mWidth;
				int height = (int)((int)(hei - unit) - 52*density);
				
				final int charHei = mCharging.getHeight();	
				// top end of the vertical grid lines
				final int top = (int)(-57*density +charHei/2 -8);
				
				// chart
				canvas.drawLine(-32, 0, width, 0, mDashPaint);
				// Dashed level lines at 50, 75 and 25 percent, after the 100 percent line above;
				// each starts 32 pixels left of the origin to reach into the label margin.
				canvas.drawLine(-32, height/2, width, height/2, mDashPaint);
				canvas.drawLine(-32, height/4, width, height/4, mDashPaint);
				canvas.drawLine(-32, 3*height/4, width, 3*height/4, mDashPaint);				
				
				// vertical lines
				canvas.drawLine(width, top, width, height, mDashPaint);
				// Vertical grid lines at every eighth of the width, from top down to the chart
				// bottom.
				canvas.drawLine(width/2, top, width/2, height, mDashPaint);
				canvas.drawLine(width/4, top, width/4, height, mDashPaint);
				canvas.drawLine(3*width/4, top, 3*width/4, height, mDashPaint);
				canvas.drawLine(1*width/8, top, 1*width/8, height, mDashPaint);
				canvas.drawLine(3*width/8, top, 3*width/8, height, mDashPaint);
				canvas.drawLine(5*width/8, top, 5*width/8, height, mDashPaint);
				canvas.drawLine(7*width/8, top, 7*width/8, height, mDashPaint);
				canvas.drawLine(0, top, 0, height, mDashPaint);
	
				// data chart
				mPaint.setStyle(Paint.Style.FILL);

				// Battery rows hold time in column 1, plugged in column 2 and level in column 3;
				// the loop treats them as time-ordered.
				Cursor c = adapter.queryBattery();
				if(c!=null)
				{
					if(c.moveToFirst())
					{
						long time = c.getLong(1);
						boolean plugged = c.getInt(2)>0;
						int level = c.getInt(3);
						// Level maps to y from the top: with height 400, level 75 gives 400*25/100
						// = 100.
						int yOld = (int)(height*(100f-level)/100f);
						int xOld = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
						c.moveToFirst();
						mPath.reset();
						// The fill path starts on a baseline half an icon height below the chart,
						// so each filled area closes down to it.
						mPath.moveTo(xOld, height + mCharging.getHeight()/2);
						while(!c.isAfterLast()) {
							time = c.getLong(1);
							final boolean plugged2 = c.getInt(2)>0;
							final int level2 = c.getInt(3);
							final int y = (int)(height*(100f-level2)/100f);
							final int x = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
							mPath.lineTo(x, y);
							// When the plug state flips, the current area is closed down to the
							// baseline and filled in the previous state's colour, translucent
							// green for charging and grey otherwise. A new area then starts at
							// this x.
							if(plugged!=plugged2)
							{
								mPath.lineTo(x, mCharging.getHeight()/2+height);
								mPaint.setColor(plugged?0x8000ff00:0x80f0f0f0);
								canvas.drawPath(mPath, mPaint);
								mPath.reset();
								mPath.moveTo(x, mCharging.getHeight()/2+height);
								mPath.lineTo(x, y);
							}
							// Each line segment takes the colour of the state it leaves, since
							// plugged still holds the previous row's value here.
							mPaint.setColor(plugged?0xff00ff00:0xfff0f0f0);
							canvas.drawLine(xOld, yOld, x, y, mPaint);
							xOld = x;
							yOld = y;
							plugged = plugged2;
							c.moveToNext();
						}
						// Extends the chart to the right edge at the receiver's current level and
						// closes and fills the last area in the last row's state.
						final int y = (int)(height*(100f-mBatteryReceiver.mScaledLevel)/100f);
						final int x = width;
						mPath.lineTo(x, y);	
						mPath.lineTo(x, mCharging.getHeight()/2+height);
						mPaint.setColor(plugged?0x8000ff00:0x80f0f0f0);
						canvas.drawPath(mPath, mPaint);
						mPaint.setColor(plugged?0xff00ff00:0xfff0f0f0);
						canvas.drawLine(xOld, yOld, x, y, mPaint);					
					}
					c.close();
				}
				
				//status chart
				canvas.translate(0, -52*density);
				canvas.translate(0, -unit);				
				canvas.translate(0,mCharging.getHeight()/2);							

				//screen status
				mPaint.setStrokeWidth(8);				
				int xx = width - (int)(width*(double)(t-EventSQLiteAdapter.DURATION)/EventSQLiteAdapter.DURATION);
				int xxx = width;
				mPaint.setColor(0xffffffff);
				mPaint.setStrokeWidth(1.5f);
				canvas.drawLine(xx, -8, xxx, -8, mPaint);
				canvas.drawLine(xx, 0, xxx, 0, mPaint);
				mPaint.setStrokeWidth(8);								
				// Screen rows: a row with status above 0 starts an on span that ends at the next
				// row's time, or at now if it is the last row. moveToNext has already advanced the
				// cursor, so the loop continues without moving again.
				c = adapter.queryScreen();
				if(c!=null)
				{
					if(c.moveToFirst())
					{
						while(!c.isAfterLast())
						{
							final long time = c.getLong(1);
							final int status = c.getInt(2);
							if(status>0)
							{
								xx = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
								xxx = width;
								if(c.moveToNext())
								{
									long time2 = c.getLong(1);
									xxx = width - (int)(width*(double)(t-time2)/EventSQLiteAdapter.DURATION);
								}
								// Keeps each span at least 1 pixel wide: xx = 500 and xxx = 500
								// give x1 = 499.
								int x1 = Math.min(xx, xxx-1);
								int x2 = xxx;
								canvas.drawLine(x1, -4, x2, -4, mPaint);
								continue;
							}							
							c.moveToNext();
						}
					}
					c.close();
				}

				//wifi/network status
				xx = -mCharging.getWidth();
				int y = (int)(16*density-4);
				mPaint.setColor(0xffffffff);
				mPaint.setStrokeWidth(1.5f);
				canvas.drawLine(xx, y-4, width, y-4, mPaint);
				canvas.drawLine(xx, y+4, width, y+4, mPaint);

				// wifi status
				mPaint.setStrokeWidth(8);				
				// Wifi rows: status 0 draws transparent, 1 half white, and any other value solid
				// white, each from its time to the next row's time. The loop ends once moveToNext
				// fails and the cursor is past the last row.
				c = adapter.queryWifi();
				if(c!=null)
				{
					if(c.moveToFirst())
					{
						WifiManager wifi = (WifiManager)this.mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifi.getConnectionInfo();						
						while(!c.isAfterLast())
						{
							final long time = c.getLong(1);
							final int status = c.getInt(2);
							// xx also takes this value, but the drawing below uses xOff.
							final int xOff = xx = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
							if((status)==0)
								mPaint.setColor(0x00000000);
							else if(status==1)
								mPaint.setColor(0x80ffffff);
							else
								mPaint.setColor(0xffffffff);
							if(c.moveToNext())
							{
								long time2 = c.getLong(1);
								xxx = width - (int)(width*(double)(t-time2)/EventSQLiteAdapter.DURATION);
								canvas.drawLine(xOff, y, xxx, y, mPaint);
							}
							else
							{
								// current
								if(wifi.isWifiEnabled())
									mPaint.setColor((wifiInfo==null || wifiInfo.getIpAddress()==0)?0x80ffffff:0xffffffff);
								else
									mPaint.setColor(0x00000000);
								canvas.drawLine(xOff, y, width, y, mPaint);
							}
						}
					}
					c.close();
				}

				// CPU loading
				c = adapter.queryCPU();
				if(c!=null)
				{
					if(c.moveToFirst())
					{
						mPaint.setColor(0xffffffff);
						if(CPUInfo.nCore>=1)
						{							
							xx = -mCharging.getWidth();
							y = (int)(32*density-4);
							mPaint.setColor(0xffffffff);
							mPaint.setStrokeWidth(1.5f);
							canvas.drawLine(xx, y-4, width, y-4, mPaint);
							canvas.drawLine(xx, y+4, width, y+4, mPaint);
							
							int argb = 0xffffffff;
							mPaint.setStrokeWidth(8);
							while(!c.isAfterLast())
							{
								final long time = c.getLong(1);
								final int percent = c.getInt(2);
								xxx = xx;
								// Each segment runs from the previous row's x to this row's x, so
								// the first one starts at minus the icon width.
								xx = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
								final int x1 = Math.min(xxx, xx-1);
								// Alpha follows 2p - p^2/100 scaled to 255: 50 percent gives (100
								// - 25)*255/100 = 191, 100 gives 255 and 0 gives 0.
								argb = (argb & 0xffffff) | (((percent*2 - (int)(percent*percent/100f))*255/100)<<24);
								mPaint.setColor(argb);
								canvas.drawLine(x1, y, xx, y, mPaint);
								if(c.moveToNext()==false)
								{
									// After the last row, the strip fades from that row's alpha to
									// transparent on the way to the right edge.
									mPaint.setShader(new LinearGradient(0, 0, width-xx, 0, argb, 0, Shader.TileMode.CLAMP));
									canvas.drawLine(xx, y, width, y, mPaint);
								}
							}							
						}
						else
						{
							mPaint.setStrokeWidth(6);
							xx = -mCharging.getWidth();
							y = (int)(32*density-10);
							int argb2 = 0xffffffff, argb3 = 0xffffffff, argb2Old = 0, argb3Old = 0;
							while(!c.isAfterLast())
							{
								final long time = c.getLong(1);
								final int percent2 = c.getInt(2);
								final int diff2 = (percent2-100);
								// Alpha follows a quarter circle, sqrt(10000 - (p-100)^2): 50
								// percent gives 86 and then 219 after scaling, 100 gives 255 and 0
								// gives 0.
								final int z2 = (int)Math.sqrt(10000 - (diff2*diff2));
								final int percent3 = c.getInt(3);
								final int diff3 = (percent3-100);
								final int z3 = (int)Math.sqrt(10000 - (diff3*diff3));
								
								xxx = xx;
								xx = width - (int)(width*(double)(t-time)/EventSQLiteAdapter.DURATION);
								final int x1 = Math.min(xxx, xx-1);
								argb2 = (argb2 & 0xffffff) + ((z2*(255)/100)<<24);
								argb3 = (argb3 & 0xffffff) + ((z3*(255)/100)<<24);
								// Each segment blends from the previous row's colour to this one,
								// so the first segment fades in from transparent.
								mPaint.setShader(new LinearGradient(0, 0, xx-x1, 0, argb2Old, argb2, Shader.TileMode.CLAMP));
								canvas.drawLine(x1, y, xx, y, mPaint);
								mPaint.setShader(new LinearGradient(0, 0, xx-x1, 0, argb3Old, argb3, Shader.TileMode.CLAMP));
								canvas.drawLine(x1, y+8, xx, y+8, mPaint);
								argb2Old = argb2;
								argb3Old = argb3;								
								if(c.moveToNext()==false)
								{
									mPaint.setShader(new LinearGradient(0, 0, width-xx, 0, argb2, 0, Shader.TileMode.CLAMP));
									canvas.drawLine(xx, y, width, y, mPaint);
									mPaint.setShader(new LinearGradient(0, 0, width-xx, 0, argb3, 0, Shader.TileMode.CLAMP));
									canvas.drawLine(xx, y+8, width, y+8, mPaint);
									// The break ends the loop after the last row's tail has been
									// drawn, since the cursor is already past it.
									break;
								}
							}
						}
					}
					// mPaint is kept between draws, so the shader must be cleared here or it would
					// tint the next frame's battery chart.
					mPaint.setShader(null);
					c.close();
				}
				
				mPaint.setStrokeWidth(0);
				// Restores the stroke width and removes the last offset, leaving the canvas as it
				// was after the first two translations.
				canvas.translate(0, -mCharging.getHeight()/2);
			}
			adapter.close();
		}
	}
	
	/**
	 * Draws a pie: the system slice, then the user slice right after it, then an outline circle,
	 * all inset 2 pixels from the canvas edges.
	 */
	class PieDrawer
	{
		Paint mIdlePaint;
		Paint mSystemPaint;
		Paint mUserPaint;
		Bitmap mBitmap;
		Canvas mCanvas;
		
		/**
		 * With this constructor mCanvas is null, so only the draw overload that takes a canvas can
		 * be used.
		 */
		PieDrawer()
		{
			mBitmap = null;
			mCanvas = null;
			initBrush();
			setColor(0xcf7c6757, 0x507c6757, 0xcf7c6757);
		}

		PieDrawer(int width, int height)
		{
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			initBrush();
			setColor(0xcf7c6757, 0x507c6757, 0xcf7c6757);
		}

		PieDrawer(Bitmap bitmap)
		{
			mBitmap = bitmap;
			mCanvas = new Canvas(mBitmap);
			initBrush();
			setColor(0xcf7c6757, 0x507c6757, 0xcf7c6757);
		}

		PieDrawer(Canvas canvas)
		{
			mBitmap = null;
			mCanvas = canvas;
			initBrush();
			setColor(0xcf7c6757, 0x507c6757, 0xcf7c6757);
		}
		
		void initBrush()
		{
			mIdlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mIdlePaint.setStyle(Paint.Style.STROKE);
			mIdlePaint.setStrokeWidth(3f);

			mSystemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mSystemPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			mUserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mUserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		
		void setColor(int iColor, int iSystem, int iUser)
		{
			mIdlePaint.setColor(iColor);
			mSystemPaint.setColor(iSystem);
			mUserPaint.setColor(iUser);
		}
		
		Bitmap draw(int iSystem, int iUser)
		{
			return draw(mCanvas, iSystem, iUser);
		}
		
		Bitmap draw(Canvas canvas, int iSystem, int iUser)
		{
			final int width = canvas.getWidth(), height = canvas.getHeight();
			final RectF rectf = new RectF(2, 2, width-2, height-2);
			// Percentages become degrees with integer truncation: 20 gives 72 and 30 gives 108.
			int angle0 = (360*iSystem)/100;
			int angle1 = (360*iUser)/100;
				
			// Android measures angles clockwise from 3 o'clock, so -75 starts near 12 o'clock.
			// With 72 and 108, the system slice spans -75 to -3 and the user slice spans -3 to
			// 105.
			canvas.drawArc(rectf, -75, angle0, true, mSystemPaint);				
			canvas.drawArc(rectf, (angle0-75), angle1, true, mUserPaint);
			canvas.drawOval(rectf, mIdlePaint);
			
			// Returns the bitmap the drawer was built with, which is null for the default and
			// canvas constructors.
			return mBitmap;
		}
	}
}
