/*
 * Keeps name/value pairs in a single SQLite table and stamps each insert with the current time in
 * milliseconds. The no-argument onCreate opens and caches a writable database. The insert, delete
 * and two retrieve methods all use that cached handle and return their failure value until it is
 * opened, and again after onDestroy closes it. The SQLiteOpenHelper callbacks build the table and
 * index on first open and rebuild them from scratch on a version upgrade.
 */
package org.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Map;

import org.me.constant.Constant;

public final class PostStorage extends SQLiteOpenHelper implements Constant {

	// ----------------------------------------------------------
	// Database Info
	public static final String DATABASE_NAME = "Post.db";
	public static final String TABLE_NAME = "Post";
	public static final int DATABASE_VERSION = 0x2;

	// ----------------------------------------------------------
	// Constants
	public static final String EMPTY_STRING = "";
	public static final String SINGLE = "1";
	public static final long OPERATION_FAIL = -1;

	// ----------------------------------------------------------
	// Column Name
	public static final String ID_COLUMN = "_id";
	public static final String NAME_COLUMN = "name";
	public static final String VALUE_COLUMN = "value";
	public static final String DATA_COLUMN = "data";
	public static final String WHERE_ID = ID_COLUMN + "=?";
	public static final String DATE_SORT_DESC = DATA_COLUMN + " DESC";
	public static final String DATE_SORT_ASC = DATA_COLUMN + " ASC";
	public static final String[] ALL_COLUMN = { ID_COLUMN, NAME_COLUMN, VALUE_COLUMN, DATA_COLUMN };
	// ----------------------------------------------------------
	// Fields
	private SQLiteDatabase mDatabase = null;

	public PostStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate() {
		synchronized (this) {
			// Also reopens when the cached handle was closed, so onCreate can follow onDestroy.
			// The lock on this keeps the open and close steps from interleaving.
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

	/**
	 * Runs when the database file is first created. The UNIQUE constraint on name means a second
	 * insert with an existing name fails instead of adding a row.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Create Table
		database.execSQL("CREATE TABLE IF NOT EXISTS " + //
				TABLE_NAME + " (" + //
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
				NAME_COLUMN + " VARCHAR(64) UNIQUE, " + //
				VALUE_COLUMN + " VARCHAR(64), " + //
				DATA_COLUMN + " INTEGER" + //
				")");

		// Create Index
		database.execSQL("CREATE INDEX IF NOT EXISTS IDX_TYPE ON " + //
				TABLE_NAME + " (" + //
				NAME_COLUMN + //
				")");
	}

	/**
	 * Discards every stored pair on an upgrade, then rebuilds an empty table and index.
	 */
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
					// Nulling the handle makes the query methods return their failure values until
					// onCreate is called again.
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

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public long insertDatabase(String name, String value) {
		long id = OPERATION_FAIL;
		if (mDatabase != null) {
			try {
				ContentValues data = new ContentValues();
				data.put(NAME_COLUMN, name);
				data.put(VALUE_COLUMN, value);
				data.put(DATA_COLUMN, System.currentTimeMillis());
				// insert returns the new row id, or -1 (equal to OPERATION_FAIL) when the row is
				// rejected, for example because of a duplicate name.
				id = mDatabase.insert(TABLE_NAME, EMPTY_STRING, data);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "insertDatabase " + e.getLocalizedMessage());
			}
		}
		return id;
	}

	public long deleteDatabase(String id) {
		long result = OPERATION_FAIL;
		if (mDatabase != null) {
			try {
				String[] where_args = new String[] { id, };
				// Returns the number of rows removed, so 0 means no row had that id.
				result = mDatabase.delete(TABLE_NAME, WHERE_ID, where_args);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "deleteDatabase " + e.getLocalizedMessage());
			}
		}
		return result;
	}

	public Cursor retriveDatabase() {
		Cursor cursor = null;
		if (mDatabase != null) {
			try {
				// Rows come back newest first, and the caller owns the returned cursor and must
				// close it.
				cursor = mDatabase.query(TABLE_NAME, ALL_COLUMN, null, null, null, null, DATE_SORT_DESC);
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "retriveDatabase " + e.getLocalizedMessage());
			}
		}
		return cursor;
	}

	public boolean retrivePosts(Map<String, String> posts) {
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				cursor = mDatabase.query(TABLE_NAME, ALL_COLUMN, null, null, null, null, DATE_SORT_DESC);
				String name;
				String value;
				// moveToFirst is false on an empty table, which skips the loop and leaves the map
				// unchanged.
				if (validCursor(cursor) && cursor.moveToFirst()) {
					do {
						name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
						value = cursor.getString(cursor.getColumnIndex(VALUE_COLUMN));
						posts.put(name, value);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "retriveDatabase " + e.getLocalizedMessage());
			} finally {
				if (validCursor(cursor)) {
					cursor.close();
				}
			}
		}
		// The result reflects the map's size after the call, so entries the map already held also
		// make it true.
		return posts.size() > 0;
	}

}
