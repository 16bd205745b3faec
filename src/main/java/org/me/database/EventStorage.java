package org.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Writer;
import java.text.SimpleDateFormat;

import org.me.constant.Constant;
import org.me.options.widget.TresholdSelector;

/**
 * SQLite helper for detected events: the time of each event and the threshold it was detected
 * with. The handle opens in onCreate() and closes in onDestroy(); while it is closed, every
 * operation returns its fail value.
 */
public final class EventStorage extends SQLiteOpenHelper implements Constant {

	// ----------------------------------------------------------
	// Database Info
	public static final String DATABASE_NAME = "Event.db";
	public static final String TABLE_NAME = "Event";
	/**
	 * Changing this drops and recreates the table through onUpgrade, losing all stored rows.
	 */
	public static final int DATABASE_VERSION = 0x1;

	// ----------------------------------------------------------
	// Constants
	public static final String EMPTY_STRING = "";
	public static final long OPERATION_FAIL = -1;

	// ----------------------------------------------------------
	// Column Name
	public static final String ID_COLUMN = "_id";
	/**
	 * Holds the event time in milliseconds; the list is sorted by it.
	 */
	public static final String DATA_COLUMN = "data";
	public static final String THRESHOLD_COLUMN = "threshold";
	public static final String DATE_SORT_DESC = DATA_COLUMN + " DESC";
	public static final String DATE_SORT_ASC = DATA_COLUMN + " ASC";
	public static final String[] ALL_COLUMN = { ID_COLUMN, DATA_COLUMN, THRESHOLD_COLUMN };
	// ----------------------------------------------------------
	// Fields
	private SQLiteDatabase mDatabase = null;

	public EventStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Opens the handle, or reopens it if it was closed. On failure mDatabase stays null, so later
	 * calls do nothing.
	 */
	public void onCreate() {
		synchronized (this) {
			if (mDatabase == null || mDatabase != null && !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
				} catch (Exception e) {
					mDatabase = null;
					Log.d(MOTION_DETECTOR, "Create Database " + e.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Create Table
		database.execSQL("CREATE TABLE IF NOT EXISTS " + //
				TABLE_NAME + " (" + //
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
				DATA_COLUMN + " INTEGER, " + //
				THRESHOLD_COLUMN + " INTEGER" + //
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Drop old Table
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Recreate Table
		onCreate(database);
	}

	public void onDestroy() {
		synchronized (this) {
			if (null != mDatabase && mDatabase.isOpen()) {
				try {
					mDatabase.close();
					// Cleared only after close succeeds; if close throws, the handle stays set.
					mDatabase = null;
					SQLiteDatabase.releaseMemory();
				} catch (Exception e) {
					Log.d(MOTION_DETECTOR, "Destroy Database " + e.getLocalizedMessage());
				}
			}
		}
	}

	public static boolean validCursor(Cursor cusror) {
		return cusror != null && !cusror.isClosed();
	}

	/**
	 * Stores one event: its time in milliseconds and the threshold in use. Returns the new row id,
	 * or -1 when the handle is closed or the insert fails.
	 */
	public long addEvent(long time, int threshold) {
		long id = OPERATION_FAIL;
		if (mDatabase != null) {
			try {
				ContentValues data = new ContentValues();
				data.put(DATA_COLUMN, time);
				data.put(THRESHOLD_COLUMN, threshold);
				id = mDatabase.insert(TABLE_NAME, EMPTY_STRING, data);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "addEvent " + e.getLocalizedMessage());
			}
		}
		return id;
	}

	/**
	 * Returns the number of rows deleted, or -1 when the handle is closed or the delete fails.
	 */
	public long deleteAll() {
		long result = OPERATION_FAIL;
		if (mDatabase != null) {
			try {
				// A where clause of "1" makes delete report the number of rows removed.
				result = mDatabase.delete(TABLE_NAME, "1", null);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "deleteAll " + e.getLocalizedMessage());
			}
		}
		return result;
	}

	/**
	 * Returns rows newest first. The caller owns the cursor and must close it. The result is null
	 * when the handle is closed or the query fails.
	 */
	public Cursor retriveDatabase() {
		Cursor cursor = null;
		if (mDatabase != null) {
			try {
				cursor = mDatabase.query(TABLE_NAME, ALL_COLUMN, null, null, null, null, DATE_SORT_DESC);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "retriveDatabase " + e.getLocalizedMessage());
			}
		}
		return cursor;
	}

	/**
	 * Writes every event, oldest first, as one CSV line: the quoted date in the given localized
	 * pattern, the stored threshold and the quoted sensitivity name. The writer is flushed but not
	 * closed. Returns false when the handle is closed or writing fails.
	 */
	public boolean saveDatabase(Context context, Writer writer, String dateFormat) {
		boolean result = false;
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				final SimpleDateFormat formatter = new SimpleDateFormat();
				formatter.applyLocalizedPattern(dateFormat);
				cursor = mDatabase.query(TABLE_NAME, ALL_COLUMN, null, null, null, null, DATE_SORT_ASC);
				if (validCursor(cursor) && cursor.moveToFirst()) {
					final int dataIndex = cursor.getColumnIndex(DATA_COLUMN);
					final int thresholdIndex = cursor.getColumnIndex(THRESHOLD_COLUMN);
					do {
						int threshold = cursor.getInt(thresholdIndex);
						writer.write("\"" + formatter.format(cursor.getLong(dataIndex)) + "\"," + threshold + ",\""
								+ TresholdSelector.translateProgress(context, threshold) + "\"\r\n");
					} while (cursor.moveToNext());
				}
				writer.flush();
				result = true;
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "saveDatabase " + e.getLocalizedMessage());
			} finally {
				// The cursor is closed on every path, including after an exception.
				if (validCursor(cursor)) {
					cursor.close();
				}
			}
		}
		return result;
	}

}
