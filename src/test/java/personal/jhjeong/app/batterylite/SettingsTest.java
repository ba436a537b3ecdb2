/*
 * Robolectric tests for the settings screen, run on a tall 360 × 2000 dp display with native
 * graphics so that bitmap pixels can be read. Helpers open BatteryPreferences, tap a preference
 * row through the root adapter, pick a list-dialog item and read centre pixels. The tests then
 * check the stored keys and values, which choices are enabled, the language switch, and the colour
 * picker. They also check that changes reach the notification, placed widgets, tap intents, and
 * the widget and notification previews.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * One idle second lets work posted while the screen is built run before the test inspects it.
	 */
	static BatteryPreferences open() {
		BatteryPreferences settings = Robolectric.buildActivity(BatteryPreferences.class).setup().get();
		MainScreenTest.idle(1);
		return settings;
	}

	/**
	 * The preference is found by identity among the adapter's rows and clicked at that position,
	 * as a tap would do. An unknown key clicks nothing. The idle lets the dialog or change
	 * listener run.
	 */
	static void click(BatteryPreferences settings, String key) {
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == settings.findPreference(key))
				settings.getPreferenceScreen().onItemClick(null, null, i, 0);
		MainScreenTest.idle(1);
	}

	/**
	 * The click opens the preference's list dialog, and clickOnItem picks the entry by position.
	 * Positions are not stored values: tapAction position 1 reads back as click action 2.
	 */
	static void choose(BatteryPreferences settings, String key, int item) {
		click(settings, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		MainScreenTest.idle(1);
	}

	/**
	 * This reads the pixel at the centre of the image's bitmap, so the ImageView must hold a
	 * BitmapDrawable or the cast fails.
	 */
	static int pixel(View image) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void settingsAreStoredUnderTheKeysTheCodeReads() {
		Context app = Phone.start(50, 0, 250);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		BatteryPreferences settings = open();
		// Every key listed must exist as a preference, because other code reads these same names.
		for (String key : new String[] {"notifyStatus", "notifyNumber", "statusTheme", "fontColor", "bkColor",
				"widgetPreview", "notifyPreview", "tapAction", "temperatureType", "timeSensitivity", "remainingTime",
				"transparentWindow", "broadcastLevel", "doAnimation", "autoPopup", "setLocale"})
			assertNotNull(key, settings.findPreference(key));

		choose(settings, "temperatureType", 1);
		choose(settings, "timeSensitivity", 2);
		choose(settings, "tapAction", 1);
		choose(settings, "remainingTime", 1);
		click(settings, "transparentWindow");
		BatteryPreferences.BatteryPreferencesHelper helper = new BatteryPreferences.BatteryPreferencesHelper(app);
		assertEquals(1, helper.getTemperatureType());
		assertEquals(2, helper.getTimeSensitivity());
		assertEquals(2, helper.getClickAction());
		assertEquals(1, helper.getRemainingTime());
		assertTrue(helper.getTransparentWindow());
		// autoPopup must stay disabled while the lite app is unpaid.
		assertFalse("autoPopup stays disabled in the unpaid lite app", settings.findPreference("autoPopup").isEnabled());
	}

	@Test
	public void notificationChoicesFollowTheNotificationSwitch() {
		Context app = Phone.start(50, 0, 250);
		BatteryPreferences settings = open();
		// Number and theme stay disabled until the notification switch is on, and they are
		// disabled again when it is turned off.
		assertFalse(settings.findPreference("notifyNumber").isEnabled());
		assertFalse(settings.findPreference("statusTheme").isEnabled());

		click(settings, "notifyStatus");
		assertTrue(settings.findPreference("notifyNumber").isEnabled());
		assertTrue(settings.findPreference("statusTheme").isEnabled());
		choose(settings, "notifyNumber", 2);
		choose(settings, "statusTheme", 1);
		assertEquals(2, BatteryPreferences.BatteryPreferencesHelper.getNotifyNumber(app));
		assertEquals(1, new BatteryPreferences.BatteryPreferencesHelper(app).getStatusTheme());

		// Choosing number 0 is accepted and stored as "0", but it raises the theme-number warning
		// toast.
		choose(settings, "notifyNumber", 0);
		assertEquals(app.getString(R.string.theme_number_warning_label), ShadowToast.getTextOfLatestToast());
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("notifyNumber", null));

		click(settings, "notifyStatus");
		assertFalse(settings.findPreference("notifyNumber").isEnabled());
		assertFalse(settings.findPreference("statusTheme").isEnabled());
	}

	@Test
	public void languageListsTheLocaleCodesAndAppliesTheChoice() throws Exception {
		Context app = Phone.start(50, 0, 250);
		Locale before = Locale.getDefault();
		// Locale.setDefault is global to the JVM, so the finally block puts the old default back.
		// Otherwise later tests would run in Korean.
		try {
			BatteryPreferences settings = open();
			ListPreference language = (ListPreference) settings.findPreference("setLocale");
			assertArrayEquals(app.getResources().getStringArray(R.array.setLocaleV), language.getEntryValues());
			// The list starts on the current default language, and its values are the setLocaleV
			// array.
			assertEquals(before.getLanguage(), language.getValue());

			// Entry 1 is "ko". It changes the default locale, the settings screen's configuration
			// and the stored value at once.
			choose(settings, "setLocale", 1);
			assertEquals("ko", Locale.getDefault().getLanguage());
			assertEquals("ko", settings.getBaseContext().getResources().getConfiguration().locale.getLanguage());
			assertEquals("ko", PreferenceManager.getDefaultSharedPreferences(app).getString("setLocale", null));
			// A newly opened settings screen and a newly launched main screen both use the Korean
			// strings.
			assertEquals("언어", open().findPreference("setLocale").getTitle().toString());
			assertEquals("위젯을 추가하거나 설정에서 알림을 켜세요.", MainScreenTest.text(Phone.launch(app), R.id.textGuide));
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * This sends a single ACTION_DOWN at view-local coordinates, which is enough for the picker
	 * views to pick a colour.
	 */
	static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void colourPickerChangesTheColourAndOkStoresIt() {
		Context app = Phone.start(50, 0, 250);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		BatteryPreferences settings = open();
		click(settings, "fontColor");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View choice = picker.findViewById(R.id.cp_choice);
		// With nothing stored, the font colour starts as black, and both the preview and alpha
		// rows are hidden.
		assertEquals(Color.BLACK, pixel(picker.findViewById(R.id.cp_current)));
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.cp_fr_pl).getVisibility());
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.alpha_layout).getVisibility());

		// A touch at (0, 5) on the colour bar gives opaque red, 0xffff0000, and reveals the
		// preview row.
		touch(picker.findViewById(R.id.cp_color), 0, 5);
		assertEquals(0xffff0000, pixel(choice));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.cp_fr_pl).getVisibility());
		View alpha = picker.findViewById(R.id.cp_transparent);
		// A touch 5 pixels into the alpha bar, at half its height, sets alpha 0x7f and keeps the
		// red channels.
		touch(alpha, 5, alpha.getHeight() / 2f);
		assertEquals(0x7fff0000, pixel(choice));
		// A touch at the panel's top-left corner gives white, and the chosen alpha is kept:
		// 0x7fffffff.
		touch(picker.findViewById(R.id.cp_panel), 0, 0);
		assertEquals(0x7fffffff, pixel(choice));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.alpha_layout).getVisibility());

		// OK stores the colour, clears the first-use flag and recolours the widget preview's level
		// text.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreenTest.idle(1);
		assertEquals(0x7fffffff, prefs.getInt("fontColor", 0));
		assertFalse(prefs.getBoolean("color_picker_first", true));
		View preview = ((WidgetPreviewPreference) settings.findPreference("widgetPreview")).mView;
		assertEquals(0x7fffffff, ((TextView) preview.findViewById(R.id.Left)).getCurrentTextColor());

		click(settings, "bkColor");
		picker = ShadowAlertDialog.getLatestAlertDialog();
		// The background colour starts as white, and its alpha row is shown from the start.
		assertEquals(Color.WHITE, pixel(picker.findViewById(R.id.cp_current)));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.alpha_layout).getVisibility());
		touch(picker.findViewById(R.id.cp_color), 0, 5);
		// Cancel drops the picked colour, so bkColor is never written.
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(prefs.contains("bkColor"));
	}

	@Test
	public void choicesTakeEffectWhileTheSettingsScreenIsOpen() {
		// The placed widget and the open settings screen run together, so each choice must reach
		// the widget while settings stays open.
		Context app = Phone.start(23, 0, 312);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View widget = WidgetsTest.place(app, BatteryWidget.class, R.layout.widget);
		BatteryPreferences settings = open();

		// Each click on the switch flips it: the first posts the notification and the second
		// cancels it.
		click(settings, "notifyStatus");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		click(settings, "notifyStatus");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		click(settings, "bkColor");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		touch(picker.findViewById(R.id.cp_color), 0, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreenTest.idle(1);
		View preview = ((WidgetPreviewPreference) settings.findPreference("widgetPreview")).mView;
		// An OK in the background picker recolours both the preview and the widget already on the
		// home screen.
		assertEquals(0xffff0000, pixel(preview.findViewById(R.id.Background)));
		assertEquals(0xffff0000, pixel(widget.findViewById(R.id.Background)));

		// Tap action position 1 makes a widget tap open the quick menu. Position 0 with a
		// transparent window makes it open BatteryActivity.
		choose(settings, "tapAction", 1);
		assertEquals(GridBubbleMenuActivity.class.getName(),
				WidgetsTest.tap(app, widget.findViewById(R.id.basic)).getComponent().getClassName());
		choose(settings, "tapAction", 0);
		click(settings, "transparentWindow");
		assertEquals(BatteryActivity.class.getName(),
				WidgetsTest.tap(app, widget.findViewById(R.id.basic)).getComponent().getClassName());
	}

	@Test
	public void widgetPreviewShowsBothStylesAndTheRadioButtonsStoreTheChoice() {
		Context app = Phone.start(63, BatteryManager.BATTERY_PLUGGED_AC, 250);
		// Estimator state and colours are stored before the screen opens, so the preview is built
		// from them.
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", 63).putInt("mPlugged", 1)
				.putInt("mTime", 150).putInt("mTemperature", 250).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fontColor", Color.BLUE)
				.putInt("bkColor", Color.RED).commit();
		View preview = ((WidgetPreviewPreference) open().findPreference("widgetPreview")).mView;

		assertEquals("63", ((TextView) preview.findViewById(R.id.Left)).getText().toString());
		assertEquals(Color.BLUE, ((TextView) preview.findViewById(R.id.Left)).getCurrentTextColor());
		assertEquals("25.0\u00B0C", ((TextView) preview.findViewById(R.id.Temperature)).getText().toString());
		assertEquals("2h", ((TextView) preview.findViewById(R.id.Estimation)).getText().toString());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.Charging).getVisibility());
		assertEquals(Color.RED, pixel(preview.findViewById(R.id.Background)));
		assertEquals("63", ((TextView) preview.findViewById(R.id.Left_circle)).getText().toString());
		assertEquals("2h", ((TextView) preview.findViewById(R.id.Estimation_circle)).getText().toString());
		assertNotNull(((ImageView) preview.findViewById(R.id.Background_circle)).getDrawable());

		RadioButton basic = (RadioButton) preview.findViewById(R.id.basic);
		RadioButton circle = (RadioButton) preview.findViewById(R.id.circle);
		// The basic radio button starts checked. Each click unchecks the other button and stores
		// the battery type: 1 for circle and 0 for basic.
		assertTrue(basic.isChecked());
		circle.performClick();
		assertFalse(basic.isChecked());
		assertEquals(1, BatteryPreferences.BatteryPreferencesHelper.getBatteryType(app));
		basic.performClick();
		assertFalse(circle.isChecked());
		assertEquals(0, BatteryPreferences.BatteryPreferencesHelper.getBatteryType(app));
	}

	@Test
	public void notificationPreviewShowsLevelTimeAndTintedBackground() {
		Context app = Phone.start(80, 0, 0);
		// No temperature is stored here, so the preview hides its temperature view. The 150
		// minutes are shown as a range of 2 to 3 hours.
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", 80).putInt("mTime", 150).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("bkColor", Color.GREEN)
				.putInt("fontColor", Color.BLUE).commit();
		NotifyPreviewPreference notify = (NotifyPreviewPreference) open().findPreference("notifyPreview");
		View preview = notify.mView;

		assertEquals("80%", ((TextView) preview.findViewById(R.id.Left)).getText().toString());
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.Temperature).getVisibility());
		assertTrue(((TextView) preview.findViewById(R.id.EstimationText)).getText().toString()
				.startsWith("2 to 3 hours left ("));
		// Level 80 uses the battery75_85 drawable, and with no fast drain the Burn mark is GONE.
		assertEquals(R.drawable.battery75_85, MainScreenTest.drawableId((ImageView) preview.findViewById(R.id.Battery)));
		assertEquals(View.GONE, preview.findViewById(R.id.Burn).getVisibility());
		assertEquals(Color.GREEN, pixel(preview.findViewById(R.id.Background)));
		// the texts in the colours the notification draws them: the font colour and the theme's title colour
		assertEquals(Color.BLUE, ((TextView) preview.findViewById(R.id.Left)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((TextView) preview.findViewById(R.id.Temperature)).getCurrentTextColor());
		// The estimate text uses the theme's title colour, not the stored font colour.
		assertEquals(new NotificationThemeLookup(app).getTitleColor(),
				((TextView) preview.findViewById(R.id.EstimationText)).getCurrentTextColor());

		// The preview is only updated when refresh() is called. At level 100 on power it shows the
		// full label, and the temperature 300 reads 30.0°C.
		app.getSharedPreferences("battery", 0).edit().putInt("mScaledLevel", 100).putInt("mPlugged", 1)
				.putInt("mTemperature", 300).commit();
		notify.refresh();
		assertEquals(app.getString(R.string.full_label),
				((TextView) preview.findViewById(R.id.EstimationText)).getText().toString());
		assertEquals("30.0\u00B0C", ((TextView) preview.findViewById(R.id.Temperature)).getText().toString());
	}
}
