package com.selvono.msgsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 功能：推送消息dao
 */
public class PushMsgDao {
    private DbOpenHelper dbOpenHelper;

    public PushMsgDao(Context context) {
        super();
        // All DAO instances share one helper, so constructing many is cheap.
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * Exist.
     *
     * @param id   the id
     * @param user the user
     * @return the boolean
     */
    public boolean exist(String id, String user) {
        // Returns false when the database is not open, so such messages count as new.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            String sql = "SELECT * FROM [push_msg] WHERE [mid]=? AND [user]=?";
            // Matches on both message id and user, so the same id can be stored once for each
            // account.
            final Cursor cursor = db.rawQuery(sql, new String[]{id, user});
            if (cursor != null && cursor.moveToNext()) {
                cursor.close();
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Save.
     *
     * @param id      the id
     * @param user    the user
     * @param sender  the sender
     * @param time    the time
     * @param version the version
     * @param type    the type
     * @param data    the data
     */
    public void save(String id, String user, String sender, String time, String version, String type, String data) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Deletes before inserting, so saving the same message twice for a user replaces the
            // row instead of duplicating it.
            db.delete("push_msg", "[mid]=? AND [user]=?", new String[]{id, user});

            ContentValues values = new ContentValues();
            values.put("mid", id);
            values.put("user", user);
            values.put("sender", sender);
            values.put("time", time);
            values.put("version", version);
            values.put("type", type);
            values.put("content", data);
            db.insert("push_msg", null, values);
        }
    }

    /**
     * Clear by user.
     *
     * @param user the user
     */
    public void clearByUser(String user) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("push_msg", "[user]=?", new String[]{user});
        }
    }

    /**
     * Clear.
     */
    public void clear() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            // An empty where clause deletes every row in the table.
            db.delete("push_msg", "", new String[]{});
        }
    }
}
