/*
 * Keeps the current user's recent-conversation entries, as Notice objects, in the im_notice table,
 * using two maps keyed by id + current HTTP user + type. saveNotice puts an entry into both the
 * pending map mapInsert and the read cache mapCache. A timer started by the constructor empties
 * mapInsert about once a second, replaces each stored row with a delete and an insert, and
 * broadcasts ACTION_UPDATE_MSG_COUNT. Reads check the maps before the database, so unflushed
 * entries are returned, and getNotices refreshes mapCache from the stored list.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.db.SQLiteTemplate.RowMapper;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.StringUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 最近联系人目录
 * 
 */
public class NoticeManager {

	/** 消息管理器实例 */
	private static NoticeManager noticeManager = null;

	/** 缓存 */
	private static ConcurrentHashMap<String, Notice> mapInsert;

	/** 数据库管理器实例 */
	private DBManager manager = null;
	private Context mContext;

	/**
	 * Filled by getNotices, getNotice and saveNotice. isToTop reads only this map, and clear()
	 * empties it without touching pending writes.
	 */
	private ConcurrentHashMap<String, Notice> mapCache = new ConcurrentHashMap<String, Notice>();

	private NoticeManager(Context context) {
		mContext = context;
		manager = DBManager.getInstance(context);

		startTimer();
	}

	/**
	 * 单例模式获得
	 * 
	 * @param context
	 */
	public static NoticeManager getInstance(Context context) {
		if (noticeManager == null) {
			noticeManager = new NoticeManager(context);
		}
		return noticeManager;
	}

	public void clear() {
		mapCache.clear();
	}

