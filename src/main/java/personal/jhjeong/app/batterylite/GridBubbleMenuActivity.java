/*
 * Shows a popup grid menu anchored over the bounds of the widget or folder that launched it, and
 * ends the activity when that menu closes. onCreate places an invisible dummy image view over the
 * source rectangle and builds six action items. Each item's click only posts a delayed message to
 * mHandler. The popup is built on the first window focus gain, once the activity's window exists.
 * mHandler dismisses the popup and starts the chosen screen. Because the dismiss listener calls
 * finish(), any dismissal, including the one in onPause, ends the activity.
 */
package personal.jhjeong.app.batterylite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class GridBubbleMenuActivity extends Activity {
	static final String TAG = "QuickMenuActivity";
	
	ActionItem mBluetooth;
	ActionItem mWifi;
	ActionItem mGPS;
	ActionItem mAppMain;
	ActionItem mAndroidSetting;
	ActionItem mScreen;
	
	SharedPreferences mPref;
	
	WifiManager mWifiManager;
	
	int mFolderId;
	int mWidgetId;
	int mWidgetType;

	/**
	 * Rectangle of the launching widget or folder, used to position the dummy anchor view.
	 */
	Rect mSourceRect;
	
	GridBubbleAction mQA = null;
	String mLabel = "DB Fail!";
	String mDesc = "";
	int mIcon = 0;
	int mCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		setContentView(R.layout.dummy);
		
		// QuickAction pop-up 위치를 지정하기 위한 더미 이미지뷰의 위치를 계산.
		Intent intent = getIntent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.ImageViewDummy).getLayoutParams();
		mSourceRect = intent.getSourceBounds(); // calling widget rect
		// Without source bounds the rectangle comes from the folder extras; missing extras default
		// to a 1x1 rectangle at the origin.
		if(mSourceRect == null) {
			mSourceRect = new Rect(intent.getIntExtra("folderLeft", 0), intent.getIntExtra("folderTop", 0), 
					intent.getIntExtra("folderRight", 1), intent.getIntExtra("folderBottom", 1));
		} else { // from widget
			// Insets the widget bounds. For example, (100,200,300,400) becomes (106,206,288,388),
			// so the width shrinks by 18 from 200 to 182.
			mSourceRect.left += 6;
			mSourceRect.top += 6;
			mSourceRect.right -= 12;
			mSourceRect.bottom -= 12;
			// A width still above 420 after the inset sets top and bottom both to 38, which leaves
			// a zero-height strip.
			if(mSourceRect.width() > 420) { // horizontal full width
				mSourceRect.top = 38;
				mSourceRect.bottom = 38;
			}
		}
		lp.leftMargin = mSourceRect.left;
		// Source bounds are in screen coordinates, so the top of the visible frame is subtracted
		// to place the view within the content area.
		lp.topMargin = mSourceRect.top - getStatusBarHeight(getWindow());
		lp.width = mSourceRect.width();
		lp.height = mSourceRect.height();
		
		findViewById(R.id.ImageViewDummy).setLayoutParams(lp);
        
		int[] location = new int[2];
		findViewById(R.id.ImageViewDummy).getLocationInWindow(location);
        
        // 1. {메인} 버튼 설정
        mAppMain = new ActionItem();
        mAppMain.setTitle(R.string.show_main_label);
        mAppMain.setIcon(R.drawable.main);
        
        // The action runs 150 ms after the click, when mHandler handles the message; the handler
        // also dismisses the popup before starting anything.
        mAppMain.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_MAIN), 150);
				}
			});
        
        // 2. {안드로이드 설정} 버튼 설정
        mAndroidSetting = new ActionItem();
        mAndroidSetting.setTitle(R.string.show_android_label);
        mAndroidSetting.setIcon(R.drawable.settings);
        
        mAndroidSetting.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_SETTING), 150);
				}
			});
        
        // 3. {화면} 버튼 설정
        mScreen = new ActionItem();
        mScreen.setTitle(R.string.display_label);
        mScreen.setIcon(R.drawable.screen);
        
        mScreen.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_SCREEN), 150);
				}
			});
        
        // 4. {Wifi} 버튼 설정
        mWifi = new ActionItem();
        mWifi.setTitle(R.string.wifi_label);
        mWifi.setIcon(R.drawable.wifi_on);
        
        mWifi.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_WIFI), 150);
				}
			});
        
        // 5. {블루투스} 버튼 설정
        mBluetooth = new ActionItem();
        mBluetooth.setTitle(R.string.bluetooth_label);
        mBluetooth.setIcon(R.drawable.bluetooth_on);
        
        mBluetooth.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_BT), 150);
				}
			});
        
        // 6. {GPS} 버튼 설정
        mGPS = new ActionItem();
        mGPS.setTitle(R.string.gps_label);
        mGPS.setIcon(R.drawable.gps_on);
        
        mGPS.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_GPS), 150);
				}
			});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onPause() {
		// Dismissing here fires the dismiss listener, which calls finish(), so the activity does
		// not outlive a pause.
		if(mQA != null)
			mQA.dismiss();

		super.onPause();
	}
	
	// When the quick action dialog appears, the activity requests to get focus.
	// If the quick action dialog disappears, the activity loses the focus.
	// So, the activity decides when it finishes.
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
	    // The null check builds the popup only once; later focus gains reuse it.
	    if (hasFocus && mQA == null) {
	    	mQA = new GridBubbleAction(findViewById(R.id.ImageViewDummy));

	    	mQA.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						finish();						
					}
				});
	    	
	    	// This add order, not the creation order in onCreate, is the order in which the items
	    	// are handed to the popup.
	    	mQA.addActionItem(mAppMain);
	    	mQA.addActionItem(mAndroidSetting);
	    	mQA.addActionItem(mWifi);
	    	mQA.addActionItem(mBluetooth);
	    	mQA.addActionItem(mGPS);
	    	mQA.addActionItem(mScreen);
	    	mQA.setAnimStyle(GridBubbleAction.ANIM_REFLECT);
	    	// The vertical offset is the same status bar height that was subtracted from the dummy
	    	// view's top margin.
	    	mQA.show(0, -getStatusBarHeight(getWindow()));
	    }
	    
	    super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * The handler is created with the looper of the thread that constructs the activity. The
	 * DISMISS branch finishes without dismissing the popup. Every other branch dismisses the popup
	 * first, which triggers finish() through the listener, and then starts the target.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == DISMISS) {
				finish();
			} else if(msg.what == ACTION_MAIN) {
				mQA.dismiss();
				
				// With the "transparentWindow" preference true, BatteryActivity opens; otherwise,
				// including when the preference is unset, BatteryActivityS opens.
				Class c = mPref.getBoolean("transparentWindow", false) ? BatteryActivity.class : BatteryActivityS.class;
				startActivity(new Intent(GridBubbleMenuActivity.this, c));
			} else {
				// Only the system settings intents sit inside the try. A device with no handler
				// for one of them shows a toast instead of crashing.
				try {
					if(msg.what == ACTION_SETTING) {
						mQA.dismiss();
						startActivity(new Intent("android.intent.action.POWER_USAGE_SUMMARY"));
					} else if(msg.what == ACTION_WIFI) {
						mQA.dismiss();
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					} else if(msg.what == ACTION_BT) {
						mQA.dismiss();
						startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
					} else if(msg.what == ACTION_GPS) {
						mQA.dismiss();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					} else if(msg.what == ACTION_SCREEN) {
						mQA.dismiss();
						startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
					}
				} catch (ActivityNotFoundException e) {
					MyToast.show(GridBubbleMenuActivity.this, R.string.no_activity_label);
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * These are constant-initialized finals, so the handler above can read their values even
	 * though it is declared before them.
	 */
	final int DISMISS = 0;
	final int ACTION_MAIN = 1;
	final int ACTION_SETTING = 2;
	final int ACTION_WIFI = 3;
	final int ACTION_BT = 4;
	final int ACTION_GPS = 5;
	final int ACTION_SCREEN = 6;	
	
	/**
	 * Returns the top of the decor view's visible display frame, which is used as the status bar
	 * height.
	 */
	static int getStatusBarHeight(Window w){
		Rect rect = new Rect();
		View view = w.getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
}
