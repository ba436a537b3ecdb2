/*
 * Builds and posts the app's single ongoing battery status notification, and picks its status-bar
 * icon from fixed drawable tables. A caller passes a BatteryEstimator, a number mode and an icon
 * style to notify, which builds on one of two paths by SDK level and posts the result under id 10,
 * replacing any earlier post. Both paths fill a fresh RemoteViews from updateViews with level,
 * temperature and remaining time, in either a basic or a circular layout chosen by a preference,
 * then index the icon tables by a derived count. The pre-Lollipop path mutates the shared
 * mNotification created in the constructor, while the Lollipop-and-later path makes a new
 * Notification through Notification.Builder on a channel it creates lazily. cancel removes every
 * notification the app has posted.
 */
package personal.jhjeong.app.batterylite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Each instance keeps one Context, its Resources, a preferences helper and the NotificationManager
 * for its whole lifetime. The reused mNotification and the lazily created channel make an instance
 * stateful, so repeated notify calls on the same instance share them.
 */
public class BatteryNotification {
    static final String TAG = "BatteryNotification";
    static boolean mSettingsChanged = true;
    static int mNumber;
    final Context mContext;
    final Resources mResources;
    /**
     * Queried on every build for font colour, layout type and background colour rather than cached
     * in this class, so each notify call reads the preference values through the helper again.
     */
    BatteryPreferences.BatteryPreferencesHelper mPrefs;
    NotificationManager mNotificationManager;
    /**
     * Created in the constructor with the no-clear and ongoing flags; buildNotification mutates
     * and returns this same object, and notify stores whichever Notification was built back into
     * this field.
     */
    Notification mNotification;
    /**
     * Stays null until the first build on Android O or later creates and registers the channel;
     * after that the same channel object is kept and not created again by this instance.
     */
    NotificationChannel mNotificationChannel = null;
    static final int ID = 0;
    /**
     * Supplies the title and content text colours that updateViews applies to the circular layout,
     * the estimate text and the hint.
     */
    NotificationThemeLookup mNotificationThemeLookup;

