/*
 * Keeps, for each user, a list of collected file ids and the time each was added, in the
 * collection table opened through ImSQLiteOpenHelper. Every insert stamps the current HTTP user
 * taken from MsgSyncCenter. Every read and delete filters by that same user, so each user only
 * sees and removes their own rows.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.im.db.ImSQLiteOpenHelper;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectionDao {

    /**
     * One stored row: the collected file id and its insert time in epoch milliseconds.
     */
    public static class CollectionItem {
        public int fileId;
        public long time;

        public CollectionItem(int fileId, long time) {
            this.fileId = fileId;
            this.time = time;
        }
    }

    private ImSQLiteOpenHelper dbOpenHelper;
    /**
     * Kept so that each call can ask MsgSyncCenter for the user who is current at that moment.
     */
    private Context ct;

    public CollectionDao(Context ctx) {
        ct = ctx;
        dbOpenHelper = ImSQLiteOpenHelper.getInstance(ctx);
    }

    public void add(int fileId) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        // Milliseconds since the epoch at the moment add runs.
        values.put("time", new Date().getTime());
        values.put("cur_user", MsgSyncCenter.getInstance(ct).getHttpUser());
        db.insert("collection", null, values);
    }

    /**
     * Returns rows in the order the table yields them. The list is empty when the database is not
     * open or the user has no rows.
     */
    public List<CollectionItem> loadData() {
        List<CollectionItem> list = new ArrayList<CollectionItem>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (!db.isOpen()) {
            return list;
        }
        Cursor c = db.rawQuery("select * from collection where cur_user = ?",
                new String[] {String.valueOf(MsgSyncCenter.getInstance(ct).getHttpUser())});
        while (c.moveToNext()) {
            int fileId = c.getInt(c.getColumnIndex("file_id"));
            long time = c.getLong(c.getColumnIndex("time"));
            list.add(new CollectionItem(fileId, time));
        }
        c.close();
        return list;
    }

    public void del(List<Integer> fileIds) {
        // Joins the ids with commas and no trailing comma, e.g. [3, 7, 9] becomes "3,7,9".
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < fileIds.size(); i++) {
            ids.append(fileIds.get(i));
            if (i != fileIds.size() - 1) {
                ids.append(",");
            }
        }
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from collection where cur_user = ? and file_id in(" + ids + ")",
                new Object[] {String.valueOf(MsgSyncCenter.getInstance(ct).getHttpUser())});
    }
}
