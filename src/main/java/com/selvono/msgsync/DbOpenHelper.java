/*
 * Singleton helper for msgsync.db that builds its schema by replaying version steps, so onCreate
 * runs the same steps as an upgrade from version 0.
 */
package com.selvono.msgsync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 3;
	private static DbOpenHelper instance;

	private DbOpenHelper(Context context) {
		super(context, "msgsync.db", null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the shared instance from holding on to a shorter-lived
			// context.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both ends are inclusive: a new install runs versions 0 to 3 and creates both tables,
		// while an upgrade from 1 runs 1, 2 and 3 and creates only user_collection.
		for (int version = oldVersion; version <= newVersion; version++) {
			switch (version) {
			case 0:
				db.execSQL("CREATE TABLE IF NOT EXISTS [push_msg] (a_id INTEGER PRIMARY KEY autoincrement, mid VARCHAR, user VARCHAR, sender VARCHAR, time VARCHAR, version VARCHAR, type VARCHAR, content VARCHAR);");
				break;
			case 3:
				db.execSQL("CREATE TABLE IF NOT EXISTS [user_collection] (a_id INTEGER PRIMARY KEY autoincrement, json VARCHAR, state INTEGER);");
				break;
			default:
				break;
			}
		}

	}

}
