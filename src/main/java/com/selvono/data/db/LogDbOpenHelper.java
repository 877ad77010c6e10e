/*
 * Opens log.db, which holds the single log table used by LogDao, through one cached helper per
 * process. Creation and upgrades share a stepwise loop, so a new database runs step 1 to create
 * the table.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static LogDbOpenHelper instance;

    private LogDbOpenHelper(Context context) {
        super(context, "log.db", null, DATABASE_VERSION);
    }

    public static LogDbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's context.
            instance = new LogDbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From (0, 1) the loop hits cases 1 and 2, and only case 1 does any work.
        for (int i = oldVersion; i <= newVersion; i++) {
            switch (++oldVersion) {
                case 1:
                    db.execSQL("CREATE TABLE IF NOT EXISTS [log] (a_id INTEGER PRIMARY KEY autoincrement, level INTEGER, date INTEGER, tag VARCHAR, msg VARCHAR);");
                    break;
                default:
                    break;
            }
        }
    }
}
