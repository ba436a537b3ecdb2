/*
 * Settings screen built from a preference XML resource. It wires the notification options to
 * enable together, opens colour pickers for the widget font and background, selects the locale,
 * and refreshes the widget preview one second after creation. While in front, it forwards every
 * shared-preference change key to BatteryActivity.onPreferenceChanged. The nested
 * BatteryPreferencesHelper gives typed getters over the default SharedPreferences with defaults.
 * For several keys, it removes a value stored under the wrong type so the default is returned.
 * List-backed settings are stored as strings and parsed to int on read.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Locale;

public class BatteryPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	final static String TAG = "BatterPreferences";
	/**
	 * Static and replaced on every onCreate; onResume and onPause reach the underlying
	 * SharedPreferences through it, so onCreate must have run first.
	 */
	static BatteryPreferencesHelper mPrefs;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread constructing the
	 * activity, the main thread, and refreshes run on the UI thread.
	 */
	Handler mHandler;
	final int MSG_REFRESH = 1;
	
	public BatteryPreferences() {
		mHandler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
			    // Skips the refresh when the activity is finishing, since the delayed message can
			    // arrive after the user has left.
			    if(isFinishing() == false && msg.what == MSG_REFRESH) 
					((WidgetPreviewPreference) findPreference("widgetPreview")).refresh();
				super.handleMessage(msg);
			}
		};		
	}
	
	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before the click listeners below run, because the colour dialogs read their
		// initial colour from it.
		mPrefs = new BatteryPreferencesHelper(this);
		
		addPreferencesFromResource(R.xml.configure);

		// Initial enabled state mirrors notifyStatus; the notifyStatus change listener keeps both
		// in sync afterwards.
		findPreference("notifyNumber").setEnabled(mPrefs.doNotify());
		findPreference("statusTheme").setEnabled(mPrefs.doNotify());

        // Opens a colour picker seeded with the stored font colour. The chosen colour is saved as
        // an int under the clicked preference's key, and the preview is redrawn.
        findPreference("fontColor")
		        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        ColorPickerDialogBuilder.OnColorChangedListener onColorChangeListener = new ColorPickerDialogBuilder.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // commit writes synchronously, so the preview refresh that follows
                                // reads the new colour. While this screen is resumed, the write
                                // also reaches onSharedPreferenceChanged.
                                PreferenceManager.getDefaultSharedPreferences(BatteryPreferences.this).edit()
                                        .putInt(preference.getKey(), color).commit();
                                ((WidgetPreviewPreference) findPreference("widgetPreview")).refresh();
                            }

                        };

                        ColorPickerDialogBuilder colorDialog = new ColorPickerDialogBuilder(BatteryPreferences.this, onColorChangeListener, preference.getTitle(), mPrefs.getFontColor());
                        colorDialog.show();
                        return true;
                    }
		        });

        // Same flow as the font colour, seeded with the stored background colour and saved under
        // the background key.
        findPreference("bkColor")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        ColorPickerDialogBuilder.OnColorChangedListener onColorChangeListener = new ColorPickerDialogBuilder.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                PreferenceManager.getDefaultSharedPreferences(BatteryPreferences.this).edit()
                                        .putInt(preference.getKey(), color).commit();
                                ((WidgetPreviewPreference) findPreference("widgetPreview")).refresh();
                            }

                        };

                        ColorPickerDialogBuilder colorDialog = new ColorPickerDialogBuilder(BatteryPreferences.this, onColorChangeListener, preference.getTitle(), mPrefs.getBGColor());
                        colorDialog.show();
                        return true;
                    }
	    });


		findPreference("notifyStatus").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Enabled only when the new value equals Boolean.TRUE, so unchecking notifications
				// disables both dependent options.
				findPreference("notifyNumber").setEnabled(newValue.equals(true));
				findPreference("statusTheme").setEnabled(newValue.equals(true));
				return true;
			}
		});
		findPreference("notifyNumber").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    // The list value arrives as a String. Choosing "0" shows a warning toast, but the
			    // change is still accepted because the listener returns true.
			    if(Integer.parseInt(((String)newValue)) == 0) 
			        MyToast.show(BatteryPreferences.this, R.string.theme_number_warning_label);
				return true;
			}
		});
		
		// set default locale
		final String defaultLocale = Locale.getDefault().getLanguage();
		if (defaultLocale != null) {
			// Looks for the device language among the setLocaleV entries. On the first exact
			// match, it saves that value and shows it as selected; with no match, the stored
			// choice is left alone. This runs on every onCreate.
			String locales[] = getBaseContext().getResources().getStringArray(R.array.setLocaleV);
			for (String loc : locales) {
				if (loc.compareTo(defaultLocale) == 0) {
					findPreference("setLocale").getEditor().putString("setLocale", loc).commit();
					((ListPreference) findPreference("setLocale")).setValue(loc);
					break;
				}
			}
		}
		// set locale
		findPreference("setLocale").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Sets the process-wide default locale and pushes a configuration carrying only
                // that locale into the base context's resources; returning true lets the
                // preference store the new value.
                Configuration config = new Configuration();
                Locale loc = new Locale((String) newValue);
                Locale.setDefault(loc);
                config.locale = loc;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				return true;
			}
		});

		// autoPopup is enabled when the package name does not end in "lite" or the boolean "key"
		// is true; otherwise it keeps its state from the XML.
		if(!getPackageName().endsWith("lite") || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key", false)) 
			findPreference("autoPopup").setEnabled(true);

		// refresh the widget preview shortly
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REFRESH), 1*1000);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so changes are forwarded only while this
		// screen is in front.
		mPrefs.mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		mPrefs.mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	// Choices take effect while this screen is in front, as on the main screen.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		BatteryActivity.onPreferenceChanged(this, mPrefs, key);
	}

	/**
	 * Two constructors: one wraps a given SharedPreferences, the other uses the context's default
	 * ones. The static variants read the defaults directly from a Context without needing an
	 * instance.
	 */
	static class BatteryPreferencesHelper {
		SharedPreferences mPrefs;
		BatteryPreferencesHelper(SharedPreferences prefs) {
			mPrefs = prefs;
		}
		
		BatteryPreferencesHelper(Context context) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
        /**
         * The first getInt only probes the type. If the key holds something other than an int,
         * ClassCastException is caught, the key is removed, and the final read returns
         * Color.BLACK. Example: a String stored under "fontColor" yields BLACK and is deleted.
         */
        static int getFontColor(Context context) {
            try {
            PreferenceManager.getDefaultSharedPreferences(context).getInt("fontColor", Color.BLACK);
            } catch(ClassCastException e) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("fontColor").commit();
            }
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fontColor", Color.BLACK);
        }
        
        /**
         * Same probe-and-remove as the static form, applied to the wrapped preferences.
         */
        int getFontColor() {
            try {
                mPrefs.getInt("fontColor", Color.BLACK);
            } catch(ClassCastException e) {
                mPrefs.edit().remove("fontColor").commit();
            }
            return mPrefs.getInt("fontColor", Color.BLACK);
        }

		/**
		 * Same probe-and-remove as getFontColor, with Color.WHITE as the fallback for "bkColor".
		 */
		static int getBGColor(Context context) {
            try {
            PreferenceManager.getDefaultSharedPreferences(context).getInt("bkColor", Color.WHITE);
            } catch(ClassCastException e) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("bkColor").commit();
            }
			return PreferenceManager.getDefaultSharedPreferences(context).getInt("bkColor", Color.WHITE);
		}
		
        int getBGColor() {
            try {
                mPrefs.getInt("bkColor", Color.WHITE);
            } catch(ClassCastException e) {
                mPrefs.edit().remove("bkColor").commit();
            }
            return mPrefs.getInt("bkColor", Color.WHITE);
        }

        /**
         * Animation is off unless the user has enabled it.
         */
        static boolean doAnimation(Context context) {
        	        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doAnimation", false); 
        	    }
        boolean doAnimation() {
        	        return mPrefs.getBoolean("doAnimation", false);
        	    }
        
		/**
		 * Notification defaults to off, which also leaves notifyNumber and statusTheme disabled on
		 * a fresh install.
		 */
		static boolean doNotify(Context context) {
	        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyStatus", false);
	    }
		boolean doNotify() {
	        return mPrefs.getBoolean("notifyStatus", false);
	    }
		
		/**
		 * Stored as a String. When missing, it parses as -1, "0" is written back, and the final
		 * read returns 0. With a wrong-typed value, the key is removed and value becomes 0, so
		 * nothing is written and the final read returns the default "0". Example: a stored "3"
		 * returns 3.
		 */
		static int getNotifyNumber(Context context) {
			int value;
			try {
				value = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("notifyNumber", "-1"));
			} catch(ClassCastException e) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().remove("notifyNumber").commit();
				value = 0;
			}
			if(value == -1) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notifyNumber", "0").commit();
			}
			return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("notifyNumber", "0"));
		}
		/**
		 * Instance form of the same rules on the wrapped preferences: -1 or missing becomes a
		 * stored "0", and a wrong type is removed.
		 */
		int getNotifyNumber() {
			int value;
			try {
				value = Integer.parseInt(mPrefs.getString("notifyNumber", "-1"));
			} catch(ClassCastException e) {
				mPrefs.edit().remove("notifyNumber").commit();
				value = 0;
			}
			if(value == -1) {
				mPrefs.edit().putString("notifyNumber", "0").commit();
			}

			return Integer.parseInt(mPrefs.getString("notifyNumber", "0"));
		}
		/**
		 * On a wrong type, remove and putString share one edit; the editor applies removals before
		 * puts, so the key ends up as "0".
		 */
		int getStatusTheme() {
            int value;
            try {
                value = Integer.parseInt(mPrefs.getString("statusTheme", "0"));
            } catch(ClassCastException e) {
                mPrefs.edit().remove("statusTheme").putString("statusTheme", "0").commit();
                value = 0;
            }
			return value;
		}
		
        /**
         * A missing value or a stored "-1" maps to 1, and unlike temperatureType the mapped value
         * is not written back.
         */
        static int getClickAction(Context context) {
            int value;
            try {
                value = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tapAction", "-1"));
            } catch(ClassCastException e) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("tapAction").commit();
                value = -1;
            }
            if(value == -1) 
                value = 1;
            return value;
		}
        int getClickAction() {
            int value;
            try {
                value = Integer.parseInt(mPrefs.getString("tapAction", "-1"));
            } catch(ClassCastException e) {
                mPrefs.edit().remove("tapAction").commit();
                value = -1;
            }
            if(value == -1) 
                value = 1;
            return value;
		}

		
		/**
		 * A missing or wrong-typed value stores "0" and returns 0, so later reads find a real
		 * value.
		 */
		static int getTemperatureType(Context context) {
            int value;
            try {
                value = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("temperatureType", "-1"));
            } catch(ClassCastException e) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("temperatureType").commit();
                value = -1;
            }

			if(value == -1) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("temperatureType", "0").commit();
				value = 0;
			}
			return value;
		}
        int getTemperatureType() {
            int value;
            try {
                value = Integer.parseInt(mPrefs.getString("temperatureType", "-1"));
            } catch(ClassCastException e) {
                mPrefs.edit().remove("temperatureType").commit();
                value = -1;
            }
            if(value == -1) {
                mPrefs.edit().putString("temperatureType", "0").commit();
                value = 0;
            }
            return value;
		}
        
        /**
         * Stored as an int, unlike the list-backed settings above, which are strings.
         */
        static int getBatteryType(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("batteryType", 0);
        }
        int getBatteryType() {
            return mPrefs.getInt("batteryType", 0);
        }
        
        Boolean getBroadcastLevel() {
            return mPrefs.getBoolean("broadcastLevel", false);
        }
        
        /**
         * Last recorded power source as an int, 0 before any has been saved;
         * putPreviousPowerSource writes it synchronously.
         */
        int getPreviousPowerSource() {
            return mPrefs.getInt("previousPowerSource", 0);
        }
        
        void putPreviousPowerSource(int source) {
            mPrefs.edit().putInt("previousPowerSource", source).commit();
        }

                
        /**
         * List-backed values parsed from strings, defaulting to 1 and 0 respectively when unset.
         */
        int getTimeSensitivity() {
            return Integer.parseInt(mPrefs.getString("timeSensitivity", "1"));
        }
        
        int getRemainingTime() {
            return Integer.parseInt(mPrefs.getString("remainingTime", "0"));
        }
        Boolean getTransparentWindow() {
            return mPrefs.getBoolean("transparentWindow", false);
        }

        /**
         * The battery, CPU and memory info toggles all default to shown (true), and each setter
         * commits synchronously.
         */
        boolean getBatteryInfo() {
            return mPrefs.getBoolean("batteryInfo", true);
        }
        
        void putBatteryInfo(boolean info) {
            mPrefs.edit().putBoolean("batteryInfo", info).commit();
        }
        
        boolean getCPUInfo() {
            return mPrefs.getBoolean("cpuInfo", true);
        }

        void putCPUInfo(boolean info) {
            mPrefs.edit().putBoolean("cpuInfo", info).commit();
        }
        
        boolean getMemInfo() {
            return mPrefs.getBoolean("memInfo", true);
        }
        
        void putMemInfo(boolean info) {
            mPrefs.edit().putBoolean("memInfo", info).commit();
        }
        
        /**
         * Stored version number, 0 until putVersion has been called.
         */
        int getVersion() {
            return mPrefs.getInt("version", 0);
        }
        void putVersion(int version) {
            mPrefs.edit().putInt("version", version).commit();
        }
        /**
         * Stored charging id, 0 until putBatteryChargingId has been called.
         */
        int getBatteryChargingId() {
            return mPrefs.getInt("batteryChargingId", 0);
        }
        void putBatteryChargingId(int id) {
            mPrefs.edit().putInt("batteryChargingId", id).commit();
        }
        
	}
}
