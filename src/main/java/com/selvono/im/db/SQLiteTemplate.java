/*
 * Thin wrapper over the SQLiteDatabase that DBManager hands out. Writes pass straight through, and
 * queries turn cursor rows into objects through a caller-supplied RowMapper. Every call fetches
 * the database from DBManager again instead of holding it, and each query closes its cursor
 * through DBManager once mapping ends.
 */
package com.selvono.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * im.db 的增删改查模板。
 * DBManager 共用一个打开的数据库连接, 因此调用方在同一连接上 beginTransaction/endTransaction
 * 时, 这里的操作都落在该事务里。
 */
public class SQLiteTemplate {

	/** 把查询结果的一行映射为对象 */
	public interface RowMapper<T> {
		/**
		 * index is the cursor's zero-based row position when mapRow is called.
		 */
		T mapRow(Cursor cursor, int index);
	}

	private DBManager dBManager;

	private SQLiteTemplate(DBManager dBManager) {
		this.dBManager = dBManager;
	}

	/** 连接不会在操作后关闭, 所以事务内外(isTransaction)用法相同 */
	public static SQLiteTemplate getInstance(DBManager dBManager, boolean isTransaction) {
		// Returns a new wrapper on every call; the flag has no effect on the result.
		return new SQLiteTemplate(dBManager);
	}

	private SQLiteDatabase db() {
		return dBManager.openDatabase();
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db().execSQL(sql, bindArgs);
	}

	public long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}

	public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
		return db().delete(table, whereClause, whereArgs);
	}

	/**
	 * Maps every row in cursor order. The cursor is released in finally, so a mapper that throws
	 * still frees it, and a query with no rows returns an empty list rather than null.
	 */
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			closeDatabase(cursor);
		}
		return list;
	}

	/** 第一行的映射结果, 没有结果返回 null */
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] args) {
		Cursor cursor = db().rawQuery(sql, args);
		try {
			// Only the first row is mapped even if the query matches several.
			return cursor.moveToFirst() ? rowMapper.mapRow(cursor, 0) : null;
		} finally {
			closeDatabase(cursor);
		}
	}

	/** 关闭游标; 数据库连接由 DBManager 保持打开 */
	public void closeDatabase(Cursor cursor) {
		dBManager.closeDatabase(db(), cursor);
	}
}
