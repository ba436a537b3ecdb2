/*
 * Application subclass that creates one analytics Tracker on first request and returns that same
 * instance to every later caller.
 */
package personal.jhjeong.app.batterylite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BatteryApplication extends Application {
    private Tracker mTracker;

    public BatteryApplication() {
        super();
    }

    /**
     * Synchronized so two threads that both see null cannot each build a separate tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }

}
