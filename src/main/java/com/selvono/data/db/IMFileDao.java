/*
 * Caches file-transfer records in file_info. Upload records are keyed by local path and size, and
 * download records by content hash. Each add method first deletes older rows with the same key, so
 * a lookup returns the first match of what is normally a single row. Reads return null and writes
 * return -1 when the database is not open.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IMFileDao {

    private DbOpenHelper dbOpenHelper;

    public IMFileDao(Context ctx) {
        dbOpenHelper = DbOpenHelper.getInstance(ctx);
    }

    /**
     * Returns the stored json only when both path and size match. For example, the same path with
     * a different size gives null.
     */
    public String getUploadInfo(String filePath, String fileSize) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (!db.isOpen()) {
            return null;
        }
        String sql = "select * from file_info where filePath=? and fileSize=?";
        Cursor c = db.rawQuery(sql, new String[] {filePath, fileSize});
        String json = null;
        if (c != null && c.moveToNext()) {
            json = c.getString(c.getColumnIndex("json"));
        }
        if (c != null) {
            c.close();
        }
        return json;
    }

   public long addUploadInfo(String json, String sha, String filePath, String fileSize) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        long id = -1;
        if (db.isOpen()) {
            // Deletes by path alone, so an older record for the same path but a different size is
            // replaced.
            db.delete("file_info", "filePath=?", new String[] {filePath});
            ContentValues cv = new ContentValues();
            cv.put("json", json);
            cv.put("sha", sha);
            cv.put("filePath", filePath);
            cv.put("fileSize", fileSize);
            // insert returns the new row id, or -1 if the insert fails.
            id = db.insert("file_info", null, cv);
        }
        return id;
    }

    /**
     * Returns the path recorded for the hash, or null when none is stored. It does not check
     * whether the file still exists.
     */
    public String getDownloadInfo(String sha) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (!db.isOpen()) {
            return null;
        }
        String sql = "select filePath from file_info where sha=?";
        Cursor c = db.rawQuery(sql, new String[] {sha});
        String filePath = null;
        if (c != null && c.moveToNext()) {
            filePath = c.getString(c.getColumnIndex("filePath"));
        }
        if (c != null) {
            c.close();
        }
        return filePath;
    }

    public long addDownloadInfo(String json, String sha, String filePath, String fileSize) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        long id = -1;
        if (db.isOpen()) {
            // Deletes every row with this sha, including rows written by addUploadInfo, since both
            // share the table.
            db.delete("file_info", "sha=?", new String[] {sha});
            ContentValues cv = new ContentValues();
            cv.put("json", json);
            cv.put("sha", sha);
            cv.put("filePath", filePath);
            cv.put("fileSize", fileSize);
            id = db.insert("file_info", null, cv);
        }
        return id;
    }
}
