/*
 * Keeps the current HTTP user's contact list in the im_contact table, where each row pairs a
 * contact id with the user string from MsgSyncCenter, so other users' rows are never touched. A
 * lazily created singleton holds the DBManager. saveContacts replaces the user's whole list in one
 * transaction. loadContacts turns each stored id into a User through UserManager. isContacts and
 * addContact check or upsert one row.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.User;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.List;

/**
 * 客户端联系人数据管理类
 * */
public class ContactManager{

	/**
	 * Created on the first getInstance call; later calls ignore their Context argument.
	 */
	private static ContactManager manager = null;
	/**
	 * Static, yet assigned in the constructor, so it is set once the singleton exists.
	 */
	private static DBManager dbManager = null;
	private Context ct;
	
	private ContactManager(Context ct){
		dbManager = DBManager.getInstance(ct);
		this.ct = ct;
	}
	
	public static ContactManager getInstance(Context ct){
		
		if(manager == null){
			manager = new ContactManager(ct);
		}
		return manager;
	}
	
	/**
	 * 保存用户
	 * */
	public void saveContacts(List<User> contacts){
		try {
			SQLiteDatabase db = dbManager.openDatabase();
			db.beginTransaction();
			SQLiteTemplate sqLite = SQLiteTemplate.getInstance(dbManager, true);
			try {
				// Deleting first makes the saved list replace the old one rather than merge with
				// it. An exception skips setTransactionSuccessful, so endTransaction in finally
				// rolls back the transaction opened on db.
				String sql = "DELETE FROM [im_contact] WHERE [cur_user] = ?;";
				// String concatenation turns a null user into the text "null", which is then
				// matched literally.
				String[] wheres = { "" + MsgSyncCenter.getInstance(ct).getHttpUser()};
				sqLite.execSQL(sql, wheres);
				for (User contact : contacts) {
					ContentValues values = new ContentValues();
					values.put("contact_id", contact.id);
					values.put("cur_user", "" + MsgSyncCenter.getInstance(ct).getHttpUser());
					sqLite.insert("[im_contact]", values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.exception(e);
			} finally {
				db.endTransaction();
				sqLite.closeDatabase(null);
			}
		} catch (Exception ex) {
			LogUtil.exception(ex);
		}		
	}
	
	/**
	 * 加载用户
	 * */
	public List<User> loadContacts(){
		SQLiteTemplate sqLite = SQLiteTemplate.getInstance(dbManager, false);
		
		return sqLite.queryForList(new SQLiteTemplate.RowMapper<User>() {
			@Override
			public User mapRow(Cursor rs, int rowNum) {
				return UserManager.getInstance(ct).getUserById(
						rs.getString(rs.getColumnIndex("contact_id")));
			}
		}, "SELECT [contact_id] FROM [im_contact] WHERE [cur_user] = ?;",
				new String[] { "" + MsgSyncCenter.getInstance(ct).getHttpUser() });
	}
	
	/**
	 * 是否好友
	 * */
	public boolean isContacts(String id){
		SQLiteDatabase db = dbManager.openDatabase();
		Cursor c = db.rawQuery("SELECT * FROM [im_contact] WHERE [cur_user] = ? AND [contact_id] = ?;", 
				new String[] { "" + MsgSyncCenter.getInstance(ct).getHttpUser(), "" + id });
		// True when at least one row matches; the cursor is closed before returning.
		boolean found = c.moveToNext();
		c.close();
		return found;
	}
	
	public void addContact(String id){
		SQLiteTemplate sqLite = SQLiteTemplate.getInstance(dbManager, true);
		
		// Delete-then-insert keeps a single row per contact, so adding the same id twice does not
		// duplicate it. This method uses no transaction.
		String sql = "DELETE FROM [im_contact] WHERE [cur_user] = ? AND [contact_id] = ?;";
		String[] wheres = { "" + MsgSyncCenter.getInstance(ct).getHttpUser(), "" + id };
		sqLite.execSQL(sql, wheres);
		
		ContentValues values = new ContentValues();
		values.put("contact_id", id);
		values.put("cur_user", "" + MsgSyncCenter.getInstance(ct).getHttpUser());
		sqLite.insert("[im_contact]", values);
	}
	
}
