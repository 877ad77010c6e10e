/*
 * Keeps saved login accounts in login_account, one row per login name. Saving replaces any
 * existing row for that name. The other methods clear, change or delete the stored password by
 * name. The save-password flag is stored as the text "1" or "0" and turned back into a boolean
 * when read.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.entity.UASel;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

	private DbOpenHelper dbOpenHelper;

	public UserDao(Context ctx) {
		dbOpenHelper = DbOpenHelper.getInstance(ctx);
	}

	/**
	 * 查询所有登录帐号信息
	 */
	public List<UASel> findAllUA() {
		List<UASel> uaSels = new ArrayList<UASel>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (!db.isOpen()) {
			return uaSels;
		}
		Cursor c = db.rawQuery("select * from login_account", null);
		while (c.moveToNext()) {
			String name = c.getString(c.getColumnIndex("name"));
			String pwd = c.getString(c.getColumnIndex("pwd"));
			String isSavePwd = c.getString(c.getColumnIndex("isSavePwd"));

			boolean savePwd = false;
			// Any stored value other than "1" reads as false.
			if (isSavePwd.equals("1")) {
				savePwd = true;
			}
			UASel uaSel = new UASel(name, pwd, savePwd);
			uaSels.add(uaSel);
		}
		c.close();
		return uaSels;
	}

	/**
	 * 保存或更新登录帐号信息
	 */
	public void insertOrUpdateUA(UASel uSel) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return;
		}
		// Deleting first keeps one row per name, since the table has no unique constraint on name.
		// The replacement row gets a new a_id.
		db.delete("login_account", "name=?", new String[]{uSel.getLoginName()});

		ContentValues cv = new ContentValues();
		cv.put("name", uSel.getLoginName());
		cv.put("pwd", uSel.getLoginPwd());
		cv.put("isSavePwd", uSel.isSavePwd() ? "1" : "0");

		db.insert("login_account", null, cv);
	}

	/**
	 * 清空登录密码
	 */
	public void clearPwd(String name) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return;
		}

		// Empties the password and turns saving off, so the account stays listed but has no stored
		// password.
		ContentValues cv = new ContentValues();
		cv.put("pwd", "");
		cv.put("isSavePwd", "0");
		db.update("login_account", cv, "name=?", new String[]{name});
	}

	/**
	 * 根据登录名称删除登陆帐号信息
	 */
	public void deleteUs(String loginName) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return;
		}
		db.delete("login_account", "name=?", new String[]{loginName});
	}

	/**
	 * 更新登录密码
	 */
	public void updateUs(String name, String pwd) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (!db.isOpen()) {
			return;
		}
		// Only the password changes and the save flag is left as it is. A name with no row updates
		// nothing.
		ContentValues cv = new ContentValues();
		cv.put("pwd", pwd);
		db.update("login_account", cv, "name=?", new String[]{name});
	}
}