    /**
     * Basic battery icons in four rows chosen by level quarter, each row holding 104 entries:
     * indices 0 to 100 are the numbered icons, 101 is the _f icon, 102 the _c icon and 103 the _h
     * icon. Builds pick the row with Math.min(level/25, 3), so levels 0-24 give row 0, 25-49 row
     * 1, 50-74 row 2 and 75-100 row 3; level 100 gives 4, which is capped to 3.
     */
    static final int [][] mBatteryStatusIcon = {
            {R.drawable.battery_25_0, R.drawable.battery_25_1, R.drawable.battery_25_2, R.drawable.battery_25_3, R.drawable.battery_25_4, R.drawable.battery_25_5, R.drawable.battery_25_6, R.drawable.battery_25_7,
                R.drawable.battery_25_8, R.drawable.battery_25_9, R.drawable.battery_25_10, R.drawable.battery_25_11, R.drawable.battery_25_12, R.drawable.battery_25_13, R.drawable.battery_25_14, R.drawable.battery_25_15,
                R.drawable.battery_25_16, R.drawable.battery_25_17, R.drawable.battery_25_18, R.drawable.battery_25_19, R.drawable.battery_25_20, R.drawable.battery_25_21, R.drawable.battery_25_22, R.drawable.battery_25_23,
                R.drawable.battery_25_24, R.drawable.battery_25_25, R.drawable.battery_25_26, R.drawable.battery_25_27, R.drawable.battery_25_28, R.drawable.battery_25_29, R.drawable.battery_25_30, R.drawable.battery_25_31,
                R.drawable.battery_25_32, R.drawable.battery_25_33, R.drawable.battery_25_34, R.drawable.battery_25_35, R.drawable.battery_25_36, R.drawable.battery_25_37, R.drawable.battery_25_38, R.drawable.battery_25_39,
                R.drawable.battery_25_40, R.drawable.battery_25_41, R.drawable.battery_25_42, R.drawable.battery_25_43, R.drawable.battery_25_44, R.drawable.battery_25_45, R.drawable.battery_25_46, R.drawable.battery_25_47,
                R.drawable.battery_25_48, R.drawable.battery_25_49, R.drawable.battery_25_50, R.drawable.battery_25_51, R.drawable.battery_25_52, R.drawable.battery_25_53, R.drawable.battery_25_54, R.drawable.battery_25_55,
                R.drawable.battery_25_56, R.drawable.battery_25_57, R.drawable.battery_25_58, R.drawable.battery_25_59, R.drawable.battery_25_60, R.drawable.battery_25_61, R.drawable.battery_25_62, R.drawable.battery_25_63,
                R.drawable.battery_25_64, R.drawable.battery_25_65, R.drawable.battery_25_66, R.drawable.battery_25_67, R.drawable.battery_25_68, R.drawable.battery_25_69, R.drawable.battery_25_70, R.drawable.battery_25_71,
                R.drawable.battery_25_72, R.drawable.battery_25_73, R.drawable.battery_25_74, R.drawable.battery_25_75, R.drawable.battery_25_76, R.drawable.battery_25_77, R.drawable.battery_25_78, R.drawable.battery_25_79,
                R.drawable.battery_25_80, R.drawable.battery_25_81, R.drawable.battery_25_82, R.drawable.battery_25_83, R.drawable.battery_25_84, R.drawable.battery_25_85, R.drawable.battery_25_86, R.drawable.battery_25_87,
                R.drawable.battery_25_88, R.drawable.battery_25_89, R.drawable.battery_25_90, R.drawable.battery_25_91, R.drawable.battery_25_92, R.drawable.battery_25_93, R.drawable.battery_25_94, R.drawable.battery_25_95,
                R.drawable.battery_25_96, R.drawable.battery_25_97, R.drawable.battery_25_98, R.drawable.battery_25_99, R.drawable.battery_25_100,
                R.drawable.battery_25_f, R.drawable.battery_25_c, R.drawable.battery_25_h},
            {R.drawable.battery_50_0, R.drawable.battery_50_1, R.drawable.battery_50_2, R.drawable.battery_50_3, R.drawable.battery_50_4, R.drawable.battery_50_5, R.drawable.battery_50_6, R.drawable.battery_50_7,
                R.drawable.battery_50_8, R.drawable.battery_50_9, R.drawable.battery_50_10, R.drawable.battery_50_11, R.drawable.battery_50_12, R.drawable.battery_50_13, R.drawable.battery_50_14, R.drawable.battery_50_15,
                R.drawable.battery_50_16, R.drawable.battery_50_17, R.drawable.battery_50_18, R.drawable.battery_50_19, R.drawable.battery_50_20, R.drawable.battery_50_21, R.drawable.battery_50_22, R.drawable.battery_50_23,
                R.drawable.battery_50_24, R.drawable.battery_50_25, R.drawable.battery_50_26, R.drawable.battery_50_27, R.drawable.battery_50_28, R.drawable.battery_50_29, R.drawable.battery_50_30, R.drawable.battery_50_31,
                R.drawable.battery_50_32, R.drawable.battery_50_33, R.drawable.battery_50_34, R.drawable.battery_50_35, R.drawable.battery_50_36, R.drawable.battery_50_37, R.drawable.battery_50_38, R.drawable.battery_50_39,
                R.drawable.battery_50_40, R.drawable.battery_50_41, R.drawable.battery_50_42, R.drawable.battery_50_43, R.drawable.battery_50_44, R.drawable.battery_50_45, R.drawable.battery_50_46, R.drawable.battery_50_47,
                R.drawable.battery_50_48, R.drawable.battery_50_49, R.drawable.battery_50_50, R.drawable.battery_50_51, R.drawable.battery_50_52, R.drawable.battery_50_53, R.drawable.battery_50_54, R.drawable.battery_50_55,
                R.drawable.battery_50_56, R.drawable.battery_50_57, R.drawable.battery_50_58, R.drawable.battery_50_59, R.drawable.battery_50_60, R.drawable.battery_50_61, R.drawable.battery_50_62, R.drawable.battery_50_63,
                R.drawable.battery_50_64, R.drawable.battery_50_65, R.drawable.battery_50_66, R.drawable.battery_50_67, R.drawable.battery_50_68, R.drawable.battery_50_69, R.drawable.battery_50_70, R.drawable.battery_50_71,
                R.drawable.battery_50_72, R.drawable.battery_50_73, R.drawable.battery_50_74, R.drawable.battery_50_75, R.drawable.battery_50_76, R.drawable.battery_50_77, R.drawable.battery_50_78, R.drawable.battery_50_79,
                R.drawable.battery_50_80, R.drawable.battery_50_81, R.drawable.battery_50_82, R.drawable.battery_50_83, R.drawable.battery_50_84, R.drawable.battery_50_85, R.drawable.battery_50_86, R.drawable.battery_50_87,
                R.drawable.battery_50_88, R.drawable.battery_50_89, R.drawable.battery_50_90, R.drawable.battery_50_91, R.drawable.battery_50_92, R.drawable.battery_50_93, R.drawable.battery_50_94, R.drawable.battery_50_95,
                R.drawable.battery_50_96, R.drawable.battery_50_97, R.drawable.battery_50_98, R.drawable.battery_50_99, R.drawable.battery_50_100,
                R.drawable.battery_50_f, R.drawable.battery_50_c, R.drawable.battery_50_h},
            {R.drawable.battery_75_0, R.drawable.battery_75_1, R.drawable.battery_75_2, R.drawable.battery_75_3, R.drawable.battery_75_4, R.drawable.battery_75_5, R.drawable.battery_75_6, R.drawable.battery_75_7,
                R.drawable.battery_75_8, R.drawable.battery_75_9, R.drawable.battery_75_10, R.drawable.battery_75_11, R.drawable.battery_75_12, R.drawable.battery_75_13, R.drawable.battery_75_14, R.drawable.battery_75_15,
                R.drawable.battery_75_16, R.drawable.battery_75_17, R.drawable.battery_75_18, R.drawable.battery_75_19, R.drawable.battery_75_20, R.drawable.battery_75_21, R.drawable.battery_75_22, R.drawable.battery_75_23,
                R.drawable.battery_75_24, R.drawable.battery_75_25, R.drawable.battery_75_26, R.drawable.battery_75_27, R.drawable.battery_75_28, R.drawable.battery_75_29, R.drawable.battery_75_30, R.drawable.battery_75_31,
                R.drawable.battery_75_32, R.drawable.battery_75_33, R.drawable.battery_75_34, R.drawable.battery_75_35, R.drawable.battery_75_36, R.drawable.battery_75_37, R.drawable.battery_75_38, R.drawable.battery_75_39,
                R.drawable.battery_75_40, R.drawable.battery_75_41, R.drawable.battery_75_42, R.drawable.battery_75_43, R.drawable.battery_75_44, R.drawable.battery_75_45, R.drawable.battery_75_46, R.drawable.battery_75_47,
                R.drawable.battery_75_48, R.drawable.battery_75_49, R.drawable.battery_75_50, R.drawable.battery_75_51, R.drawable.battery_75_52, R.drawable.battery_75_53, R.drawable.battery_75_54, R.drawable.battery_75_55,
                R.drawable.battery_75_56, R.drawable.battery_75_57, R.drawable.battery_75_58, R.drawable.battery_75_59, R.drawable.battery_75_60, R.drawable.battery_75_61, R.drawable.battery_75_62, R.drawable.battery_75_63,
                R.drawable.battery_75_64, R.drawable.battery_75_65, R.drawable.battery_75_66, R.drawable.battery_75_67, R.drawable.battery_75_68, R.drawable.battery_75_69, R.drawable.battery_75_70, R.drawable.battery_75_71,
                R.drawable.battery_75_72, R.drawable.battery_75_73, R.drawable.battery_75_74, R.drawable.battery_75_75, R.drawable.battery_75_76, R.drawable.battery_75_77, R.drawable.battery_75_78, R.drawable.battery_75_79,
                R.drawable.battery_75_80, R.drawable.battery_75_81, R.drawable.battery_75_82, R.drawable.battery_75_83, R.drawable.battery_75_84, R.drawable.battery_75_85, R.drawable.battery_75_86, R.drawable.battery_75_87,
                R.drawable.battery_75_88, R.drawable.battery_75_89, R.drawable.battery_75_90, R.drawable.battery_75_91, R.drawable.battery_75_92, R.drawable.battery_75_93, R.drawable.battery_75_94, R.drawable.battery_75_95,
                R.drawable.battery_75_96, R.drawable.battery_75_97, R.drawable.battery_75_98, R.drawable.battery_75_99, R.drawable.battery_75_100,
                R.drawable.battery_75_f, R.drawable.battery_75_c, R.drawable.battery_75_h},
            {R.drawable.battery_100_0, R.drawable.battery_100_1, R.drawable.battery_100_2, R.drawable.battery_100_3, R.drawable.battery_100_4, R.drawable.battery_100_5, R.drawable.battery_100_6, R.drawable.battery_100_7,
                R.drawable.battery_100_8, R.drawable.battery_100_9, R.drawable.battery_100_10, R.drawable.battery_100_11, R.drawable.battery_100_12, R.drawable.battery_100_13, R.drawable.battery_100_14, R.drawable.battery_100_15,
                R.drawable.battery_100_16, R.drawable.battery_100_17, R.drawable.battery_100_18, R.drawable.battery_100_19, R.drawable.battery_100_20, R.drawable.battery_100_21, R.drawable.battery_100_22, R.drawable.battery_100_23,
                R.drawable.battery_100_24, R.drawable.battery_100_25, R.drawable.battery_100_26, R.drawable.battery_100_27, R.drawable.battery_100_28, R.drawable.battery_100_29, R.drawable.battery_100_30, R.drawable.battery_100_31,
                R.drawable.battery_100_32, R.drawable.battery_100_33, R.drawable.battery_100_34, R.drawable.battery_100_35, R.drawable.battery_100_36, R.drawable.battery_100_37, R.drawable.battery_100_38, R.drawable.battery_100_39,
                R.drawable.battery_100_40, R.drawable.battery_100_41, R.drawable.battery_100_42, R.drawable.battery_100_43, R.drawable.battery_100_44, R.drawable.battery_100_45, R.drawable.battery_100_46, R.drawable.battery_100_47,
                R.drawable.battery_100_48, R.drawable.battery_100_49, R.drawable.battery_100_50, R.drawable.battery_100_51, R.drawable.battery_100_52, R.drawable.battery_100_53, R.drawable.battery_100_54, R.drawable.battery_100_55,
                R.drawable.battery_100_56, R.drawable.battery_100_57, R.drawable.battery_100_58, R.drawable.battery_100_59, R.drawable.battery_100_60, R.drawable.battery_100_61, R.drawable.battery_100_62, R.drawable.battery_100_63,
                R.drawable.battery_100_64, R.drawable.battery_100_65, R.drawable.battery_100_66, R.drawable.battery_100_67, R.drawable.battery_100_68, R.drawable.battery_100_69, R.drawable.battery_100_70, R.drawable.battery_100_71,
                R.drawable.battery_100_72, R.drawable.battery_100_73, R.drawable.battery_100_74, R.drawable.battery_100_75, R.drawable.battery_100_76, R.drawable.battery_100_77, R.drawable.battery_100_78, R.drawable.battery_100_79,
                R.drawable.battery_100_80, R.drawable.battery_100_81, R.drawable.battery_100_82, R.drawable.battery_100_83, R.drawable.battery_100_84, R.drawable.battery_100_85, R.drawable.battery_100_86, R.drawable.battery_100_87,
                R.drawable.battery_100_88, R.drawable.battery_100_89, R.drawable.battery_100_90, R.drawable.battery_100_91, R.drawable.battery_100_92, R.drawable.battery_100_93, R.drawable.battery_100_94, R.drawable.battery_100_95,
                R.drawable.battery_100_96, R.drawable.battery_100_97, R.drawable.battery_100_98, R.drawable.battery_100_99, R.drawable.battery_100_100,
                R.drawable.battery_100_f, R.drawable.battery_100_c, R.drawable.battery_100_h}};

