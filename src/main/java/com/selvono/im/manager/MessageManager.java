/*
 * Keeps the current user's chat history in the im_msg_his table and batches writes through an
 * in-memory map. saveIMMessage gives a message a server id if it needs one and puts it into
 * mapInsert. A timer thread, started by the constructor, empties that map about once a second and
 * replaces each message's row with a delete followed by an insert. Status, local-id and content
 * updates change a message still waiting in the map, or else the stored row, so a change made
 * before the flush is written by the timer. Reads and deletes go straight to the database, and
 * most of them filter by the current HTTP user from MsgSyncCenter.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.db.SQLiteTemplate.RowMapper;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

	/** 消息管理器实例 */
	private static MessageManager messageManager = null;

	/** 数据库管理器实例 */
	private static DBManager manager = null;

	/** MsgId最大值 */
	private static long maxServerId = -1;

	/** 缓存 */
	private HashMap<String, IMMessage> mapInsert;

	private Context mContext;

	/**
	 * Runs only from getInstance. It sets the static DBManager, which the timer and getInstance's
	 * max-id query both use, and then starts the flush timer.
	 */
	private MessageManager(Context context) {
		this.mContext = context;

		manager = DBManager.getInstance(context);

		startTimer();
	}

	/**
	 * 单例模式获得
	 * 
	 * @param context
	 * @return
	 */
	public static MessageManager getInstance(Context context) {
		// The first caller builds the instance and seeds maxServerId with the highest stored
		// server_id, so ids that saveIMMessage hands out continue above it.
		if (messageManager == null) {
			messageManager = new MessageManager(context);

			SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
			maxServerId = st.queryForObject(new RowMapper<Integer>() {
				@Override
				public Integer mapRow(Cursor cursor, int rowNum) {
					return cursor.getInt(cursor.getColumnIndex("rowCount"));
				}
			}, "SELECT MAX(server_id) AS [rowCount] FROM [im_msg_his]", null);
		}
		return messageManager;
	}

	/**
	 * 开启定时器
	 */
	private void startTimer() {
		// The map is keyed by localId + curUser. It is created before the timer exists because the
		// timer task and the public update methods all lock on it.
		mapInsert = new HashMap<String, IMMessage>();

		Timer t = new Timer();
		// The first run comes after 20 ms and later runs follow every 1000 ms at a fixed delay.
		t.schedule(new TimerTask() {
			@Override
			public void run() {

				List<IMMessage> tmp = new ArrayList<IMMessage>();
				// Copying and clearing happen under the lock and database writes happen outside
				// it, so saveIMMessage is not blocked by disk work; a message saved after the
				// clear waits for the next tick.
				synchronized (mapInsert) {
					if (mapInsert.isEmpty()) {
						return;
					} else {
						tmp.addAll(mapInsert.values());

						mapInsert.clear();
					}
				}

				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				ContentValues contentValues;
				// Each message becomes an upsert. The two deletes remove any row for the same user
				// and direction that shares either the local id or the server id, and one insert
				// then writes the current state.
				for (IMMessage msg : tmp) {
					st.deleteByCondition("im_msg_his", "[cur_user]=? AND [local_id]=? AND [send_flag]=?",
							new String[]{msg.curUser, msg.localId, msg.sendFlag ? "1" : "0"});
					st.deleteByCondition("im_msg_his", "[cur_user]=? AND [server_id]=? AND [send_flag]=?",
							new String[]{msg.curUser, msg.serviceId + "", msg.sendFlag ? "1" : "0"});

					contentValues = new ContentValues();
					contentValues.put("cur_user", msg.curUser);
					contentValues.put("server_id", msg.serviceId);
					contentValues.put("local_id", msg.localId);
					contentValues.put("tagert_id", msg.targetId);
					contentValues.put("tagert_name", msg.targetName);
					contentValues.put("tagert_type", msg.targetType);
					contentValues.put("send_flag", msg.sendFlag ? 1 : 0);
					contentValues.put("sender_id", msg.senderId);
					contentValues.put("time", msg.time);
					contentValues.put("content", msg.content.toString());
					contentValues.put("send_status", msg.sendStatus);
					contentValues.put("his_flag", msg.hisFlag);
					contentValues.put("file_id", msg.fileId);

					String type = msg.content.optString("type", "IM_txt");
					if (!"IM_txt".equals(type)) {
						contentValues.put("time", msg.time);
					}

					// txt_content holds only the content object's "content" field, or an empty
					// string when that field is absent; matchDatas searches this column.
					contentValues.put("txt_content", msg.content.optString("content", ""));

					st.insert("im_msg_his", contentValues);
				}
			}
		}, 20, 1000);
	}

	/**
	 * 保存消息
	 * 
	 * @param msg
	 */
	public void saveIMMessage(IMMessage msg) {
		synchronized (mapInsert) {
			// curUser is set before the key is built, so the key matches the lookups in
			// sendSecuss, sendFail and the update methods, which append getHttpUser() to localId.
			msg.curUser = MsgSyncCenter.getInstance(mContext).getHttpUser() + "";
			// Example: with maxServerId at 57, a message whose serviceId is -1 gets 58 and the max
			// becomes 58; a message arriving with 100 keeps its id and raises the max to 100; one
			// with 40 changes nothing.
			if (-1 == msg.serviceId) {
				msg.serviceId = ++maxServerId;
			} else if (msg.serviceId > maxServerId) {
				maxServerId = msg.serviceId;
			}
			// A second save with the same local id and user before the next flush replaces the
			// first, so only the latest object is written.
			mapInsert.put(msg.localId + msg.curUser, msg);
		}
	}

	/**
	 * 根据id获取消息
	 * 
	 * @param targetId
	 *            目标id
	 * @param targetType
	 *            目标类型
	 * @param lastId
	 *            最后一条消息的MsgId
	 * @param pageSize
	 *            每页取出的数量
	 * @return
	 */
	public List<IMMessage> getMessageListById(String targetId, int targetType, long lastId, int pageSize) {
		// Only stored rows are read, so messages still in mapInsert appear only after the timer
		// flushes them. Example: lastId 120 and pageSize 20 give up to 20 rows with server_id
		// below 120, newest time first; LIMIT 0, ? starts at offset 0.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		return st.queryForList(new RowMapper<IMMessage>() {
			@Override
			public IMMessage mapRow(Cursor cursor, int index) {
				final String localId = cursor.getString(cursor.getColumnIndex("local_id"));
				final long serviceId = cursor.getLong(cursor.getColumnIndex("server_id"));
				final String targetId = cursor.getString(cursor.getColumnIndex("tagert_id"));
				final String targetName = cursor.getString(cursor.getColumnIndex("tagert_name"));
				final int targetType = cursor.getInt(cursor.getColumnIndex("tagert_type"));
				boolean sendFlag;
				if (cursor.getInt(cursor.getColumnIndex("send_flag")) > 0) {
					sendFlag = true;
				} else {
					sendFlag = false;
				}
				final String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
				final long time = cursor.getLong(cursor.getColumnIndex("time"));
				JSONObject content = new JSONObject();
				try {
					// If the stored content does not parse, the message keeps an empty JSONObject
					// and the error is logged.
					content = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				int sendStatus = cursor.getInt(cursor.getColumnIndex("send_status"));
				IMMessage msg = new IMMessage(localId, serviceId, new User(targetId, targetName, targetType, ""),
						sendFlag, senderId, time, content, sendStatus);
				msg.hisFlag = cursor.getInt(cursor.getColumnIndex("his_flag"));
				msg.fileId = cursor.getInt(cursor.getColumnIndex("file_id"));

				// One broadcast is sent for each row mapped.
				mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
				return msg;
			}
		},

		"SELECT * FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=? AND [tagert_type]=? AND [server_id]<? ORDER BY [time] DESC LIMIT 0 , ? ",
		new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", targetId, targetType + "",
				lastId + "", pageSize + ""});
	}

	/**
	 * 发送成功
	 * 
	 * @param localId
	 *            本地id
	 * @param serverTime
	 *            服务器时间戳
	 * @param serverId
	 *            消息id
	 */
	public void sendSecuss(String localId, long serverTime, long serverId) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		ContentValues contentValues = new ContentValues();
		// Status 1 marks success; sendFail writes -1. The row takes the server's id and time in
		// place of the local ones, and only outgoing messages (send_flag=1) match.
		contentValues.put("send_status", 1);
		contentValues.put("server_id", serverId);
		contentValues.put("time", serverTime);

		// A message still waiting in the map is changed in place, so the timer writes the new
		// status; the stored row is updated as well.
		synchronized (mapInsert) {
			IMMessage message = mapInsert.get(localId + MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message != null && message.sendFlag) {
				message.sendStatus = 1;
				message.serviceId = serverId;
				message.time = serverTime;
			}
		}
		st.update("im_msg_his", contentValues, "[cur_user]=? AND [local_id]=? AND [send_flag]=1",
				new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", localId + ""});
	}

	/**
	 * 发送失败
	 * 
	 * @param localId
	 *            本地id
	 */
	public void sendFail(String localId) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		ContentValues contentValues = new ContentValues();
		contentValues.put("send_status", -1);

		synchronized (mapInsert) {
			IMMessage message = mapInsert.get(localId + MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message != null && message.sendFlag) {
				message.sendStatus = -1;
			}
		}
		st.update("im_msg_his", contentValues, "[cur_user]=? AND [local_id]=? AND [send_flag]=1",
				new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", localId + ""});

	}

	/**
	 * Sets his_flag on the current user's received messages (send_flag=0) that carry this server
	 * id. Messages still pending in mapInsert are not changed.
	 */
	public void updateHisFlag(long serverId, int hisFlag) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		ContentValues contentValues = new ContentValues();
		contentValues.put("his_flag", hisFlag);

		st.update("im_msg_his", contentValues, "[cur_user]=? AND [server_id]=? AND [send_flag]=0",
				new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", serverId + ""});
	}

	/**
	 * 是否存在
	 * 
	 * @param localId
	 *            本地id
	 */
	public boolean exist(String localId) {
		// COUNT(server_id) counts stored rows that have a non-null server id for this user and
		// local id, so a message not yet flushed from mapInsert counts as absent.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		int count = st.queryForObject(new RowMapper<Integer>() {
			@Override
			public Integer mapRow(Cursor cursor, int rowNum) {
				return cursor.getInt(cursor.getColumnIndex("rowCount"));
			}
		},

		"SELECT COUNT(server_id) AS [rowCount] FROM [im_msg_his] WHERE [cur_user]=? AND [local_id]=?",
		new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", localId});

		return count > 0;
	}

	/**
	 * 删除聊天记录
	 * 
	 * @param targetId
	 * @param targetType
	 */
	public void delMessageById(String targetId, int targetType) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		st.deleteByCondition("im_msg_his", "[cur_user]=? AND [tagert_id]=? AND [tagert_type]=?",
				new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", targetId + "",
						targetType + ""});
	}

	/**
	 * 删除聊天记录
	 * 
	 * @param serverId
	 */
	public void delMessageByserverId(String serverId) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

		// The condition holds only server_id, so matching rows of every user and of both
		// directions are removed.
		st.deleteByCondition("im_msg_his", "[server_id]=?", new String[]{serverId});
	}
	
	/**
	 * 检索消息
	 * 
	 * @param key
	 * @return
	 */
	public List<JSONObject> matchDatas(String key) {
		// Groups matching messages by conversation: each result holds count (the matching messages
		// for that target), id, name and type. Example: key "ab" becomes the pattern "%ab%", a
		// substring match on txt_content.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		return st.queryForList(new RowMapper<JSONObject>() {
			@Override
			public JSONObject mapRow(Cursor cursor, int rowNum) {
				final JSONObject json = new JSONObject();
				try {
					int count = cursor.getInt(cursor.getColumnIndex("count"));

					String targetId = cursor.getString(cursor.getColumnIndex("tagert_id"));
					String name = cursor.getString(cursor.getColumnIndex("tagert_name"));
					int type = cursor.getInt(cursor.getColumnIndex("tagert_type"));
					// The stored content is parsed before any field is put, so a row whose content
					// fails to parse yields an empty JSONObject.
					new JSONObject(cursor.getString(cursor.getColumnIndex("content")));

					json.put("count", count);
					json.put("id", targetId);
					json.put("name", name);
					json.put("type", type);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				return json;
			}
		},

		"SELECT COUNT(*) AS [count], * FROM [im_msg_his] WHERE [cur_user]=? AND [txt_content] LIKE ? GROUP BY [tagert_id], [tagert_type] ",
		new String[]{MsgSyncCenter.getInstance(mContext).getHttpUser() + "", "%" + key + "%"});
	}


	/**
	 * 更新本地id
	 * 
	 * @param localId
	 * @param virtualMsgId
	 */
	public void updateLocalId(String localId, String virtualMsgId) {
		// A pending message gets its new local id in memory and is flushed with it, while its map
		// key stays the one built from the old id; otherwise the stored row is renamed.
		synchronized (mapInsert) {
			IMMessage message = mapInsert.get(localId + MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message == null) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				ContentValues values = new ContentValues();
				values.put("local_id", virtualMsgId);
				st.update("im_msg_his", values, "[local_id]=?", new String[]{localId});
			} else {
				message.localId = virtualMsgId;
			}
		}
	}

	/**
	 * 获取消息
	 * 
	 * @param localId
	 * @return
	 */
	public IMMessage getMessageByLocalId(String localId) {
		// The returned message carries the localId argument, since that is the lookup key. Only
		// stored rows are searched, so an unflushed message is not found here.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		return st.queryForObject(new RowMapper<IMMessage>() {
			@Override
			public IMMessage mapRow(Cursor cursor, int index) {
				final long serviceId = cursor.getLong(cursor.getColumnIndex("server_id"));
				final String targetId = cursor.getString(cursor.getColumnIndex("tagert_id"));
				final String targetName = cursor.getString(cursor.getColumnIndex("tagert_name"));
				final int targetType = cursor.getInt(cursor.getColumnIndex("tagert_type"));
				boolean sendFlag;
				if (cursor.getInt(cursor.getColumnIndex("send_flag")) > 0) {
					sendFlag = true;
				} else {
					sendFlag = false;
				}
				final String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
				final long time = cursor.getLong(cursor.getColumnIndex("time"));
				JSONObject content = new JSONObject();
				try {
					content = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				int sendStatus = cursor.getInt(cursor.getColumnIndex("send_status"));
				IMMessage msg = new IMMessage(localId, serviceId, new User(targetId, targetName, targetType, ""),
						sendFlag, senderId, time, content, sendStatus);
				msg.hisFlag = cursor.getInt(cursor.getColumnIndex("his_flag"));
				msg.fileId = cursor.getInt(cursor.getColumnIndex("file_id"));
				msg.readFlag = cursor.getInt(cursor.getColumnIndex("readFlag"));

				return msg;
			}
		},

				"SELECT * FROM [im_msg_his] WHERE [local_id]=?", new String[] { localId });
	}

	/**
	 * A pending message has its content object replaced before the flush writes it. Otherwise only
	 * the stored content column changes, and txt_content keeps its old text.
	 */
	public void updateMessageContent(String localId, JSONObject msgContent) {
		synchronized (mapInsert) {
			IMMessage message = mapInsert.get(localId + MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message == null) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				ContentValues values = new ContentValues();
				values.put("content", msgContent.toString());
				st.update("im_msg_his", values, "[local_id]=?", new String[]{localId});
			} else {
				message.content = msgContent;
			}
		}
	}

}
