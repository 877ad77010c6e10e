/*
 * Stores per-user alarms in the "alarm" table and keeps AlarmService running to fire them. Every
 * write calls startService, which starts the service so it rebuilds its timer from getNextAlarm.
 * It also registers a repeating five-minute restart as a fallback. Reads and deletes are limited
 * to the current HTTP user from MsgSyncCenter.
 */
package com.selvono.utils;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.selvono.data.db.DbOpenHelper;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.service.AlarmService;

public class AlarmManager {

	public static void startService(Context ct) {
		Intent intent = new Intent(ct, AlarmService.class);
		ct.startService(intent);

		// 获取AlarmManager系统服务
		android.app.AlarmManager manager = (android.app.AlarmManager) ct
				.getSystemService(Context.ALARM_SERVICE);

		// 间隔五分钟
		long interval = 5 * 60 * 1000L;
		long triggerAtTime = SystemClock.elapsedRealtime();
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent, so
		// repeated calls replace the schedule instead of stacking it.
		PendingIntent wakeUp = PendingIntent.getService(ct, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME alarms do not wake a sleeping device; they are delivered when it next
		// wakes.
		manager.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME,
				triggerAtTime, interval, wakeUp);

	}

	/**
	 * time is an absolute epoch time in milliseconds, compared against new Date().getTime().
	 */
	public static class AlarmItem {
		public String id;
		public String msg;
		public long time;

		public AlarmItem(String id, String msg, long time) {
			this.id = id;
			this.msg = msg;
			this.time = time;
		}
	}

	public static void addOrUpdate(Context ct, AlarmItem item) {
		SQLiteDatabase db = DbOpenHelper.getInstance(ct).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", item.id);
		values.put("msg", item.msg);
		values.put("time", item.time);
		values.put("cur_user", MsgSyncCenter.getInstance(ct).getHttpUser());
		// replace inserts the row, or overwrites a row that conflicts on a unique constraint, so
		// re-adding the same alarm updates it.
		db.replace("alarm", null, values);

		// The restart makes the running service reschedule against the changed table.
		startService(ct);
	}

	public static void remove(Context ct, String id) {
		SQLiteDatabase db = DbOpenHelper.getInstance(ct).getWritableDatabase();
		db.delete("alarm", "id = ? and cur_user = ?", new String[] { id,
				MsgSyncCenter.getInstance(ct).getHttpUser() });
	}

	/**
	 * The query's limit yields at most one row, the earliest for the current user. The result is
	 * null when the database is not open or the user has none. String.valueOf turns a null user
	 * into the text "null".
	 */
	public static AlarmItem getNextAlarm(Context ct) {
		AlarmItem item = null;

		SQLiteDatabase db = DbOpenHelper.getInstance(ct).getReadableDatabase();
		if (db.isOpen()) {
			// 取当前用户最早的一条提醒
			Cursor cursor = db.rawQuery(
					"select * from alarm where cur_user = ? order by time asc limit 0,1",
					new String[] { String.valueOf(MsgSyncCenter.getInstance(ct).getHttpUser()) });
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String msg = cursor.getString(cursor.getColumnIndex("msg"));
				long time = cursor.getLong(cursor.getColumnIndex("time"));
				item = new AlarmItem(id, msg, time);
			}
			cursor.close();
		}
		return item;
	}
}