    /**
     * Circular icons in two rows of 105 entries; row 0 (the _b drawables) is used when the
     * estimator reports fast drain and row 1 otherwise. Indices 0-100 are numbered icons, 101 is
     * the _f icon, 102 under, 103 over and 104 charge. Builds map a negative count to 102, a count
     * above 100 to 103, and remaining-time mode with zero minutes to 101.
     */
    static final int [][] mCircularStatusIcons = {{
            R.drawable.circular_battery_b_0, R.drawable.circular_battery_b_1, R.drawable.circular_battery_b_2, R.drawable.circular_battery_b_3, R.drawable.circular_battery_b_4, R.drawable.circular_battery_b_5, R.drawable.circular_battery_b_6, R.drawable.circular_battery_b_7,
            R.drawable.circular_battery_b_8, R.drawable.circular_battery_b_9, R.drawable.circular_battery_b_10, R.drawable.circular_battery_b_11, R.drawable.circular_battery_b_12, R.drawable.circular_battery_b_13, R.drawable.circular_battery_b_14, R.drawable.circular_battery_b_15,
            R.drawable.circular_battery_b_16, R.drawable.circular_battery_b_17, R.drawable.circular_battery_b_18, R.drawable.circular_battery_b_19, R.drawable.circular_battery_b_20, R.drawable.circular_battery_b_21, R.drawable.circular_battery_b_22, R.drawable.circular_battery_b_23,
            R.drawable.circular_battery_b_24, R.drawable.circular_battery_b_25, R.drawable.circular_battery_b_26, R.drawable.circular_battery_b_27, R.drawable.circular_battery_b_28, R.drawable.circular_battery_b_29, R.drawable.circular_battery_b_30, R.drawable.circular_battery_b_31,
            R.drawable.circular_battery_b_32, R.drawable.circular_battery_b_33, R.drawable.circular_battery_b_34, R.drawable.circular_battery_b_35, R.drawable.circular_battery_b_36, R.drawable.circular_battery_b_37, R.drawable.circular_battery_b_38, R.drawable.circular_battery_b_39,
            R.drawable.circular_battery_b_40, R.drawable.circular_battery_b_41, R.drawable.circular_battery_b_42, R.drawable.circular_battery_b_43, R.drawable.circular_battery_b_44, R.drawable.circular_battery_b_45, R.drawable.circular_battery_b_46, R.drawable.circular_battery_b_47,
            R.drawable.circular_battery_b_48, R.drawable.circular_battery_b_49, R.drawable.circular_battery_b_50, R.drawable.circular_battery_b_51, R.drawable.circular_battery_b_52, R.drawable.circular_battery_b_53, R.drawable.circular_battery_b_54, R.drawable.circular_battery_b_55,
            R.drawable.circular_battery_b_56, R.drawable.circular_battery_b_57, R.drawable.circular_battery_b_58, R.drawable.circular_battery_b_59, R.drawable.circular_battery_b_60, R.drawable.circular_battery_b_61, R.drawable.circular_battery_b_62, R.drawable.circular_battery_b_63,
            R.drawable.circular_battery_b_64, R.drawable.circular_battery_b_65, R.drawable.circular_battery_b_66, R.drawable.circular_battery_b_67, R.drawable.circular_battery_b_68, R.drawable.circular_battery_b_69, R.drawable.circular_battery_b_70, R.drawable.circular_battery_b_71,
            R.drawable.circular_battery_b_72, R.drawable.circular_battery_b_73, R.drawable.circular_battery_b_74, R.drawable.circular_battery_b_75, R.drawable.circular_battery_b_76, R.drawable.circular_battery_b_77, R.drawable.circular_battery_b_78, R.drawable.circular_battery_b_79,
            R.drawable.circular_battery_b_80, R.drawable.circular_battery_b_81, R.drawable.circular_battery_b_82, R.drawable.circular_battery_b_83, R.drawable.circular_battery_b_84, R.drawable.circular_battery_b_85, R.drawable.circular_battery_b_86, R.drawable.circular_battery_b_87,
            R.drawable.circular_battery_b_88, R.drawable.circular_battery_b_89, R.drawable.circular_battery_b_90, R.drawable.circular_battery_b_91, R.drawable.circular_battery_b_92, R.drawable.circular_battery_b_93, R.drawable.circular_battery_b_94, R.drawable.circular_battery_b_95,
            R.drawable.circular_battery_b_96, R.drawable.circular_battery_b_97, R.drawable.circular_battery_b_98, R.drawable.circular_battery_b_99, R.drawable.circular_battery_b_100,
            R.drawable.circular_battery_f, R.drawable.circular_battery_b_under, R.drawable.circular_battery_b_over, R.drawable.circular_battery_b_charge},
            {R.drawable.circular_battery_0, R.drawable.circular_battery_1, R.drawable.circular_battery_2, R.drawable.circular_battery_3, R.drawable.circular_battery_4, R.drawable.circular_battery_5, R.drawable.circular_battery_6, R.drawable.circular_battery_7,
                    R.drawable.circular_battery_8, R.drawable.circular_battery_9, R.drawable.circular_battery_10, R.drawable.circular_battery_11, R.drawable.circular_battery_12, R.drawable.circular_battery_13, R.drawable.circular_battery_14, R.drawable.circular_battery_15,
                    R.drawable.circular_battery_16, R.drawable.circular_battery_17, R.drawable.circular_battery_18, R.drawable.circular_battery_19, R.drawable.circular_battery_20, R.drawable.circular_battery_21, R.drawable.circular_battery_22, R.drawable.circular_battery_23,
                    R.drawable.circular_battery_24, R.drawable.circular_battery_25, R.drawable.circular_battery_26, R.drawable.circular_battery_27, R.drawable.circular_battery_28, R.drawable.circular_battery_29, R.drawable.circular_battery_30, R.drawable.circular_battery_31,
                    R.drawable.circular_battery_32, R.drawable.circular_battery_33, R.drawable.circular_battery_34, R.drawable.circular_battery_35, R.drawable.circular_battery_36, R.drawable.circular_battery_37, R.drawable.circular_battery_38, R.drawable.circular_battery_39,
                    R.drawable.circular_battery_40, R.drawable.circular_battery_41, R.drawable.circular_battery_42, R.drawable.circular_battery_43, R.drawable.circular_battery_44, R.drawable.circular_battery_45, R.drawable.circular_battery_46, R.drawable.circular_battery_47,
                    R.drawable.circular_battery_48, R.drawable.circular_battery_49, R.drawable.circular_battery_50, R.drawable.circular_battery_51, R.drawable.circular_battery_52, R.drawable.circular_battery_53, R.drawable.circular_battery_54, R.drawable.circular_battery_55,
                    R.drawable.circular_battery_56, R.drawable.circular_battery_57, R.drawable.circular_battery_58, R.drawable.circular_battery_59, R.drawable.circular_battery_60, R.drawable.circular_battery_61, R.drawable.circular_battery_62, R.drawable.circular_battery_63,
                    R.drawable.circular_battery_64, R.drawable.circular_battery_65, R.drawable.circular_battery_66, R.drawable.circular_battery_67, R.drawable.circular_battery_68, R.drawable.circular_battery_69, R.drawable.circular_battery_70, R.drawable.circular_battery_71,
                    R.drawable.circular_battery_72, R.drawable.circular_battery_73, R.drawable.circular_battery_74, R.drawable.circular_battery_75, R.drawable.circular_battery_76, R.drawable.circular_battery_77, R.drawable.circular_battery_78, R.drawable.circular_battery_79,
                    R.drawable.circular_battery_80, R.drawable.circular_battery_81, R.drawable.circular_battery_82, R.drawable.circular_battery_83, R.drawable.circular_battery_84, R.drawable.circular_battery_85, R.drawable.circular_battery_86, R.drawable.circular_battery_87,
                    R.drawable.circular_battery_88, R.drawable.circular_battery_89, R.drawable.circular_battery_90, R.drawable.circular_battery_91, R.drawable.circular_battery_92, R.drawable.circular_battery_93, R.drawable.circular_battery_94, R.drawable.circular_battery_95,
                    R.drawable.circular_battery_96, R.drawable.circular_battery_97, R.drawable.circular_battery_98, R.drawable.circular_battery_99, R.drawable.circular_battery_100,
                    R.drawable.circular_battery_f, R.drawable.circular_battery_under, R.drawable.circular_battery_over, R.drawable.circular_battery_charge}};

