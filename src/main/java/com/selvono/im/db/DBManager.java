/*
 * Hands out one shared manager, created from the first context passed, that opens the writable
 * database through the shared open helper and closes cursors after a query.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
	private static DBManager dBManager = null;
	private Context mContext = null;

	private DBManager(Context context) {
		this.mContext = context;
	}

	public static DBManager getInstance(Context context) {
		if (dBManager == null) {
			dBManager = new DBManager(context);
		}
		return dBManager;
	}

	/**
	 * Only the cursor is closed; the database argument is not touched.
	 */
	public void closeDatabase(SQLiteDatabase dataBase,
			Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	public SQLiteDatabase openDatabase() {
		return ImSQLiteOpenHelper.getInstance(mContext).getWritableDatabase();
	}
}
