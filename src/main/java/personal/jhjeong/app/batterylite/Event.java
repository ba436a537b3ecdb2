/*
 * Serializable snapshot of the battery at one moment: a time, whether it was charging and a level,
 * plus a copy constructor that duplicates all three fields.
 */
package personal.jhjeong.app.batterylite;

import java.io.Serializable;

class Event implements Serializable {
	private static final long serialVersionUID = 2859600588864590007L;
	long mTime;
	boolean mIsCharging;
	int mBatteryLevel;
	Event(long time, boolean isCharging, int batteryLevel) {
		mTime = time;
		mIsCharging = isCharging;
		mBatteryLevel = batteryLevel;
	}
	Event(Event e) {
		mTime = e.mTime;
		mIsCharging = e.mIsCharging;
		mBatteryLevel = e.mBatteryLevel;
	}
}
