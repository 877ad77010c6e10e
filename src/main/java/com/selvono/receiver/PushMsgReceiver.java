/*
 * Receives push broadcasts and, when the sender is this app and a user is logged in, pulls pending
 * messages from MsgSyncCenter. Each item's "msgContent" is filtered by appkey and then routed by
 * its "type": withdrawals and IM-related prefixes go to IMMsgCenter. Logout and cache-clearing
 * types and unknown types go to mxmPush. Work-item types go to jomooPush, which adds a notice
 * entry and a notification.
 */
package com.selvono.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvono.data.DataCache;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送消息
 */
public class PushMsgReceiver extends BroadcastReceiver {

	protected Context mContext;
	public static final String TAG = "PushMsg";

	@Override
	public void onReceive(final Context ct, Intent intent) {
		// The field is overwritten on each broadcast, and the callback below reads it.
		mContext = ct;
		String from = intent.getStringExtra("package");
		// Broadcasts naming another package, or arriving while logged out, are ignored.
		if (ct.getPackageName().equals(from)
				&& MsgSyncCenter.getInstance(ct).isLogined()) {
			MsgSyncCenter.getInstance(ct).startGetMsg(
					new MsgSyncCenter.GetMsgCallback() {
						@Override
						public void newMsg(JSONArray msgs) {
							for (int i = 0; i < msgs.length(); i++) {
								JSONObject jsonItem = msgs.optJSONObject(i);
								if (jsonItem != null) {
									LogUtil.d(TAG, jsonItem.toString());

									JSONObject jsonContent = jsonItem
											.optJSONObject("msgContent");

									String appkey = jsonContent.optString(
											"appkey", "");
									// Only an empty appkey, one fixed key, or "im" passes; any
									// other appkey skips the item.
									if (!"".equals(appkey)
											&& !"9d05c549-9dcd-4ecc-9251-13021323b687"
													.equals(appkey)
											&& !"im".equals(appkey)) {
										continue;
									}

									String msgType = jsonContent
											.optString("type", "");

									// Update or upgrade notices whose "newUrl" points to a .plist
									// file are dropped.
									if ((msgType.contains("update") || msgType
											.contains("UPGRADE"))
											&& jsonContent
													.optString("newUrl")
													.contains(".plist")) {
										continue;
									}
									if ("MESSAGE_WITHDRAWAL_SINGLE_CHAT"
											.equals(msgType)) {
										IMMsgCenter.handleSingleWithdraw(ct,
												jsonItem);
										continue;
									}
									if ("MESSAGE_WITHDRAWAL_GROUP_CHAT"
											.equals(msgType)) {
										IMMsgCenter.handleGroupWithdraw(ct,
												jsonItem);
										continue;
									}
									// Prefix checks are case-sensitive, while the work-item types
									// below are compared ignoring case.
									if (msgType.startsWith("IM_")
											|| msgType.startsWith("FRIEND_")
											|| msgType.startsWith("GROUP_")
											|| msgType.startsWith("FIXGROUP_")) {
										IMMsgCenter.handleMsg(ct, jsonItem);
									} else {
										if ("dwline".equals(msgType)
												|| "clearClient".equals(msgType)
												|| "clearDevice"
														.equals(msgType)) {
											mxmPush(mContext, jsonContent);
										} else if ("response".equalsIgnoreCase(msgType) // 回复
												|| "todo".equalsIgnoreCase(msgType) // 待办
												|| "meeting"
														.equalsIgnoreCase(msgType) // 会议
												|| "question"
														.equalsIgnoreCase(msgType) // 问题
												|| "weChat".equalsIgnoreCase(msgType) // 微信
												|| "task".equalsIgnoreCase(msgType) // 任务
												|| "ticket"
														.equalsIgnoreCase(msgType)) { // 工单
											jomooPush(mContext, jsonContent);
										} else {
											mxmPush(mContext, jsonContent);
										}
									}

								}

							}
						}

						@Override
						public void err(JSONObject jsonRst) {

						}
					});
		}
	}

	/**
	 * mxm 推送的消息
	 */
	public static void mxmPush(Context mContext, JSONObject jsonContent) {
		String msgType = jsonContent.optString("type", "");
		String message = jsonContent.optString("message", "");
		String msgTitle = jsonContent.optString("title", "");
		// Only a lowercase "upgrade" type with a message ending in "plist" is suppressed entirely,
		// with no notification.
		if (msgType.contains("upgrade") && message.endsWith("plist")) {
			// 以 plist 结尾的升级消息不处理
		} else {
			// The database is closed and cached files deleted before logOut runs, so this data is
			// gone by the time the app exits.
			if ("clearClient".equals(msgType)
					|| "clearDevice".equals(msgType)) {
				DbOpenHelper.getInstance(mContext).closeDB();
				FilePathUtils.deleteAllCacel();
			}
			if ("dwline".equals(msgType) || "clearClient".equals(msgType)
					|| "clearDevice".equals(msgType)) {
				logOut(mContext);
			}
			// Both upgrade variants reset the cached update remark to an empty string.
			if ("upgrade_0".equals(msgType) || "upgrade_1".equals(msgType)) {
				DataCache.getInstance().put("update_remark", "");
			}

			Util.notify(mContext, msgType, msgTitle, message, true);
		}
	}

	/**
	 * jomoo 推送的消息
	 */
	public static void jomooPush(Context mContext, JSONObject jsonContent) {
		String msgType = jsonContent.optString("type", "");
		String msgTitle = jsonContent.optString("title", "");
		String message = jsonContent.optString("message", "");

		// Server time serves as both timestamps of the synthetic message, so it sorts with
		// server-stamped messages.
		long time = IMMsgCenter.getServerTime();

		// 写入消息内容
		JSONObject jsonBody = new JSONObject();

		try {
			// On failure the body stays empty, but the message is still stored and notified.
			jsonBody.put("content", msgTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 消息内容
		IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(
				msgType, "", 0, ""), false, msgType, time, jsonBody, 1);

		IMMsgCenter.noticeList(mContext, 1, 1, 0, msg);
		Util.notify(mContext, msgType, msgTitle, message, false);
	}
	
	/**
	 * 注销
	 */
	private static void logOut(Context mContext){
		AppManager.getAppManager().AppExit(mContext, false);
	}
}