    /**
     * Same 105-entry layout and fast-drain row choice as mCircularStatusIcons, used for icon style
     * 2. Row 0 repeats the _b drawables except at index 101, which holds the white _f icon. Row 1
     * uses the clrwhite drawables throughout, so the two circular styles differ fully only in the
     * row used without fast drain.
     */
    static final int [][] mCircularWhiteStatusIcons = {{R.drawable.circular_battery_b_0, R.drawable.circular_battery_b_1, R.drawable.circular_battery_b_2, R.drawable.circular_battery_b_3, R.drawable.circular_battery_b_4, R.drawable.circular_battery_b_5, R.drawable.circular_battery_b_6, R.drawable.circular_battery_b_7,
        R.drawable.circular_battery_b_8, R.drawable.circular_battery_b_9, R.drawable.circular_battery_b_10, R.drawable.circular_battery_b_11, R.drawable.circular_battery_b_12, R.drawable.circular_battery_b_13, R.drawable.circular_battery_b_14, R.drawable.circular_battery_b_15,
        R.drawable.circular_battery_b_16, R.drawable.circular_battery_b_17, R.drawable.circular_battery_b_18, R.drawable.circular_battery_b_19, R.drawable.circular_battery_b_20, R.drawable.circular_battery_b_21, R.drawable.circular_battery_b_22, R.drawable.circular_battery_b_23,
        R.drawable.circular_battery_b_24, R.drawable.circular_battery_b_25, R.drawable.circular_battery_b_26, R.drawable.circular_battery_b_27, R.drawable.circular_battery_b_28, R.drawable.circular_battery_b_29, R.drawable.circular_battery_b_30, R.drawable.circular_battery_b_31,
        R.drawable.circular_battery_b_32, R.drawable.circular_battery_b_33, R.drawable.circular_battery_b_34, R.drawable.circular_battery_b_35, R.drawable.circular_battery_b_36, R.drawable.circular_battery_b_37, R.drawable.circular_battery_b_38, R.drawable.circular_battery_b_39,
        R.drawable.circular_battery_b_40, R.drawable.circular_battery_b_41, R.drawable.circular_battery_b_42, R.drawable.circular_battery_b_43, R.drawable.circular_battery_b_44, R.drawable.circular_battery_b_45, R.drawable.circular_battery_b_46, R.drawable.circular_battery_b_47,
        R.drawable.circular_battery_b_48, R.drawable.circular_battery_b_49, R.drawable.circular_battery_b_50, R.drawable.circular_battery_b_51, R.drawable.circular_battery_b_52, R.drawable.circular_battery_b_53, R.drawable.circular_battery_b_54, R.drawable.circular_battery_b_55,
        R.drawable.circular_battery_b_56, R.drawable.circular_battery_b_57, R.drawable.circular_battery_b_58, R.drawable.circular_battery_b_59, R.drawable.circular_battery_b_60, R.drawable.circular_battery_b_61, R.drawable.circular_battery_b_62, R.drawable.circular_battery_b_63,
        R.drawable.circular_battery_b_64, R.drawable.circular_battery_b_65, R.drawable.circular_battery_b_66, R.drawable.circular_battery_b_67, R.drawable.circular_battery_b_68, R.drawable.circular_battery_b_69, R.drawable.circular_battery_b_70, R.drawable.circular_battery_b_71,
        R.drawable.circular_battery_b_72, R.drawable.circular_battery_b_73, R.drawable.circular_battery_b_74, R.drawable.circular_battery_b_75, R.drawable.circular_battery_b_76, R.drawable.circular_battery_b_77, R.drawable.circular_battery_b_78, R.drawable.circular_battery_b_79,
        R.drawable.circular_battery_b_80, R.drawable.circular_battery_b_81, R.drawable.circular_battery_b_82, R.drawable.circular_battery_b_83, R.drawable.circular_battery_b_84, R.drawable.circular_battery_b_85, R.drawable.circular_battery_b_86, R.drawable.circular_battery_b_87,
        R.drawable.circular_battery_b_88, R.drawable.circular_battery_b_89, R.drawable.circular_battery_b_90, R.drawable.circular_battery_b_91, R.drawable.circular_battery_b_92, R.drawable.circular_battery_b_93, R.drawable.circular_battery_b_94, R.drawable.circular_battery_b_95,
        R.drawable.circular_battery_b_96, R.drawable.circular_battery_b_97, R.drawable.circular_battery_b_98, R.drawable.circular_battery_b_99, R.drawable.circular_battery_b_100,
        R.drawable.clrwhite_battery_f, R.drawable.circular_battery_b_under, R.drawable.circular_battery_b_over, R.drawable.circular_battery_b_charge},
        {R.drawable.clrwhite_battery_0, R.drawable.clrwhite_battery_1, R.drawable.clrwhite_battery_2, R.drawable.clrwhite_battery_3, R.drawable.clrwhite_battery_4, R.drawable.clrwhite_battery_5, R.drawable.clrwhite_battery_6, R.drawable.clrwhite_battery_7,
            R.drawable.clrwhite_battery_8, R.drawable.clrwhite_battery_9, R.drawable.clrwhite_battery_10, R.drawable.clrwhite_battery_11, R.drawable.clrwhite_battery_12, R.drawable.clrwhite_battery_13, R.drawable.clrwhite_battery_14, R.drawable.clrwhite_battery_15,
            R.drawable.clrwhite_battery_16, R.drawable.clrwhite_battery_17, R.drawable.clrwhite_battery_18, R.drawable.clrwhite_battery_19, R.drawable.clrwhite_battery_20, R.drawable.clrwhite_battery_21, R.drawable.clrwhite_battery_22, R.drawable.clrwhite_battery_23,
            R.drawable.clrwhite_battery_24, R.drawable.clrwhite_battery_25, R.drawable.clrwhite_battery_26, R.drawable.clrwhite_battery_27, R.drawable.clrwhite_battery_28, R.drawable.clrwhite_battery_29, R.drawable.clrwhite_battery_30, R.drawable.clrwhite_battery_31,
            R.drawable.clrwhite_battery_32, R.drawable.clrwhite_battery_33, R.drawable.clrwhite_battery_34, R.drawable.clrwhite_battery_35, R.drawable.clrwhite_battery_36, R.drawable.clrwhite_battery_37, R.drawable.clrwhite_battery_38, R.drawable.clrwhite_battery_39,
            R.drawable.clrwhite_battery_40, R.drawable.clrwhite_battery_41, R.drawable.clrwhite_battery_42, R.drawable.clrwhite_battery_43, R.drawable.clrwhite_battery_44, R.drawable.clrwhite_battery_45, R.drawable.clrwhite_battery_46, R.drawable.clrwhite_battery_47,
            R.drawable.clrwhite_battery_48, R.drawable.clrwhite_battery_49, R.drawable.clrwhite_battery_50, R.drawable.clrwhite_battery_51, R.drawable.clrwhite_battery_52, R.drawable.clrwhite_battery_53, R.drawable.clrwhite_battery_54, R.drawable.clrwhite_battery_55,
            R.drawable.clrwhite_battery_56, R.drawable.clrwhite_battery_57, R.drawable.clrwhite_battery_58, R.drawable.clrwhite_battery_59, R.drawable.clrwhite_battery_60, R.drawable.clrwhite_battery_61, R.drawable.clrwhite_battery_62, R.drawable.clrwhite_battery_63,
            R.drawable.clrwhite_battery_64, R.drawable.clrwhite_battery_65, R.drawable.clrwhite_battery_66, R.drawable.clrwhite_battery_67, R.drawable.clrwhite_battery_68, R.drawable.clrwhite_battery_69, R.drawable.clrwhite_battery_70, R.drawable.clrwhite_battery_71,
            R.drawable.clrwhite_battery_72, R.drawable.clrwhite_battery_73, R.drawable.clrwhite_battery_74, R.drawable.clrwhite_battery_75, R.drawable.clrwhite_battery_76, R.drawable.clrwhite_battery_77, R.drawable.clrwhite_battery_78, R.drawable.clrwhite_battery_79,
            R.drawable.clrwhite_battery_80, R.drawable.clrwhite_battery_81, R.drawable.clrwhite_battery_82, R.drawable.clrwhite_battery_83, R.drawable.clrwhite_battery_84, R.drawable.clrwhite_battery_85, R.drawable.clrwhite_battery_86, R.drawable.clrwhite_battery_87,
            R.drawable.clrwhite_battery_88, R.drawable.clrwhite_battery_89, R.drawable.clrwhite_battery_90, R.drawable.clrwhite_battery_91, R.drawable.clrwhite_battery_92, R.drawable.clrwhite_battery_93, R.drawable.clrwhite_battery_94, R.drawable.clrwhite_battery_95,
            R.drawable.clrwhite_battery_96, R.drawable.clrwhite_battery_97, R.drawable.clrwhite_battery_98, R.drawable.clrwhite_battery_99, R.drawable.clrwhite_battery_100,
            R.drawable.clrwhite_battery_f, R.drawable.clrwhite_battery_under, R.drawable.clrwhite_battery_over, R.drawable.clrwhite_battery_charge}};


