/*
 * Looks up and stores IM users with a two-level read: an in-memory map first, then the im_user
 * table, where a database hit is added to the map. Saving writes to both. Both public methods lock
 * the single shared instance, so a cache check and the database access that follows it cannot
 * interleave with a save from another thread.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.User;

import java.util.HashMap;

/**
 * IM 用户数据管理类。
 * 内存缓存 + [im_user] 表; 岗位、部门、签名等不入库的字段只保存在内存中。
 * */
public class UserManager {

	private static UserManager userManager = null;
	private DBManager manager;

	private HashMap<String, User> mapCache = new HashMap<String, User>();

	private UserManager(Context context) {
		manager = DBManager.getInstance(context);
	}

	/**
	 * Only the Context from the first call is used to reach DBManager; later contexts are ignored.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (userManager == null) {
			userManager = new UserManager(context);
		}
		return userManager;
	}

	/**
	 * 获取用户。本地没有的用户返回只有id、名字为 ???? 的用户(不缓存), 调用方取到详情后再 saveUser
	 * */
	public synchronized User getUserById(String id) {
		User user = mapCache.get(id);
		if (user == null) {
			// The row mapper reads columns by name, so it depends on im_user having user_id, name,
			// type, img, phone, tel and mail columns.
			user = SQLiteTemplate.getInstance(manager, false).queryForObject(new SQLiteTemplate.RowMapper<User>() {
				@Override
				public User mapRow(Cursor c, int index) {
					return new User(c.getString(c.getColumnIndex("user_id")), c.getString(c.getColumnIndex("name")),
							c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("img")),
							c.getString(c.getColumnIndex("phone")), c.getString(c.getColumnIndex("tel")),
							c.getString(c.getColumnIndex("mail")));
				}
			}, "SELECT * FROM [im_user] WHERE [user_id]=?", new String[] { "" + id });
			if (user == null) {
				// The placeholder is returned but not cached, so a later call for the same id
				// queries the database again and picks up a user saved since.
				return new User(id, "????", 0, "");
			}
			mapCache.put(id, user);
		}
		return user;
	}

	/**
	 * 保存用户, 同一id的旧记录被替换
	 * */
	public synchronized void saveUser(User user) {
		// The cache is updated before the database, so readers see the new user even while the row
		// is being rewritten.
		mapCache.put(user.id, user);

		ContentValues values = new ContentValues();
		values.put("user_id", user.id);
		values.put("type", user.type);
		values.put("name", user.getName());
		values.put("img", user.imgUrl);
		values.put("phone", user.phone);
		values.put("tel", user.telPhone);
		values.put("mail", user.mail);

		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// Delete-then-insert keeps at most one row per user_id no matter what constraints the
		// table has.
		st.deleteByCondition("im_user", "[user_id]=?", new String[] { user.id });
		st.insert("im_user", values);
	}
}
