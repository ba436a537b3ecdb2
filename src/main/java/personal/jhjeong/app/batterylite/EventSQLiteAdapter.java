/*
 * Records timestamped device events in a local SQLite database, with one table each for screen and
 * wifi status, battery status and level, and four per-core CPU values. A caller constructs the
 * adapter and calls open(), which gets a writable handle through the private SQLiteOpenHelper. The
 * caller then adds rows stamped with the current time, prunes old rows, reads cursors ordered
 * oldest first, and finally calls close(). Every add, delete and query first checks isClosed(), so
 * after a failed open they do nothing and return 0 or null.
 */
package personal.jhjeong.app.batterylite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class EventSQLiteAdapter {
	static final String TAG = "EventSQLiteAdapter";
	public static final String DB_NAME = "event";
	public static final String META_TABLE_NAME = "android_metadata";
	public static final String SCREEN_TABLE_NAME = "screen";
	public static final String WIFI_TABLE_NAME = "wifi";
	public static final String BATTERY_TABLE_NAME = "battery";
	public static final String CPU_TABLE_NAME = "cpu";

	public static final String KEY_ID = "_id";
	public static final String KEY_STATUS = "status";
	public static final String KEY_TIME = "eventTime";
	/**
	 * This key maps to the column "level", which only the battery table has.
	 */
	public static final String KEY_VALUE = "level";
	public static final String KEY_CORE0 = "core0";
	public static final String KEY_CORE1 = "core1";
	public static final String KEY_CORE2 = "core2";
	public static final String KEY_CORE3 = "core3";

	private static final int DATABASE_VERSION = 1;

	/**
	 * IF NOT EXISTS lets this statement run without failing when Android's own locale table is
	 * already present.
	 */
	private static final String META_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ META_TABLE_NAME
			+ " (locale TEXT DEFAULT 'en_US')";

	private static final String SCREEN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SCREEN_TABLE_NAME
			+ " (_id integer primary key autoincrement, eventTime integer, status integer);";
	
	private static final String WIFI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ WIFI_TABLE_NAME
			+ " (_id integer primary key autoincrement, eventTime integer, status integer);";
	
	private static final String BATTERY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ BATTERY_TABLE_NAME
			+ " (_id integer primary key autoincrement, eventTime integer, status integer, level integer);";
	
	private static final String CPU_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CPU_TABLE_NAME
			+ " (_id integer primary key autoincrement, eventTime integer, core0 integer, core1 integer, core2 integer, core3 integer);";

	/**
	 * Age limit in milliseconds for the delete methods. 180,000,000 ms is 50 hours, which equals
	 * DURATION (172,800,000) plus DURATION_MARGIN (7,200,000).
	 */
	private static final long HISTORY_DURATION = 180000000;
	private static final long DURATION_MARGIN = 2 * 60 * 60 * 1000;
	public static final long DURATION = 2 * 24 * 60 * 60 * 1000;

	DatabaseHelper mDbHelper;
	/**
	 * Stays null until open() succeeds, and stays null if getWritableDatabase throws; isOpen() and
	 * isClosed() both treat null as closed.
	 */
	private SQLiteDatabase mDb;

	private final Context mContext;

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
		    super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(META_TABLE_CREATE);
			db.execSQL(SCREEN_TABLE_CREATE);
			db.execSQL(WIFI_TABLE_CREATE);
			db.execSQL(BATTERY_TABLE_CREATE);
			db.execSQL(CPU_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	public EventSQLiteAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Always returns this, even on failure, so open() can be chained; callers must check isOpen()
	 * to learn whether the database is usable.
	 */
	public EventSQLiteAdapter open() {
		mDbHelper = new DatabaseHelper(mContext);
		try {
		    mDb = mDbHelper.getWritableDatabase();
		    return this;
		} catch( SQLException e) {
			MyToast.show(mContext,R.string.db_error_label);
			e.printStackTrace();
		    return this;
		}
	}
	
	public boolean isOpen() {
		if (mDb != null) return mDb.isOpen();
		else return false;
	}
	public boolean isClosed() {
		if (mDb != null) {
			if (mDb.isOpen()) return false;
			else return true;
		} else return true;
	}
	/**
	 * open() must have been called first, because mDbHelper is only assigned there.
	 */
	public void close() {
		mDbHelper.close();
	}

	public long addScreen(int status) {
		// Returns 0 when closed, whereas SQLiteDatabase.insert returns the new row id or -1 on
		// error.
		if (isClosed()) return 0;

		ContentValues values = new ContentValues();
		Date date = new Date();
		// eventTime is stored as epoch milliseconds, the same unit that the delete cutoff and the
		// query ordering rely on.
		values.put(KEY_TIME, date.getTime());
		values.put(KEY_STATUS, status);
		return mDb.insert(SCREEN_TABLE_NAME, null, values);
	}

	public long addWifi(int status) {
		if (isClosed()) return 0;
		
		ContentValues values = new ContentValues();
		Date date = new Date();
		values.put(KEY_TIME, date.getTime());
		values.put(KEY_STATUS, status);
		return mDb.insert(WIFI_TABLE_NAME, null, values);
	}

	public long addBattery(int status, int value) {
		if (isClosed()) return 0;
		
		ContentValues values = new ContentValues();
		Date date = new Date();
		values.put(KEY_TIME, date.getTime());
		values.put(KEY_STATUS, status);
		values.put(KEY_VALUE, value);
		return mDb.insert(BATTERY_TABLE_NAME, null, values);
	}
	
	public long addCPU(int core0, int core1, int core2, int core3) {
		if (isClosed()) return 0;
		
		ContentValues values = new ContentValues();
		Date date = new Date();
		values.put(KEY_TIME, date.getTime());
		values.put(KEY_CORE0, core0);
		values.put(KEY_CORE1, core1);
		values.put(KEY_CORE2, core2);
		values.put(KEY_CORE3, core3);
		return mDb.insert(CPU_TABLE_NAME, null, values);
	}

	public int deleteScreen() {
		if (isClosed()) return 0;
		
		Date date = new Date();
		// The cutoff is computed numerically and concatenated into the where clause. For example,
		// if now is 200,000,000 ms, rows with eventTime below 20,000,000 are removed. The return
		// value is the number of deleted rows.
		return mDb.delete(SCREEN_TABLE_NAME, KEY_TIME + "<" + (date.getTime() - HISTORY_DURATION), null);
	}
	public int deleteWifi() {
		if (isClosed()) return 0;
		
		Date date = new Date();
		return mDb.delete(WIFI_TABLE_NAME, KEY_TIME + "<" + (date.getTime() - HISTORY_DURATION), null);
	}
	public int deleteBattery() {
		if (isClosed()) return 0;
		
		Date date = new Date();
		return mDb.delete(BATTERY_TABLE_NAME, KEY_TIME + "<" + (date.getTime() - HISTORY_DURATION), null);
	}
	public int deleteCPU() {
		if (isClosed()) return 0;
		
		Date date = new Date();
		return mDb.delete(CPU_TABLE_NAME, KEY_TIME + "<" + (date.getTime() - HISTORY_DURATION), null);
	}

	public Cursor queryScreen() {
		if (isClosed()) return null;
		
		// The distinct flag removes no rows here, because _id is unique. The ascending eventTime
		// order returns rows oldest first, and the cursor must be closed by the caller.
		return mDb.query(true, SCREEN_TABLE_NAME, new String[] { KEY_ID, KEY_TIME, KEY_STATUS },
				null, null, null, null, KEY_TIME + " ASC",null);
	}

	public Cursor queryWifi() {
		if (isClosed()) return null;
		
		return mDb.query(true, WIFI_TABLE_NAME, new String[] { KEY_ID, KEY_TIME, KEY_STATUS },
				null, null, null, null, KEY_TIME + " ASC",null);
	}

	public Cursor queryBattery() {
		if (isClosed()) return null;
		
		return mDb.query(true, BATTERY_TABLE_NAME, new String[] { KEY_ID, KEY_TIME, KEY_STATUS, KEY_VALUE },
				null, null, null, null, KEY_TIME + " ASC",null);
	}
	public Cursor queryCPU() {
		if (isClosed()) return null;
		
		// Returns the four core columns in the order core0 to core3, after _id and eventTime.
		return mDb.query(true, CPU_TABLE_NAME, new String[] { KEY_ID, KEY_TIME, KEY_CORE0, KEY_CORE1, KEY_CORE2, KEY_CORE3 },
				null, null, null, null, KEY_TIME + " ASC",null);
	}

}