    /**
     * Resolves resources, preferences, the NotificationManager and the theme lookup once from the
     * given context and keeps them for all later builds. Nothing is posted until notify is called.
     */
    BatteryNotification(Context ct) {
        mContext = ct;
        mResources = mContext.getResources();
        mPrefs = new BatteryPreferences.BatteryPreferencesHelper(mContext);
        mNotificationManager = (NotificationManager)ct.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
        // These flags persist across pre-Lollipop rebuilds, because buildNotification only
        // overwrites when, number, icon, contentView and contentIntent on this object and never
        // touches flags.
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        mNotificationThemeLookup = new NotificationThemeLookup(mContext);
    }

    /**
     * Creates a new RemoteViews from the notify layout on each call, so text and visibility set by
     * an earlier build do not carry over into the next one. Text colours are set for both layouts
     * at once, since the caller decides afterwards which layout is visible.
     */
    RemoteViews updateViews(Context ct) {
        final RemoteViews result = new RemoteViews(ct.getPackageName(), R.layout.notify);
        // The user's font colour applies only to the basic layout's level and temperature text.
        // The circular layout's texts and the estimate use the theme's title colour, and the hint
        // uses its content colour.
        int color = mPrefs.getFontColor();
        result.setTextColor(R.id.Left, color);
        result.setTextColor(R.id.Temperature, color);
        result.setTextColor(R.id.Left_circle, mNotificationThemeLookup.getTitleColor());
        result.setTextColor(R.id.Temperature_circle, mNotificationThemeLookup.getTitleColor());
        result.setTextColor(R.id.EstimationText, mNotificationThemeLookup.getTitleColor());
        result.setTextColor(R.id.Hint, mNotificationThemeLookup.getContentColor());
        return result;
    }

