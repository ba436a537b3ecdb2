/*
 * Robolectric tests for the grid bubble quick menu. Each test opens GridBubbleMenuActivity with an
 * intent whose source bounds, or folder extras, give the anchor rectangle. It then checks where
 * the anchor view is placed, how the popup is built and oriented, and what each menu item starts.
 * The popup appears once the window gains focus. Items close the popup and finish the activity,
 * and so does pausing the activity.
 */
package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickMenuTest {
	/**
	 * setup() alone does not show the popup. The focus change is what opens it, so every test goes
	 * through this helper.
	 */
	static ActivityController<GridBubbleMenuActivity> open(Context app, Intent intent) {
		ActivityController<GridBubbleMenuActivity> controller =
				Robolectric.buildActivity(GridBubbleMenuActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		return controller;
	}

	/**
	 * A widget tap reaches the menu as the tapped view's screen rectangle in the intent's source
	 * bounds.
	 */
	static Intent fromWidget(Context app, Rect bounds) {
		Intent intent = new Intent(app, GridBubbleMenuActivity.class);
		intent.setSourceBounds(bounds);
		return intent;
	}

	static RelativeLayout.LayoutParams anchor(GridBubbleMenuActivity menu) {
		return (RelativeLayout.LayoutParams) menu.findViewById(R.id.ImageViewDummy).getLayoutParams();
	}

	/**
	 * Items are the children of the row layout in the popup's content view, counted by index
	 * within that row.
	 */
	static View item(GridBubbleMenuActivity menu, int line, int index) {
		return ((ViewGroup) menu.mQA.window.getContentView().findViewById(line)).getChildAt(index);
	}

	@Test
	public void widgetTapOpensTheGridOverTheWidget() {
		Context app = Phone.start(50, 0, 250);
		ActivityController<GridBubbleMenuActivity> controller = open(app, fromWidget(app, new Rect(100, 200, 200, 300)));
		GridBubbleMenuActivity menu = controller.get();

		// Widget bounds are inset by 6 pixels on the left and top and shrunk by 18: 100 + 6 = 106,
		// 200 + 6 = 206, and 100 − 18 = 82 for both width and height.
		assertEquals(106, anchor(menu).leftMargin);
		assertEquals(206, anchor(menu).topMargin);
		assertEquals(82, anchor(menu).width);
		assertEquals(82, anchor(menu).height);
		assertTrue(menu.mQA.window.isShowing());
		GridBubbleAction popup = menu.mQA;
		// A second focus change must keep the same popup object instead of building another.
		controller.windowFocusChanged(true);
		assertSame("the popup opens once", popup, menu.mQA);

		View root = menu.mQA.window.getContentView();
		assertEquals(2, ((ViewGroup) root.findViewById(R.id.linearLayoutF)).getChildCount());
		assertEquals(4, ((ViewGroup) root.findViewById(R.id.linearLayoutS)).getChildCount());
		int[][] items = {{R.string.show_main_label, R.drawable.main}, {R.string.show_android_label, R.drawable.settings},
				{R.string.wifi_label, R.drawable.wifi_on}, {R.string.bluetooth_label, R.drawable.bluetooth_on},
				{R.string.gps_label, R.drawable.gps_on}, {R.string.display_label, R.drawable.screen}};
		// The first two items sit in linearLayoutF and the other four in linearLayoutS, so index i
		// maps to i − 2 in the second row.
		for (int i = 0; i < 6; i++) {
			View item = item(menu, i < 2 ? R.id.linearLayoutF : R.id.linearLayoutS, i < 2 ? i : i - 2);
			assertEquals(app.getString(items[i][0]), ((TextView) item.findViewById(R.id.title)).getText().toString());
			assertEquals(items[i][1], MainScreenTest.drawableId((ImageView) item.findViewById(R.id.icon)));
		}

		// the anchor is in the lower part of the screen: the popup opens above it, the arrow below
		ImageView down = (ImageView) root.findViewById(R.id.arrow_down);
		assertEquals(View.VISIBLE, down.getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.arrow_up).getVisibility());
		// The arrow is centred under the anchor: half the anchor's 82 pixels minus half the
		// arrow's measured width.
		assertEquals(82 / 2 - root.findViewById(R.id.arrow_up).getMeasuredWidth() / 2,
				((RelativeLayout.LayoutParams) down.getLayoutParams()).leftMargin);
		assertEquals(R.style.Animations_PopUpMenu_Reflect, menu.mQA.window.getAnimationStyle());
	}

	@Test
	public void tapOnAPlacedWidgetOpensTheMenuOverIt() {
		Context app = Phone.start(50, 0, 250);
		// Tap action "2" makes the placed widget's tap produce the intent that the menu is opened
		// with.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tapAction", "2").commit();
		View widget = WidgetsTest.place(app, BatteryWidget.class, R.layout.widget);
		// the home screen holds the widget at (40, 500), 160 x 160; a tap hands on the tapped view's bounds
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(home);
		FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(160, 160);
		at.leftMargin = 40;
		at.topMargin = 500;
		screen.addView(widget, at);
		home.setContentView(screen);
		// Idling lets the home activity lay out, so getLocationOnScreen returns real coordinates
		// for the widget.
		shadowOf(Looper.getMainLooper()).idle();
		int[] onScreen = new int[2];
		widget.getLocationOnScreen(onScreen);

		GridBubbleMenuActivity menu = open(app, WidgetsTest.tap(app, widget.findViewById(R.id.basic))).get();
		assertEquals(onScreen[0] + 6, anchor(menu).leftMargin);
		assertEquals(onScreen[1] + 6, anchor(menu).topMargin);
		// The same inset rule applies to a real placement: a 160-pixel widget gives 160 − 18 =
		// 142, at its screen position plus 6.
		assertEquals(160 - 18, anchor(menu).width);
		assertTrue(menu.mQA.window.isShowing());
	}

	@Test
	public void anchorFromFolderExtrasOrAFullWidthWidget() {
		Context app = Phone.start(50, 0, 250);
		// Folder extras are used as the anchor without any inset: width 60 − 10 = 50 and height 90
		// − 20 = 70.
		Intent folder = new Intent(app, GridBubbleMenuActivity.class).putExtra("folderLeft", 10)
				.putExtra("folderTop", 20).putExtra("folderRight", 60).putExtra("folderBottom", 90);
		GridBubbleMenuActivity menu = open(app, folder).get();
		assertEquals(10, anchor(menu).leftMargin);
		assertEquals(20, anchor(menu).topMargin);
		assertEquals(50, anchor(menu).width);
		assertEquals(70, anchor(menu).height);
		assertEquals("near the top the popup opens below the anchor", View.VISIBLE,
				menu.mQA.window.getContentView().findViewById(R.id.arrow_up).getVisibility());

		// A source rectangle 480 wide is placed differently from the inset rule. The asserts
		// expect top 38 and height 0.
		menu = open(app, fromWidget(app, new Rect(0, 100, 480, 200))).get();
		assertEquals(38, anchor(menu).topMargin);
		assertEquals(0, anchor(menu).height);
	}

	@Test
	public void eachItemClosesTheMenuAndOpensItsTarget() {
		Context app = Phone.start(50, 0, 250);
		// Index 0 has no action, because it starts the app's own screen by class name.
		String[] actions = {null, Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_WIFI_SETTINGS,
				Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				Settings.ACTION_DISPLAY_SETTINGS};
		for (int i = 0; i < 6; i++) {
			// Each item closes its menu, so a new menu is opened for every iteration.
			GridBubbleMenuActivity menu = open(app, fromWidget(app, new Rect(100, 200, 200, 300))).get();
			item(menu, i < 2 ? R.id.linearLayoutF : R.id.linearLayoutS, i < 2 ? i : i - 2).performClick();
			MainScreenTest.idle(1);
			assertFalse(menu.mQA.window.isShowing());
			assertTrue(menu.isFinishing());
			Intent started = shadowOf(menu).getNextStartedActivity();
			if (i == 0)
				assertEquals(BatteryActivityS.class.getName(), started.getComponent().getClassName());
			else
				assertEquals(actions[i], started.getAction());
		}

		// With a transparent window, the main item starts BatteryActivity instead of
		// BatteryActivityS.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("transparentWindow", true).commit();
		GridBubbleMenuActivity menu = open(app, fromWidget(app, new Rect(100, 200, 200, 300))).get();
		item(menu, R.id.linearLayoutF, 0).performClick();
		MainScreenTest.idle(1);
		assertEquals(BatteryActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSettingNoScreenHandlesShowsAToast() {
		Context app = Phone.start(50, 0, 250);
		GridBubbleMenuActivity menu = open(app, fromWidget(app, new Rect(100, 200, 200, 300))).get();
		// With activity checking on, starting an intent that no activity resolves throws. The menu
		// must catch that and show the no-activity toast instead.
		shadowOf((android.app.Application) app).checkActivities(true);
		item(menu, R.id.linearLayoutS, 0).performClick();
		MainScreenTest.idle(1);
		assertEquals(app.getString(R.string.no_activity_label), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheMenuClosesThePopup() {
		Context app = Phone.start(50, 0, 250);
		ActivityController<GridBubbleMenuActivity> controller = open(app, fromWidget(app, new Rect(100, 200, 200, 300)));
		// Pausing the activity alone must dismiss the popup and finish the activity.
		controller.pause();
		assertFalse(controller.get().mQA.window.isShowing());
		assertTrue(controller.get().isFinishing());
	}
}