	/**
	 * 获取最近联系人列表
	 * 
	 * @return
	 */
	public List<Notice> getNotices() {
		List<Notice> list = new ArrayList<Notice>();

		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		if (st != null) {
			// Rows come ordered by top_weight descending and then by time descending, so pinned
			// entries lead.
			List<Notice> dblist = st.queryForList(new RowMapper<Notice>() {
				@Override
				public Notice mapRow(Cursor cursor, int index) {
					String id = cursor.getString(cursor.getColumnIndex("notice_id"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					int msgCount = cursor.getInt(cursor.getColumnIndex("msg_count"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					long topWeight = cursor.getLong(cursor.getColumnIndex("top_weight"));
					String draft = cursor.getString(cursor.getColumnIndex("draft"));
					cursor.getString(cursor.getColumnIndex("sender"));

					// A pending object in mapInsert wins over the stored row, so changes saved
					// within the last second are shown; whichever object is returned is also
					// cached.
					Notice notice = mapInsert.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
					if (notice == null) {
						notice = new Notice(id, type, msgCount, time, content, topWeight, draft);
					}

					mapCache.put(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type, notice);
					return notice;
				}
			},

			"SELECT [notice_id],[type],[msg_count],[time],[content],[top_weight],[draft], [sender] FROM [im_notice] WHERE [cur_user]=? ORDER BY [top_weight] DESC, [time] DESC",
			new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + ""});

			/**
			 * 过滤已经不在的群
			 */
			for (Notice notice : dblist) {
				// Types 1 and 2 are kept only while GroupManager still returns a group for the id;
				// entries of other types always pass.
				if (notice.type == 1 || notice.type == 2) {
					Group g = GroupManager.getInstance(mContext).getGroup(notice.id);
					if (g != null) {
						list.add(notice);
					}
				} else {
					list.add(notice);
				}
			}
		}

		return list;
	}

	/**
	 * 获取联系人
	 * 
	 * @param id
	 *            id
	 * @param type
	 *            类型
	 * @return
	 */
	public Notice getNotice(String id, int type) {
		// Lookup order is mapCache, then mapInsert, then the database.
		Notice notice = mapCache.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
		if (notice == null) {
			notice = mapInsert.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
		}

		if (notice == null) {
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
			if (st != null) {
				List<Notice> list = st.queryForList(new RowMapper<Notice>() {
					@Override
					public Notice mapRow(Cursor cursor, int index) {
						String id = cursor.getString(cursor.getColumnIndex("notice_id"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						int msgCount = cursor.getInt(cursor.getColumnIndex("msg_count"));
						long time = cursor.getLong(cursor.getColumnIndex("time"));
						String content = cursor.getString(cursor.getColumnIndex("content"));
						long topWeight = cursor.getLong(cursor.getColumnIndex("top_weight"));
						String draft = cursor.getString(cursor.getColumnIndex("draft"));
						cursor.getString(cursor.getColumnIndex("sender"));

						Notice notice = mapInsert.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
						if (notice == null) {
							notice = new Notice(id, type, msgCount, time, content, topWeight, draft);
						}

						mapCache.put(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type, notice);
						return notice;
					}
				},

				"SELECT [notice_id],[type],[msg_count],[time],[content],[top_weight],[draft], [sender] ," + "("
						+ "CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END"
						+ ") AS [new_msg] FROM [im_notice] WHERE [cur_user]=? AND [notice_id]=?",
				new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", id});

				// The query filters by notice_id and user but not by type, and the first row
				// returned is taken; an empty result leaves null.
				if (list != null && list.size() > 0) {
					notice = list.get(0);
				}
			}
		}

		return notice;
	}

	/**
	 * 开启定时器
	 */
	private void startTimer() {
		mapInsert = new ConcurrentHashMap<String, Notice>();

		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				List<Notice> tmp = new ArrayList<Notice>();
				// The map is copied and cleared under the lock, and the database work that follows
				// runs outside it.
				synchronized (mapInsert) {
					if (mapInsert.isEmpty()) {
						return;
					} else {
						tmp.addAll(mapInsert.values());
						mapInsert.clear();
					}
				}

				for (Notice notice : tmp) {
					SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

					ContentValues contentValues = new ContentValues();
					contentValues.put("cur_user", notice.curUser);
					contentValues.put("notice_id", notice.id);
					contentValues.put("type", notice.type);
					contentValues.put("msg_count", notice.msgCount);
					contentValues.put("time", notice.time);
					contentValues.put("content", notice.content);
					contentValues.put("top_weight", notice.topWeight);
					contentValues.put("draft", notice.draft);

					// The delete matches only id and user, so a stored row with this id of any
					// type is replaced by the new one.
					st.deleteByCondition("im_notice", "[notice_id]=? and [cur_user]=?",
							new String[]{notice.id, notice.curUser});
					st.insert("im_notice", contentValues);

					// One broadcast is sent for each flushed notice.
					mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
				}
			}
		}, 20, 1000);
	}

	/**
	 * 更新Notice
	 * 
	 * @param notice
	 */
	public void saveNotice(Notice notice) {
		notice.curUser = MsgSyncCenter.getInstance(mContext).getHttpUser() + "";
		// Both maps use the same key: id + user + type. The put holds the timer's lock, so it
		// cannot fall between the timer's copy and its clear.
		synchronized (mapInsert) {
			mapInsert.put(notice.id + MsgSyncCenter.getInstance(mContext).getHttpUser() + notice.type, notice);
		}
		mapCache.put(notice.id + MsgSyncCenter.getInstance(mContext).getHttpUser() + notice.type, notice);
		mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
	}

	/**
	 * 删除聊天记录
	 * 
	 * @param noticeId
	 * @param type
	 * @return
	 */
	public boolean delChatNoticeHisWithSb(String noticeId, int type) {
		boolean success = false;
		// An id that StringUtil.empty rejects returns false with no delete and no broadcast.
		if (!StringUtil.empty(noticeId)) {
			try {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

				st.deleteByCondition("im_notice", "[notice_id]=? and [type]=? and [cur_user]=?",

						new String[]{noticeId, type + "", MsgSyncCenter.getInstance(mContext).getHttpUser() + ""});

				// Removing the entry from mapInsert too keeps a pending copy from being written
				// back by the timer.
				mapCache.remove(noticeId + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
				mapInsert.remove(noticeId + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
				success = true;
			} catch (Exception e) {
				LogUtil.exception(e);
				success = false;
			}
			// The broadcast is sent even when the delete failed.
			mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
		}

		return success;
	}

	/**
	 * 是否置顶
	 * 
	 * @param id
	 * @param type
	 * @return
	 */
	public boolean isToTop(String id, int type) {
		// Only mapCache is read, so an entry not yet loaded by getNotices, getNotice or saveNotice
		// reports false. A topWeight above 0 counts as pinned.
		Notice notice = mapCache.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
		return notice != null && notice.topWeight > 0;
	}

	public void updateNoticContent(String id, String content) {
		// Updates stored rows by notice_id alone, across users and types. Cached Notice objects
		// keep their old content.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("sender", "examplecorp");
		st.update("im_notice", values, "[notice_id]=?", new String[]{id});
	}

}