    /**
     * Chooses the build path by SDK level and posts the result. number selects which value becomes
     * the icon index and icon selects which of the three icon tables is used; both are passed
     * unchanged to the chosen builder.
     */
    void notify(BatteryStatus.BatteryEstimator status, int number, int icon) {
        // build and post the status notification
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // buildNotification returns mNotification itself, so this assignment leaves the field
            // holding the same object it already held.
            mNotification = buildNotification(status, number, icon);
        } else {
            // From Lollipop on, a newly built Notification replaces the field, so the flagged
            // object from the constructor is no longer used once this branch has run; ongoing
            // behaviour then comes from setOngoing(true) in the builder.
            mNotification = buildNotificationL(status, number, icon);
        }
        // The id is fixed at 10, so each call replaces the previous status notification instead of
        // adding another; cancel clears it along with everything else the app has posted.
        mNotificationManager.notify(10, mNotification);
    }

    /**
     * Posts a dismissable plain-text notification under id 15, separate from the status
     * notification's id 10, so a debug message does not replace the battery display. It uses the
     * builder's title and text fields instead of a custom RemoteViews.
     */
    void debug(String title, String msg) {
        // Same channel id, name and importance as the status channel in buildNotificationL, so
        // debug messages and the status notification go to one channel; this channel is built
        // without the sound, light and vibration settings made there.
        NotificationChannel debugChannel = new NotificationChannel("personal.jhjeong.app.batterylite", "battery widget service channel", NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(debugChannel);
        Notification.Builder builder = new Notification.Builder(mContext, "personal.jhjeong.app.batterylite");
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setSmallIcon(R.drawable.circular_battery_b_0)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Each call reuses id 15, so a newer debug message replaces the older one instead of
        // stacking.
        mNotificationManager.notify(15, builder.build());
    }

    /**
     * Pre-Lollipop builder: fills a fresh RemoteViews, picks an icon by number mode and icon
     * style, and writes everything into the shared mNotification, which it returns. isFastDrain
     * and getTime are called once each up front, so every later decision in this method uses the
     * same values.
     */
    Notification buildNotification(BatteryStatus.BatteryEstimator status, int number, int icon) {
        RemoteViews notificationViews = updateViews(mContext);
        // Level is also used directly as an icon array index when the number mode is 0, so it must
        // lie within 0 to 100 to land on a numbered icon.
        int level = status.mScaledLevel;
        // img is only used in the basic layout branch; getImage chooses it from the level.
        int img = BatteryService.getImage(level);
        boolean fastdrain = status.isFastDrain();
        // Remaining minutes from the estimator; they feed the estimate text and, in number mode 2,
        // the icon count.
        int min = status.getTime();
        String remaintime = "";
        // mPlugged above zero selects the charging strings; zero or less selects the discharging
        // ones.
        if (status.mPlugged > 0) {
            // Above 60 minutes the estimate becomes an hour range from min/60 to min/60+1, with a
            // unit string that getHourString chooses for the upper bound: min 150 gives 2 and 3,
            // with getHourString(3). Exactly 60 minutes stays on the minute string as 60.
            if (min > 60) {
                remaintime = mResources.getString(R.string.notify_c_hour, min / 60, min / 60 + 1, mResources.getString(BatteryService.getHourString(min / 60 + 1)), BatteryService.getDate(mContext, min));
            } else {
                // The minute strings take the raw minutes and the date that getDate derives from
                // them; 45 minutes is passed as 45.
                remaintime = mResources.getString(R.string.notify_c_minute, min, BatteryService.getDate(mContext, min));
            }
            // Checked after the time text is built so that, while plugged in at level 100, the
            // full label overwrites whatever estimate was formatted above.
            if (level == 100) {
                remaintime = mResources.getString(R.string.full_label);
            }
        } else {
            // Discharging uses the same hour-range arithmetic with the non-charging strings; at
            // level 100 the estimate text is kept.
            if (min > 60) {
                remaintime = mResources.getString(R.string.notify_nc_hour, min / 60, min / 60 + 1, mResources.getString(BatteryService.getHourString(min / 60 + 1)), BatteryService.getDate(mContext, min));
            } else {
                remaintime = mResources.getString(R.string.notify_nc_minute, min, BatteryService.getDate(mContext, min));
            }
        }

        // Notification Title Layout Switch - Basic, Circular
        if (mPrefs.getBatteryType() == 1) {
            // Layout type 1 shows the circular layout and hides the basic one; any other value
            // shows the basic layout. Both visibilities are set on every build because the views
            // come fresh from the layout each time.
            notificationViews.setViewVisibility(R.id.basicLayout, View.INVISIBLE);
            notificationViews.setViewVisibility(R.id.circleLayout, View.VISIBLE);
            // Circular Layout
            // Notification Title - Remaining Time
            notificationViews.setTextViewText(R.id.EstimationText, remaintime);
            // Notification Title - Battery Level, Fast Drainning
            notificationViews.setTextViewText(R.id.Left_circle, String.valueOf(level) + "%");
            // Notification Title - Temperature
            if (status.mTemperature == 0) {
                // A temperature of exactly 0 is treated as no reading, so the text is hidden
                // instead of showing a formatted zero.
                notificationViews.setViewVisibility(R.id.Temperature_circle, View.INVISIBLE);
            } else {
                notificationViews.setViewVisibility(R.id.Temperature_circle, View.VISIBLE);
                // getTemperature formats the raw estimator value into display text; the circular
                // background bitmap set next also takes the background colour, the fast-drain flag
                // and the plugged state.
                notificationViews.setTextViewText(R.id.Temperature_circle, BatteryService.getTemperature(mContext, status.mTemperature));
            }
            // Notification Title - Background Image
            notificationViews.setImageViewBitmap(R.id.Background, BatteryService.getCircleBattery(status.mScaledLevel, mPrefs.getBGColor(), fastdrain, status.mPlugged > 0));
        } else {
            // The basic layout adds the fast-drain marker (Burn) and the battery image from
            // getImage, which the circular layout does not use; its background is a bitmap loaded
            // from BG1x1RES and BG1x1PATH rather than one drawn from the level.
            notificationViews.setViewVisibility(R.id.basicLayout, View.VISIBLE);
            notificationViews.setViewVisibility(R.id.circleLayout, View.INVISIBLE);
            // Basic Layout
            // Notification Title - Fast Drainning
            notificationViews.setViewVisibility(R.id.Burn, (fastdrain ? View.VISIBLE : View.INVISIBLE));
            // Notification Title - Remaining Time
            notificationViews.setTextViewText(R.id.EstimationText, remaintime);
            // Notification Title - Battery Level
            notificationViews.setTextViewText(R.id.Left, String.valueOf(level) + "%");
            // Notification Title - Battery Temperature
            if (status.mTemperature == 0) {
                // Same zero-means-no-reading rule as the circular branch, applied to the basic
                // layout's temperature text.
                notificationViews.setViewVisibility(R.id.Temperature, View.INVISIBLE);
            } else {
                notificationViews.setViewVisibility(R.id.Temperature, View.VISIBLE);
                notificationViews.setTextViewText(R.id.Temperature, BatteryService.getTemperature(mContext, status.mTemperature));
            }
            // Notification Title - Battery Image
            notificationViews.setImageViewResource(R.id.Battery, img);
            // Notification Title - Background Image
            notificationViews.setImageViewBitmap(R.id.Background, BatteryService.loadBitmap(mContext, BatteryService.BG1x1RES, BatteryService.BG1x1PATH));
        }

        // build notification
        // number mode: 0 none, 1 battery level, 2 remaining time, otherwise temperature
        mNotification.when = System.currentTimeMillis();
        if (number == 0) {
            mNotification.number = 0;
        } else if (number == 1) {
            // Mode 1 uses the scaled level directly, so the count runs 0 to 100 and lands on a
            // numbered icon.
            mNotification.number = level;
        } else if (number == 2) {
            // Remaining time is shown as minutes below an hour and whole hours otherwise: min 45
            // gives 45, min 60 gives 1 and min 150 gives 2 through integer division.
            mNotification.number = (min < 60) ? min : (min / 60);
        } else {
            // Any other mode uses getTemperatureN, and its result goes through the clamp below
            // like the other modes.
            mNotification.number = BatteryService.getTemperatureN(mContext, status.mTemperature);
        }
        // Zero and negative counts both become 0, so a non-positive estimate or temperature value
        // reaches the icon lookup as index 0.
        if (mNotification.number <= 0) {
            mNotification.number = 0;
        }

        // icon style: 1 circular, 2 circular white, otherwise basic battery
        if (icon == 1) {
            // Order matters: the range checks choose index 102, 103 or the count first, then the
            // two overrides below replace that choice, and the zero-minute check wins because it
            // runs last. Example: mode 2 with min 0 gives count 0 and index 0, and then index 101.
            if (mNotification.number < 0) {
                mNotification.icon = mCircularStatusIcons[fastdrain?0:1][102];
            } else if (mNotification.number > 100) {
                // A count above 100, for example mode 2 with 6120 minutes giving 102 hours,
                // selects index 103 instead of a numbered icon.
                mNotification.icon = mCircularStatusIcons[fastdrain?0:1][103];
            } else {
                mNotification.icon = mCircularStatusIcons[fastdrain?0:1][mNotification.number];
            }
            // Mode 0 has no count of its own, so the icon index falls back to the level: level 37
            // without fast drain picks mCircularStatusIcons[1][37].
            if (number == 0)
                mNotification.icon = mCircularStatusIcons[fastdrain?0:1][level];
            // In mode 2 a zero estimate selects index 101, the _f drawable, instead of the
            // numbered zero icon.
            if (number == 2 && min == 0)
                mNotification.icon = mCircularStatusIcons[fastdrain?0:1][101];
        } else if (icon == 2) {
            // Same selection as style 1 against the white table; with fast drain, the result
            // differs from style 1 only at index 101.
            if (mNotification.number < 0) {
                mNotification.icon = mCircularWhiteStatusIcons[fastdrain?0:1][102];
            } else if (mNotification.number > 100) {
                mNotification.icon = mCircularWhiteStatusIcons[fastdrain?0:1][103];
            } else {
                mNotification.icon = mCircularWhiteStatusIcons[fastdrain?0:1][mNotification.number];
            }
            if (number == 0)
                mNotification.icon = mCircularWhiteStatusIcons[fastdrain?0:1][level];
            if (number == 2 && min == 0)
                mNotification.icon = mCircularWhiteStatusIcons[fastdrain?0:1][101];
        } else {
            // The basic style picks its row from the level instead of fast drain: level 60 in mode
            // 1 gives count 60 and mBatteryStatusIcon[2][60].
            if (mNotification.number < 0) {
                mNotification.icon = mBatteryStatusIcon[Math.min(level/25, 3)][102];
            } else if (mNotification.number > 100) {
                mNotification.icon = mBatteryStatusIcon[Math.min(level/25, 3)][103];
            } else {
                mNotification.icon = mBatteryStatusIcon[Math.min(level/25, 3)][mNotification.number];
            }
            // For basic mode 0 both row and column come from the level, so level 80 picks
            // mBatteryStatusIcon[3][80] and level 100 picks mBatteryStatusIcon[3][100].
            if (number == 0)
                mNotification.icon = mBatteryStatusIcon[Math.min(level/25, 3)][level];
            if (number == 2 && min == 0)
                mNotification.icon = mBatteryStatusIcon[Math.min(level/25, 3)][101];
        }
        // The count is reset to 0 once it has chosen the icon, so the notification carries no
        // badge number; the value appears only through the drawable.
        mNotification.number = 0;
        // contentView gets this build's RemoteViews on every call, so the previous views are fully
        // replaced rather than updated.
        mNotification.contentView = notificationViews;
        // The tap intent comes from updateClickIntent on every build instead of being kept from
        // the first one.
        mNotification.contentIntent = BatteryService.updateClickIntent(mContext);
        // Returns the shared field itself, so notify and this instance hold the same object.
        return mNotification;
    }

    /**
     * Lollipop-and-later builder: fills the same custom views as buildNotification, derives the
     * count into a local instead of the shared Notification, picks a small icon id from it, and
     * builds a new Notification through Notification.Builder with plain-text title and content
     * alongside the custom view. mNotification is not touched here; notify stores the returned
     * object.
     */
    Notification buildNotificationL(BatteryStatus.BatteryEstimator status, int number, int icon) {
        Notification notification = null;
        int level = status.mScaledLevel;
        boolean fastdrain = status.isFastDrain();
        int min = status.getTime();
        // Fresh views from updateViews, so nothing from the previous post leaks into this one.
        RemoteViews notificationViews = updateViews(mContext);

        int img = BatteryService.getImage(level);
        // Below Lollipop this method returns null. notify only calls it from Lollipop up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The plain content line starts as the level and the formatted temperature; unlike the
            // custom view, it includes the temperature text even when the reading is 0.
            String subtitle = status.mScaledLevel + "%, " + BatteryService.getTemperature(mContext, status.mTemperature);
            String remaintime = "";
            if (status.mPlugged > 0) {
                // Plugged in at 100 leaves remaintime empty, so the content line ends after the
                // temperature; otherwise the suffix reads ", 2h(date)" for 150 minutes or ",
                // 45m(date)" for 45, and exactly 60 minutes still reads 60m.
                if (level != 100)
                    remaintime = String.format(", %s(%s)", (min > 60) ? (min / 60 + "h") : (min + "m"), BatteryService.getDate(mContext, min));
            } else {
                // Unplugged, level 100 keeps the estimate, as on the pre-Lollipop path.
                remaintime = String.format(", %s(%s)", (min > 60) ? (min / 60 + "h") : (min + "m"), BatteryService.getDate(mContext, min));
            }

            // Notification Title Layout Switch - Basic, Circular
            if (mPrefs.getBatteryType() == 1) {
                // Mirrors the layout filling in buildNotification, except that the estimate text
                // here is the short suffix with its leading comma instead of the localized string
                // resources.
                notificationViews.setViewVisibility(R.id.basicLayout, View.INVISIBLE);
                notificationViews.setViewVisibility(R.id.circleLayout, View.VISIBLE);
                // Circular Layout
                // Notification Title - Remaining Time
                notificationViews.setTextViewText(R.id.EstimationText, remaintime);
                // Notification Title - Battery Level, Fast Drainning
                notificationViews.setTextViewText(R.id.Left_circle, String.valueOf(level) + "%");
                // Notification Title - Temperature
                if (status.mTemperature == 0) {
                    // Same zero-means-no-reading rule as the pre-Lollipop path; only the custom
                    // view hides it, while the content line above still shows it.
                    notificationViews.setViewVisibility(R.id.Temperature_circle, View.INVISIBLE);
                } else {
                    notificationViews.setViewVisibility(R.id.Temperature_circle, View.VISIBLE);
                    notificationViews.setTextViewText(R.id.Temperature_circle, BatteryService.getTemperature(mContext, status.mTemperature));
                }
                // Notification Title - Background Image
                notificationViews.setImageViewBitmap(R.id.Background, BatteryService.getCircleBattery(status.mScaledLevel, mPrefs.getBGColor(), fastdrain, status.mPlugged > 0));
            } else {
                // Basic branch: fast-drain marker, level, temperature, getImage picture and the
                // loaded background bitmap, as in the pre-Lollipop builder.
                notificationViews.setViewVisibility(R.id.basicLayout, View.VISIBLE);
                notificationViews.setViewVisibility(R.id.circleLayout, View.INVISIBLE);
                // Basic Layout
                // Notification Title - Fast Drainning
                notificationViews.setViewVisibility(R.id.Burn, (fastdrain ? View.VISIBLE : View.INVISIBLE));
                // Notification Title - Remaining Time
                notificationViews.setTextViewText(R.id.EstimationText, remaintime);
                // Notification Title - Battery Level
                notificationViews.setTextViewText(R.id.Left, String.valueOf(level) + "%");
                // Notification Title - Battery Temperature
                if (status.mTemperature == 0) {
                    notificationViews.setViewVisibility(R.id.Temperature, View.INVISIBLE);
                } else {
                    notificationViews.setViewVisibility(R.id.Temperature, View.VISIBLE);
                    notificationViews.setTextViewText(R.id.Temperature, BatteryService.getTemperature(mContext, status.mTemperature));
                }
                // Notification Title - Battery Image
                notificationViews.setImageViewResource(R.id.Battery, img);
                // Notification Title - Background Image
                notificationViews.setImageViewBitmap(R.id.Background, BatteryService.loadBitmap(mContext, BatteryService.BG1x1RES, BatteryService.BG1x1PATH));
            }

            // compute notification number in this point, just once
            int numberForNotification = 0;
            // Mode 0 sets the count to 0 and skips the clamp; every other mode computes its count
            // as in buildNotification and then clamps non-positive values to 0.
            if (number == 0) {
                numberForNotification = 0;
            } else {
                if (number == 1) {
                    numberForNotification = level;
                } else if (number == 2) {
                    // Minutes below an hour and whole hours otherwise: min 59 gives 59 and min 150
                    // gives 2.
                    numberForNotification = (min < 60) ? min : (min / 60);
                } else {
                    numberForNotification = BatteryService.getTemperatureN(mContext, status.mTemperature);
                }
                if (numberForNotification <= 0) {
                    // After this clamp the count is at least 0, so it indexes a numbered icon for
                    // values up to 100 and index 103 above that.
                    numberForNotification = 0;
                }
            }
            // choose proper icon to display notification badge
            int smallIcon = 0;
            // Same precedence as the pre-Lollipop path: the range test chooses 102, 103 or the
            // count, then mode 0 replaces it with the level index, and mode 2 with zero minutes
            // replaces it with index 101.
            if (icon == 1) {
                smallIcon = (numberForNotification < 0) ? mCircularStatusIcons[fastdrain?0:1][102] :
                        (numberForNotification > 100) ? mCircularStatusIcons[fastdrain?0:1][103] :
                                mCircularStatusIcons[fastdrain?0:1][numberForNotification];
                if (number == 0)
                    smallIcon = mCircularStatusIcons[fastdrain?0:1][level];
                if (number == 2 && min == 0)
                    smallIcon = mCircularStatusIcons[fastdrain?0:1][101];
            } else if (icon == 2) {
                // The white table is used with the same rules; only the drawables at the chosen
                // indices differ from style 1.
                smallIcon = (numberForNotification < 0) ? mCircularWhiteStatusIcons[fastdrain?0:1][102] :
                        (numberForNotification > 100) ? mCircularWhiteStatusIcons[fastdrain?0:1][103] :
                                mCircularWhiteStatusIcons[fastdrain?0:1][numberForNotification];
                if (number == 0)
                    smallIcon = mCircularWhiteStatusIcons[fastdrain?0:1][level];
                if (number == 2 && min == 0)
                    smallIcon = mCircularWhiteStatusIcons[fastdrain?0:1][101];
            } else {
                // The basic row again comes from Math.min(level/25, 3): level 24 gives row 0 and
                // level 25 gives row 1, whatever the count.
                smallIcon = (numberForNotification < 0) ? mBatteryStatusIcon[Math.min(level/25, 3)][102] :
                        (numberForNotification > 100) ? mBatteryStatusIcon[Math.min(level/25, 3)][103] :
                                mBatteryStatusIcon[Math.min(level/25, 3)][numberForNotification];
                if (number == 0)
                    smallIcon = mBatteryStatusIcon[Math.min(level/25, 3)][level];
                // The zero-minute override uses the level-quarter row too, so level 10 in mode 2
                // with min 0 picks mBatteryStatusIcon[0][101].
                if (number == 2 && min == 0)
                    smallIcon = mBatteryStatusIcon[Math.min(level/25, 3)][101];
            }

            // build notification
            Notification.Builder builder;
            // Android O and later need a channel id on the builder. The channel is created once
            // per instance, with sound, lights and vibration turned off, so the frequently
            // reposted status makes no sound, light or vibration.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (mNotificationChannel == null) {
                    mNotificationChannel = new NotificationChannel("personal.jhjeong.app.batterylite", "battery widget service channel", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationChannel.setSound(null, null);
                    mNotificationChannel.enableLights(false);
                    mNotificationChannel.enableVibration(false);
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }
                // This id string must match the one given to NotificationChannel above, because
                // the builder refers to the channel only by that id.
                builder = new Notification.Builder(mContext, "personal.jhjeong.app.batterylite");
            } else {
                // Below O the context-only constructor is used and no channel is involved.
                builder = new Notification.Builder(mContext);
            }
            // setOngoing(true) gives the ongoing behaviour that the constructor's flags gave the
            // pre-Lollipop object. The title and content text carry the level, temperature and
            // estimate as plain strings alongside the custom view, and the small icon is the id
            // chosen above.
            builder.setWhen(System.currentTimeMillis())
            .setContentTitle(mContext.getString(R.string.battery_title_name))
            .setContentText(subtitle + remaintime)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(BatteryService.updateClickIntent(mContext))
            .setCustomContentView(notificationViews)
            .setOngoing(true)
            .setSmallIcon(smallIcon)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC);

            // build creates a new Notification on each call, so nothing is shared with earlier
            // posts or with mNotification until notify assigns it.
            notification = builder.build();
        }
        return notification;
    }

    /**
     * Static, so it runs without an instance; cancelAll removes every notification the app has
     * posted, including the status notification under id 10 and any debug one under id 15.
     */
    static void cancel(Context ct) {
        ((NotificationManager)ct.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

}
