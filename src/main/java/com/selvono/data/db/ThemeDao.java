/*
 * Stores theme packages, each with a date window, and picks the one that is active now. save turns
 * server dates into epoch-millisecond bounds. getCurTheme returns the local path of a row whose
 * window covers the current time and whose path exists on disk. Otherwise it builds a built-in
 * skin folder path from a saved preference key.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.data.PreferenceUtils;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ThemeDao {

    private DbOpenHelper dbOpenHelper;

    public ThemeDao(Context ctx) {
        dbOpenHelper = DbOpenHelper.getInstance(ctx);
    }

    public void save(JSONObject json) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", json.optInt("id"));
        cv.put("url", json.optString("zipUrl"));
        cv.put("local_path", json.optString("localPath"));
        try {
            String start = json.optString("startDateTime");
            // Parsed as midnight in the device's default time zone.
            long serverTime = new SimpleDateFormat("yyyy-MM-dd").parse(start).getTime();
            cv.put("start", serverTime);

            String end = json.optString("endDateTime");
            // Adding 86,400,000 ms moves the bound to the next midnight, so the whole end day
            // stays active.
            serverTime = new SimpleDateFormat("yyyy-MM-dd").parse(end).getTime() + 24 * 3600 * 1000;
            cv.put("end", serverTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        db.insert("theme", null, cv);
    }

    public String getCurTheme() {
        long curTime = new Date().getTime();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        String path = null;
        if (db.isOpen()) {
            // start is inclusive and end is exclusive. Only the first matching row is checked, and
            // if its path is missing the fallback is used.
            Cursor c = db.rawQuery("select * from theme where start <= " + curTime + " and end >" + curTime, null);
            if (c.moveToNext()) {
                path = c.getString(c.getColumnIndex("local_path"));
                if (new File(path).exists()) {
                    return path;
                }
            }
            c.close();
        }
        int key = PreferenceUtils.getInstance().getInt("login_ui_key", 0);
        // For example, key 2 gives the default unzip folder followed by /skin_2/.
        path = FilePathUtils.getDefaultUnzipFile() + "/skin_" + key + "/";
        return path;
    }

    public void clear() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from theme");
    }
}
