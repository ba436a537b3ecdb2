/*
 * Static helpers build and refresh home-screen battery widgets, and the service itself only logs
 * its lifecycle and cannot be bound. updateWidgets pushes one battery estimate to every placed
 * widget of four provider classes. The get*WidgetViews methods build RemoteViews with the user's
 * font color, a click PendingIntent from updateClickIntent and a background tinted with the user's
 * background color. Tinted backgrounds are cached as PNG files in app-private storage: saveBitmap
 * writes all three and loadBitmap reads one, regenerating only when the file is missing or
 * unreadable, so a changed background color needs a new saveBitmap call or the old tint stays.
 * Other helpers format temperature, time and date text and draw a circular gauge bitmap.
 */
package personal.jhjeong.app.batterylite;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import personal.jhjeong.app.batterylite.BatteryPreferences.BatteryPreferencesHelper;
import personal.jhjeong.app.batterylite.BatteryStatus.BatteryEstimator;

public class BatteryService extends Service {
	final static String TAG = "BatteryService";
	final static byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Each cache file name pairs with the drawable below it; loadBitmap is always called with
	 * matching path and resource, and the 2x1 and 4x1 panels share one drawable but keep separate
	 * files.
	 */
	static String BG1x1PATH = "bg1x1Tmp.png";
	static String BG2x1PATH = "bg2x1Tmp.png";
	static String BG4x1PATH = "bg4x1Tmp.png";
	static int BG1x1RES = R.drawable.bg1;
	static int BG2x1RES = R.drawable.panel0;
	static int BG4x1RES = R.drawable.panel0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "Battery object is being initiated");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Battery object is starting");
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Battery object is being destroying");
		super.onDestroy();
	}

	static PendingIntent updateClickIntent(Context c) {
		BatteryPreferencesHelper b = new BatteryPreferencesHelper(c);
		Intent intent;

		// Click action 1 opens the battery activity, picking the transparent or the other variant
		// from preferences; any other value opens the grid menu.
		if (b.getClickAction() == 1) {
			intent = new Intent(c, b.getTransparentWindow() ? BatteryActivity.class : BatteryActivityS.class);
			// The data URI carries the current elapsed time, so each call's intent differs under
			// Intent equality and gets its own PendingIntent rather than overwriting an earlier
			// one with the same request code 0.
			intent.setData(Uri.withAppendedPath(Uri.parse("BatteryWidget://seq/"), String.valueOf(SystemClock.elapsedRealtime())));
		} else {
			intent = new Intent(c, GridBubbleMenuActivity.class);
			intent.setData(Uri.withAppendedPath(Uri.parse("BatteryWidget://seq/"), String.valueOf(SystemClock.elapsedRealtime())));
		}
		
		// NEW_TASK is needed because the activity is started from a widget, outside any existing
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Mutable, so the launcher's fill-in with the tapped widget's bounds reaches the activity. The
		// two flags are distinct bits, so adding them equals OR-ing them.
		return PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_MUTABLE + PendingIntent.FLAG_UPDATE_CURRENT);		
	}
	 
	static void updateWidgets(Context context, BatteryEstimator est, int batteryImage) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Each provider reports its own placed widget ids; a null array means that provider is
		// skipped below, and the same estimate and image go to all four kinds.
		int[] widgetIds = BatteryWidget.getAppWidgetIds(context, appWidgetManager);
		int[] widgetIds2x2 = BatteryWidget2x2.getAppWidgetIds(context, appWidgetManager);
		int[] widgetIds2 = BatteryWidget2.getAppWidgetIds(context, appWidgetManager);
		int[] widgetIds4 = BatteryWidget4.getAppWidgetIds(context, appWidgetManager);

		if (widgetIds != null)
			BatteryWidget.updateWidgets(context, appWidgetManager, widgetIds, est, batteryImage);
		if (widgetIds2x2 != null)
			BatteryWidget2x2.updateWidgets(context, appWidgetManager, widgetIds2x2, est, batteryImage);
		if (widgetIds2 != null)
			BatteryWidget2.updateWidgets(context, appWidgetManager, widgetIds2, est, batteryImage);
		if (widgetIds4 != null)
			BatteryWidget4.updateWidgets(context, appWidgetManager, widgetIds4, est, batteryImage);
	}

	static void showToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	static void showToast(Context context, BatteryEstimator est) {
		Resources r = context.getResources();
		int minutes = est.getTime();			
		int level = est.mScaledLevel;
		String timeStr;

		// A positive plugged value selects the charging strings. Example: 150 minutes gives hours
		// 2 and 3, the hour word chosen by getHourString(3), plus the clock time from getDate.
		if (est.mPlugged > 0) {
			if (minutes > 60) 
		     	timeStr = r.getString(R.string.notify_c_hour, minutes/60, (minutes/60)+1, r.getString(getHourString((minutes/60)+1)), getDate(context, minutes));
		    else 
		    	timeStr = r.getString(R.string.notify_c_minute, minutes, getDate(context, minutes));
				    	
		    // At level 100 the full label replaces the time text built above.
		    if (level == 100)
		    	timeStr = r.getString(R.string.full_label);
		} else {
			if (minutes > 60) 
		     	timeStr = r.getString(R.string.notify_nc_hour, minutes/60, (minutes/60)+1, r.getString(getHourString((minutes/60)+1)), getDate(context, minutes));
		    else 
		    	timeStr = r.getString(R.string.notify_nc_minute, minutes, getDate(context, minutes));			
		}
	
		// The level is prepended, e.g. "80%, " followed by the time text.
		Toast.makeText(context, String.format("%d%%, %s", level, timeStr), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Old files are deleted first, so a failed write leaves no file and loadBitmap falls back to
	 * tinting in memory.
	 */
	static void saveBitmap(Context context) {
		Resources r = context.getResources();
		int color = BatteryPreferencesHelper.getBGColor(context);
		
		// Deleting first means any write below that fails at open leaves no file, so loadBitmap
		// regenerates or tints in memory instead of showing an old color.
		context.deleteFile(BG1x1PATH);
		context.deleteFile(BG2x1PATH);
		context.deleteFile(BG4x1PATH);
		
		// Each background is tinted with MULTIPLY, then written as PNG; IOExceptions are swallowed
		// so one failed file does not stop the others.
		Bitmap b1 = blendImage(BitmapFactory.decodeResource(r, BG1x1RES), color);

		try {
			FileOutputStream fout = context.openFileOutput(BG1x1PATH, Context.MODE_PRIVATE);
			b1.compress(Bitmap.CompressFormat.PNG, 10, fout);
			fout.flush();
			fout.close();
		} catch (IOException e) {
		}
		
		Bitmap b2 = blendImage(BitmapFactory.decodeResource(r, BG2x1RES), color);

		try {
			FileOutputStream fout = context.openFileOutput(BG2x1PATH, Context.MODE_PRIVATE);
			b2.compress(Bitmap.CompressFormat.PNG, 10, fout);
			fout.flush();
			fout.close();
		} catch (IOException e) {
		}
	
		Bitmap b4 = blendImage(BitmapFactory.decodeResource(r, BG4x1RES), color);

		try {
			FileOutputStream fout = context.openFileOutput(BG4x1PATH, Context.MODE_PRIVATE);
			b4.compress(Bitmap.CompressFormat.PNG, 10, fout);
			fout.flush();
			fout.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Tints the given drawable in memory without touching the cache files.
	 */
	static Bitmap saveBitmap(Context context, int res) {
		Resources r = context.getResources();
		int color = BatteryPreferencesHelper.getBGColor(context);
		return blendImage(BitmapFactory.decodeResource(r, res), color);
	}
	
	static Bitmap loadBitmap(Context context, int res, String path) {
		Bitmap b = null;

		// First try the cached file; a missing file or an undecodable stream falls through to
		// regeneration.
		try {
			FileInputStream fin = context.openFileInput(path);
			b = BitmapFactory.decodeStream(fin);
			try {
				fin.close();
			} catch (IOException e1) {
			}
			if (b != null) {
				return b;
			}
		} catch (FileNotFoundException e) {
		}
		
		// Regenerates all three files; a NullPointerException from that path returns an in-memory
		// tint of res without touching the files again.
		try {
			saveBitmap(context);
		} catch (NullPointerException e) {
			Log.i(TAG, "Reinstall Battery Widget ASAP");
			return saveBitmap(context, res);
		}

		// Second read after regeneration; if it still fails, the drawable is tinted in memory as
		// the last fallback.
		try {
			FileInputStream fin = context.openFileInput(path);
			b = BitmapFactory.decodeStream(fin);
			try {
				fin.close();
			} catch (IOException e1) {
			}
			if (b != null) {
				return b;
			}
		} catch (FileNotFoundException e) {
		}
	
		if (b == null) {
			Resources r = context.getResources();
			
			b = blendImage(BitmapFactory.decodeResource(r, res), BatteryPreferencesHelper.getBGColor(context));
		}
		
		return b;
	}
	
    /**
     * Returns a new ARGB_8888 bitmap of the same size in which each pixel of b is multiplied by
     * color, so white areas take the color and black stays black; b itself is not changed.
     */
    static Bitmap blendImage(Bitmap b, int color) {
    	int w = b.getWidth(); 
        int h = b.getHeight(); 
        Bitmap bmResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmResult); 

        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY); 
        Paint paint = new Paint(); 
        paint.setColorFilter(filter);
        c.drawBitmap(b, 0, 0, paint);	

        return bmResult;
    }
    
    /**
     * Builds a 1x1 black pixel whose alpha is percent*alpha/255. Example: 128 with a fully opaque
     * background (255) gives alpha 128; a fully transparent background gives alpha 0, so the
     * shadow fades with the background.
     */
    static Bitmap blendBitmap(int percent, int alpha) {
    	Bitmap bitmap = Bitmap.createBitmap(1,  1,  Bitmap.Config.ARGB_8888);
    	bitmap.setPixel(0, 0, Color.argb(percent * alpha / 255, 0, 0, 0));
    	
    	return bitmap;
    }
    
	/**
	 * Draws on a 256x256 canvas: a thin outline circle at 42..214 and, on an oval widened by 8 per
	 * side (34..222), a thick arc from the top (-90 degrees) sweeping counterclockwise 3.6 degrees
	 * per level, e.g. level 50 sweeps -180, half a circle.
	 */
	static Bitmap getCircleBattery(int level, int fontColor, boolean lowcharge, boolean charging) {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF oval = new RectF(42, 42, 214, 214);
		paint.setColor(fontColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawOval(oval, paint);		
		paint.setColor(fontColor);
		// The glow is red when low, the font color while charging, otherwise black, with a larger
		// radius in both special cases.
		paint.setShadowLayer((lowcharge || charging) ? 24 : 16, 0, 0, lowcharge ? Color.RED : charging ? fontColor : Color.BLACK);

		paint.setStrokeWidth(16);
		oval.set(oval.left-8, oval.top-8, oval.right+8, oval.bottom+8);
		canvas.drawArc(oval, -90, -3.6f * level, false, paint);
		
		return bitmap;
	}
	
	/**
	 * Same gauge as the overload above with a slightly larger ring (40..216, arc oval 32..224),
	 * plus centered level text, a time and temperature line, and a charging icon.
	 */
	static Bitmap getCircleBattery(Context context, int level, int fontColor, boolean lowcharge, boolean charging, int minutes, int temperature) {
		BatteryPreferencesHelper b = new BatteryPreferencesHelper(context);	

		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF oval = new RectF(40, 40, 216, 216);
		paint.setColor(fontColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawOval(oval, paint);		
		paint.setColor(fontColor);
		paint.setShadowLayer((lowcharge || charging) ? 20 : 16, 0, 0, lowcharge ? Color.RED : charging ? fontColor : Color.BLACK);

		paint.setStrokeWidth(16);
		oval.set(oval.left-8, oval.top-8, oval.right+8, oval.bottom+8);
		canvas.drawArc(oval, -90, -3.6f * level, false, paint);
		// Clearing the shadow here keeps the glow off the text drawn next.
		paint.setShadowLayer(0, 0, 0, 0);

		// Text uses the font color from preferences, not the fontColor argument used for the ring.
		paint.setColor(b.getFontColor());
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(56);
		paint.setStrokeWidth(1.8f);
		canvas.drawText(level+"%", 128f, 125.75f, paint);

		String timeString;
		// A temperature of 0 is treated as absent. Example: 135 minutes with 250 tenths Celsius
		// gives "2h, 25°"; 45 minutes gives "45m, 25°"; zero or negative minutes with no
		// temperature gives "!".
		if (temperature != 0) {
			if (minutes > 60) 
				timeString = String.format("%dh, %d\u00B0", minutes/60, getTemperatureN(context, temperature));
			else if (minutes > 0)	
				timeString = String.format("%dm, %d\u00B0", minutes, getTemperatureN(context, temperature));
			else
				timeString = String.format("%d\u00B0", getTemperatureN(context, temperature));
		} else {
			if (minutes > 60) 
				timeString = String.format("%dh", minutes/60);
			else if (minutes > 0)	
				timeString = String.format("%dm", minutes);
			else
				timeString = "!";			
			} 

		// Strings over 8 characters, such as "12h, 104°", get the smaller text size so they fit
		// the ring.
		paint.setTextSize(timeString.length() > 8 ? 36 : 38);
		paint.setStrokeWidth(0.5f);
		canvas.drawText(timeString, 128f, 168.5f, paint);

		if (charging) {
			Bitmap ic = BitmapFactory.decodeResource(context.getResources(), R.drawable.usb);

			int width = bitmap.getWidth();

			// charging icon in the lower right corner
			canvas.drawBitmap(ic, null, new Rect(width*7/12, width*7/12, width*16/17, width*16/17), null);
		}
		
		return bitmap;
	}

	static RemoteViews getSmallWidgetViews(Context context, int layout, int mode) {
		BatteryPreferencesHelper b = new BatteryPreferencesHelper(context);	
		int fontColor = b.getFontColor();

		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		
		// Mode 1 shows the circular view and hides the basic one; otherwise the basic view is
		// shown with font colors and the cached 1x1 background. The click intent goes on whichever
		// container is visible.
		if (mode == 1) {
			views.setOnClickPendingIntent(R.id.circle, updateClickIntent(context));
			views.setViewVisibility(R.id.basic, View.GONE);
			views.setViewVisibility(R.id.circle, View.VISIBLE);
		} else {
			views.setOnClickPendingIntent(R.id.basic, updateClickIntent(context));
			views.setViewVisibility(R.id.basic, View.VISIBLE);
			views.setViewVisibility(R.id.circle, View.GONE);

			views.setTextColor(R.id.Left, fontColor);
			views.setTextColor(R.id.PSymbol, fontColor);
			views.setTextColor(R.id.Temperature, fontColor);
			views.setTextColor(R.id.Estimation, fontColor);
			views.setImageViewBitmap(R.id.Background, loadBitmap(context, BG1x1RES, BG1x1PATH));
		}	

		return views;
	}
	
	static RemoteViews getLargeWidgetViews(Context context, int layout) {		
		BatteryPreferencesHelper b = new BatteryPreferencesHelper(context);	
		int fontColor = b.getFontColor();
		int bgColor = b.getBGColor();

		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
	
		views.setOnClickPendingIntent(R.id.widget2, updateClickIntent(context));
	
		views.setTextColor(R.id.TextLevel, fontColor);
		views.setTextColor(R.id.TextTime, fontColor);
		views.setTextColor(R.id.TextTemperature, fontColor);
		views.setTextColor(R.id.TextExternalSD, fontColor);
		views.setTextColor(R.id.TextInternalSD, fontColor);
	
		views.setImageViewBitmap(R.id.ImagePanel, loadBitmap(context, BG2x1RES, BG2x1PATH));
		// Both shadow strips track the background's alpha through blendBitmap.
		views.setImageViewBitmap(R.id.rightShadow, blendBitmap(128, Color.alpha(bgColor)));
		views.setImageViewBitmap(R.id.bottomShadow, blendBitmap(128, Color.alpha(bgColor)));	
	
		return views;
	}

	static RemoteViews getHugeWidgetViews(Context context, int layout) {
		BatteryPreferencesHelper b = new BatteryPreferencesHelper(context);	
		int fontColor = b.getFontColor();
		int bgColor = b.getBGColor();

		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
	
		views.setOnClickPendingIntent(R.id.batteryLayout, updateClickIntent(context));
	
		views.setTextColor(R.id.Left, fontColor);
		views.setTextColor(R.id.PSymbol, fontColor);
		views.setTextColor(R.id.Temperature, fontColor);
		views.setTextColor(R.id.Estimation, fontColor);
		views.setTextColor(R.id.EstimationFull, fontColor);
		views.setTextColor(R.id.VoltageText, fontColor);
		views.setTextColor(R.id.TechText, fontColor);
	
		views.setTextColor(R.id.MinutesLabel, fontColor);
		views.setTextColor(R.id.MinutesPer1, fontColor);
		views.setTextColor(R.id.MinutesPer1Now, fontColor);

		views.setImageViewBitmap(R.id.rightShadow, blendBitmap(128, Color.alpha(bgColor)));
		views.setImageViewBitmap(R.id.bottomShadow, blendBitmap(128, Color.alpha(bgColor)));				
		views.setImageViewBitmap(R.id.ImagePanel, loadBitmap(context, BG4x1RES, BG4x1PATH));

		return views;
	}
	
	static String getTemperature(Context context, int temperature) {
		// The temperature arrives in tenths of a degree Celsius. Example: 250 shows 25.0 in
		// Celsius; in Fahrenheit 250*1.8+320 = 770, cast to int and divided by 10f, shows 77.0.
		return (BatteryPreferencesHelper.getTemperatureType(context) == 0  ? context.getString(R.string.celsius_label, String.valueOf(temperature/10f)) : context.getString(R.string.fahrenheit_label, String.valueOf((int)(temperature*1.8f+320)/10f))); 
	}

	static int getTemperatureN(Context context, int temperature) {
		// Integer version of the conversion above: 250 gives 25 in Celsius or 77 in Fahrenheit,
		// with the fraction truncated.
		return (BatteryPreferencesHelper.getTemperatureType(context) == 0 ? temperature/10 : (int)(temperature*1.8f+320)/10); 
	}

	static String getDate(Context c, int minute) {
		Date d = new Date();
		long msec = d.getTime() + minute * 60 * 1000;
		   
		d.setDate(1);
		int day = d.getDate();
		   
		Date d1 = new Date(d.getTime() + minute * 60 * 1000);
		int day1 = d1.getDate();
		   
		// The label comes from the difference between the two day-of-month values: equal gives
		// today, one more gives tomorrow, otherwise the after-days label with the difference, each
		// followed by the clock time of msec.
		if (day1 == day) {
			return String.format("%s %s", c.getString(R.string.today_label), DateUtils.formatDateTime(c, msec, DateUtils.FORMAT_SHOW_TIME));
		} else if (day1 == day + 1) {
			return String.format("%s %s", c.getString(R.string.tomorrow_label), DateUtils.formatDateTime(c, msec, DateUtils.FORMAT_SHOW_TIME));    	
		} else {
			return String.format("%s, %s", c.getString(R.string.after_days_label, day1 - day), DateUtils.formatDateTime(c, msec, DateUtils.FORMAT_SHOW_TIME));	
		}
	}

	static int getHourString(int hour) {
		// Hours 5 through 20 use hour2; otherwise the last digit decides: 1 gives hour0 (e.g. 21),
		// 2 to 4 gives hour1 (e.g. 3 or 23), anything else hour2 (e.g. 25).
		if (hour > 4 && hour < 21)  
			return R.string.hour2_label;
		else if (hour % 10 == 1) 
			return R.string.hour0_label;
		else if (hour % 10 < 5 && hour % 10 > 1)  
			return R.string.hour1_label;
		else
			return R.string.hour2_label;		
	}
	
	static void showPromotion(final Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.edit, null);

		final EditText edit = (EditText) v.findViewById(R.id.editKey);

		AlertDialog.Builder d = new AlertDialog.Builder(c).setTitle(R.string.donation_label).setView(v).setPositiveButton(
				R.string.ok_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String editValue = edit.getText().toString();
						Calendar calendar = Calendar.getInstance();
						String[] Accepted = new String[] { 
								"J0-050-321", "J3-234-234", "J2-432-987", "J3-562-234", "J3-678-239", "J8-234-678",
							    "K0-324-742", "K3-645-234", "K5-675-637", "K4-383-439", "K8-354-244", "K2-893-234"
						};

						// one key per two months, the second half of each month uses the last six
						int offset = calendar.get(Calendar.DAY_OF_MONTH) >= 16 ? 6 : 0;
						// MONTH runs 0..11, so month/2 is 0..5 and the result stays within the 12
						// entries. Example: August (7) after the 15th gives 3+6 = 9.
						int key = calendar.get(Calendar.MONTH) / 2 + offset; 
						
						// The comparison ignores case; on a match the flag is stored, the due date
						// extended and a success message shown, otherwise a failure message.
						if (Accepted[key].compareToIgnoreCase(editValue) == 0) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
							sharedPref.edit().putBoolean("key", true).commit();
							
							BatteryStatus.extendLongestDue(c);
							MyToast.show(c, R.string.key_success_label);
						} else
							MyToast.show(c, R.string.key_fail_label);
					}
				});
		
		d.create().show();
	}
	
	static int getImage(int level) {
		int value;
		
		// Levels map to eleven bands with exclusive lower bounds, e.g. 96 and up picks 95_100, 50
		// picks 45_55, and 5 or less, negatives included, picks 0_5.
		if (level > 95)
			value = R.drawable.battery95_100;
		else if (level > 85)
			value = R.drawable.battery85_95;
		else if (level > 75)
			value = R.drawable.battery75_85;
		else if (level > 65)
			value = R.drawable.battery65_75;
		else if (level > 55)
			value = R.drawable.battery55_65;
		else if (level > 45)
			value = R.drawable.battery45_55;
		else if (level > 35)
			value = R.drawable.battery35_45;
		else if (level > 25)
			value = R.drawable.battery25_35;
		else if (level > 15)
			value = R.drawable.battery15_25;
		else if (level > 5)
			value = R.drawable.battery5_15;
		else {
			value = R.drawable.battery0_5;
		}
	
		return value;
	}
	
	static float getVoltage(int voltage) {
		float d = voltage;
		
		// Divides by 10 until the value is at most 10, so the result has one digit before the
		// point whatever unit came in. Example: 4123 becomes 412.3, then 41.23, then 4.123;
		// exactly 10 stays 10.
		while (d > 10)
			d = d/10;
		
		return d;
	}
}
