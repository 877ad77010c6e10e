/*
 * Stores log entries in a separate log database and reads back recent ones. save inserts one row.
 * load filters by minimum level and a tag substring, takes the 50 newest matches and returns them
 * oldest first. clear empties the table.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LogDao {

    private LogDbOpenHelper dbOpenHelper;

    public LogDao(Context ctx) {
        dbOpenHelper = LogDbOpenHelper.getInstance(ctx);
    }

    /**
     * One log row. dt is written to the date column.
     */
    public static class LogItem {
        public int level;
        public long dt;
        public String tag;
        public String msg;

        public LogItem(int level, long dt, String tag, String msg) {
            this.level = level;
            this.dt = dt;
            this.tag = tag;
            this.msg = msg;
        }
    }

    public void save(LogItem item) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("level", item.level);
        cv.put("date", item.dt);
        cv.put("tag", item.tag);
        cv.put("msg", item.msg);
        db.insert("log", null, cv);
    }

    public List<LogItem> load(int level, String tag) {
        List<LogItem> list = new ArrayList<LogItem>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (!db.isOpen()) {
            return list;
        }
        // Newest first by a_id, capped at 50 rows. The tag is wrapped in % signs, so an empty tag
        // matches every row.
        Cursor c = db.rawQuery("select * from log where level >= " + level + " and tag like ? order by a_id desc limit 0,50",
                new String[] {"%" + tag + "%"});
        while (c.moveToNext()) {
            int itemLevel = c.getInt(c.getColumnIndex("level"));
            long dt = c.getLong(c.getColumnIndex("date"));
            String itemTag = c.getString(c.getColumnIndex("tag"));
            String msg = c.getString(c.getColumnIndex("msg"));
            // Inserting at index 0 reverses the descending cursor. For example, ids 90, 89 and 88
            // come back as 88, 89, 90.
            list.add(0, new LogItem(itemLevel, dt, itemTag, msg));
        }
        c.close();
        return list;
    }

    public void clear() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.delete("log", null, null);
    }
}
