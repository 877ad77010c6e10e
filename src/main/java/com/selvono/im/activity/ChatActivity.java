/*
 * Shows one conversation, chosen by mUser, as a pull-to-refresh list backed by message_pool, kept
 * in step with the local message store, the upload manager and app broadcasts. The first page is
 * read on the UI thread; each later page is prefetched on a worker thread into listNextPage and
 * merged into message_pool on the next pull. Outgoing messages are added and saved first; send
 * results reach sendSecuss or sendFail, which update the store and broadcast
 * ACTION_UPDATE_MESSAGE_STATE for msgReceiver to copy onto the pool entry. Forwarding goes through
 * transpondMsg and a user chooser, then share and transpondMessage.
 */
package com.selvono.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.im.adapter.ChatMsgAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseChatActivity{
	/**
	 * Holds the rows shown by the adapter, which is given this same list at construction; page
	 * merges re-sort it, while new and resent messages are appended at the end.
	 */
	private List<IMMessage> message_pool = new ArrayList<IMMessage>(); // 聊天消息list
	private ChatMsgAdapter adapter;
	private XListView mListView;
	/**
	 * Time of the last pull, set in onRefresh; addList holds a page back until 400 ms after it. It
	 * stays 0 for the first page, so that page is not delayed.
	 */
	private long lastRefresh;
	private int CODE_SELECT_PERSON = 6666;
	private int selectPersonCode = CODE_SELECT_PERSON;

	/**
	 * This screen's pending page. null means no more paging, or the next page still loading; an
	 * empty list means the next load starts from message_pool again.
	 */
	private List<IMMessage> listNextPage;
	
	/**
	 * Number of messages asked of the store per page in loadFromDb.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Set by the ACTION_TRANSPOND_MESSAGE broadcast before the user chooser opens; share reads its
	 * content and fileId when the chooser returns a target.
	 */
	IMMessage transpondMsg;

	/**
	 * 发送消息失败
	 * 
	 * @param localId
	 */
	public void sendFail(String localId) {
		// The store is marked first, then the in-memory copy if it is still in message_pool. A
		// fileId of -1 means no upload, so only file messages cancel a transfer. The broadcast
		// also reaches msgReceiver here, which refreshes the list.
		MessageManager.getInstance(ct).sendFail(localId);
		IMMessage msg = getMsgByLocalId(localId);
		if (msg != null) {
			msg.sendStatus = -1;
			if (-1 != msg.fileId) {
				IMFileManager.getInstance(ct).cancel(msg.fileId);
			}
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", msg);
			ct.sendBroadcast(it);
		}
	}

	/**
	 * Scans from the tail, so the last entry with this localId wins; msg is reset to null after
	 * each miss, so a scan with no match returns null.
	 */
	private IMMessage getMsgByLocalId(String localId) {
		IMMessage msg = null;
		for (int i = message_pool.size() - 1; i >= 0; i--) {
			msg = message_pool.get(i);
			if (msg.localId.equals(localId)) {
				break;
			}
			msg = null;
		}
		return msg;
	}
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IMPubConstant.ACTION_NEW_MESSAGE.equals(action)) {
				IMMessage message = intent.getParcelableExtra("immessage.key");
				// Only messages whose targetId is this chat's id are shown; others are ignored
				// here.
				if (message != null && message.targetId.equals(mUser.id)) {
					message_pool.add(message);
					adapter.setHisCount(adapter.getHisCount()+1);
					adapter.notifyDataSetChanged();
					// At the bottom the list follows the new message; otherwise the position is
					// kept and only the new-message icon appears.
					if (mListView.isAtBottom)
						mListView.toBottom();
					else
						showNewMsgIcon();
					IMMsgCenter.noticeList(ct, 0, 0, mUser.type, message);
				}
			} else if (IMPubConstant.ACTION_UPDATE_MESSAGE_STATE.equals(action)) {
				IMMessage message = intent.getParcelableExtra("immessage.key");
				for (IMMessage msg : message_pool) {
					// Only entries with sendFlag set are matched, and the first with the same
					// localId takes the broadcast status; the adapter refreshes even when nothing
					// matched.
					if (msg.sendFlag && msg.localId.equals(message.localId)) {
						msg.sendStatus = message.sendStatus;
						break;
					}
				}
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST.equals(action)) {
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_EMPTY_HISTORY_MESSAGE.equals(action)) {
				message_pool.clear();
				adapter.notifyDataSetChanged();
				// After the history is cleared, further pull-to-refresh adds nothing, because
				// onRefresh and loadNextPage both skip a null page.
				listNextPage = null;

			} else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)) {
				String id = intent.getStringExtra("id");
				// Only a broadcast naming this chat's id closes the screen.
				if (mUser.id.equals(id)) finish();
				
			} else if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)) {
				initActionBar();
			} else if (IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE.equals(action) ||
					IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE.equals(action)) {
				String localId = intent.getStringExtra("immessage.id");
				String sender = intent.getStringExtra("sender");
				// i tracks the for-each position so the match can be tested for being the last
				// row.
				int i = 0;
				for (IMMessage message: message_pool) {
					if (message.localId.equals(localId)) {
						JSONObject msgContent;
						// Own withdrawals are also written to the store through
						// updateMessageContent; for another sender only the shown copy is
						// replaced.
						if ("ME".equals(sender)) {
							msgContent = getWithDrawJsonObject("你", "sys");
							MessageManager.getInstance(ct).updateMessageContent(localId, msgContent);
						} else {
							User user = UserManager.getInstance(ct).getUserById(message.senderId);
							msgContent = getWithDrawJsonObject(user.getName(), "sys");
						}
						message_pool.get(i).content = msgContent;
						adapter.notifyDataSetChanged();
						//用于前台收发广播，通知会话列表撤回了某条消息
						if(i == message_pool.size()-1) {
							Intent intentToKim = new Intent(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);
							intentToKim.putExtra("senderId", message.senderId);
							intentToKim.putExtra("targetId", message.targetId);
							ct.sendBroadcast(intentToKim);
						}
						break;
					}
					i++;
				}
			} else if (IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY.equals(action)) {
				// A missing extra gives 0, and the 0L test below makes such a broadcast match
				// nothing.
				Long serviceId = intent.getLongExtra("service_id", 0);
				String targetId = intent.getStringExtra("target_id");
				int i = 0;
				for (IMMessage message: message_pool) {
					if (0L != serviceId && serviceId == message.serviceId) {
						// Deleting the last row changes the conversation preview, so the notice
						// text becomes the delete text and the conversation list is told before
						// the row goes.
						if(i == message_pool.size()-1) {
							JSONObject content = getDeleteJsonObject();
							//更新最后消息内容
							NoticeManager.getInstance(ct).updateNoticContent(targetId,content.toString());
							//用于前台收发广播，通知会话列表删除了最后一条消息
							Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM);
							intentToKim.putExtra("target_id", targetId);
							ct.sendBroadcast(intentToKim);
						}

						// Removing inside a for-each works here only because the loop breaks right
						// after; continuing would throw ConcurrentModificationException.
						message_pool.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
					i++;
				}
			} else if (IMPubConstant.ACTION_TRANSPOND_MESSAGE.equals(action)) {
				transpondMsg = intent.getParcelableExtra("immessage_entity");
				AccessInstance.getInstance(ct).startChooseChatUser(new AccessInstance.ChooseChatUserCallBack() {
					@Override
					public void cancel() {

					}

					@Override
					public void result(String id, int type) {
						User user;
						// Type 0 is a single user from UserManager; any other type becomes a User
						// built from the local group's name and type.
						if (type == 0) {
							user = UserManager.getInstance(ct).getUserById(id);
						} else {
							Group g = GroupManager.getInstance(ct).getGroup(id);
							user = new User(id, g.name, g.type, "");
						}
						share(user);
					}
				});
			}
		}

	};

	/**
	 * Bound to the looper of the thread that creates the activity; the paging thread posts its
	 * result through it and addList schedules merges on it.
	 */
	private Handler handlerRefresh = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initListView runs first because initData needs mListView for the adapter, and the
		// receiver is registered after initData since onReceive uses the adapter.
		super.onCreate(savedInstanceState);
		initListView();
		initData();
		initReceiver();
	}

	@Override
	protected void onResume() {
		initActionBar();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	private void initData() {
		message_pool = new ArrayList<IMMessage>();
		// loadFromDb(null) falls back to the still empty message_pool, so the query starts from
		// Long.MAX_VALUE; addList only posts the merge, so message_pool fills after onCreate
		// returns.
		listNextPage = loadFromDb(null);
		addList(listNextPage);

		adapter = new ChatMsgAdapter(this, message_pool, mListView);
		
		//会话页面设置未读数
		Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id, mUser.type);
		// The unread count goes to the adapter only when the notice has unread messages and the
		// page is not empty; the page's last element is then passed to noticeList.
		if (notice != null && notice.msgCount > 0 && listNextPage.size() > 0) {
			adapter.setHisCount(notice.msgCount);
			IMMsgCenter.noticeList(ct, 0, -1, mUser.type,
					listNextPage.get(listNextPage.size()-1));
		}
		
		mListView.setAdapter(adapter);
		if (listNextPage.size() > 0) {
			mListView.setSelection(listNextPage.size() - 1);
			toBottom();
		}
		// Starts prefetching the next page, keyed on this page's first element, so the first pull
		// has it ready.
		loadNextPage();
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_OFFLINE_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_EMPTY_HISTORY_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
		intentFilter.addAction(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST);
		intentFilter.addAction(IMPubConstant.ACTION_EXIT_GROUP);
		intentFilter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
		intentFilter.addAction(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
		// These broadcasts are internal to the app.
		Util.registerAppReceiver(this, msgReceiver, intentFilter);
	}

	private void loadNextPage() {
		if (null != listNextPage) {
			// The load runs off the UI thread on the page just shown, or on a copy of message_pool
			// when that page is empty. listNextPage stays null until the UI thread is handed the
			// result, so a pull meanwhile shows no page twice.
			final List<IMMessage> pre = listNextPage.size() > 0 ? listNextPage : new ArrayList<IMMessage>(message_pool);
			listNextPage = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<IMMessage> next;
					// A boundary message with hisFlag above 0 sends the request to
					// loadHisFromServer instead of the store.
					if (pre.size() > 0 && pre.get(0).hisFlag > 0) {
						next = loadHisFromServer(pre);
					} else {
						next = loadFromDb(pre);
					}
					handlerRefresh.post(new Runnable() {
						@Override
						public void run() {
							// Assigned on the handler's thread, where onRefresh reads it, so the
							// page is offered to a pull only after this runs.
							listNextPage = next;
						}
					});
				}
			}).start();
		}
	}

	private List<IMMessage> loadHisFromServer(List<IMMessage> pre) { // 从服务器加载分页
		List<IMMessage> list = new ArrayList<IMMessage>();
		return list;
	}

	private List<IMMessage> loadFromDb(List<IMMessage> pre) { // 从数据库刷新分页
		List<IMMessage> list = new ArrayList<IMMessage>();
		// A null or empty pre falls back to message_pool; lastId is the serviceId of its first
		// element, and 0 (no rows or an unset id) becomes Long.MAX_VALUE. A first element with
		// serviceId 120 asks the store for up to 10 rows keyed on 120.
		if (pre == null || pre.size() == 0) {
			pre = message_pool;
		}
		long lastId = 0L;
		if (pre != null && pre.size() > 0) {
			lastId = pre.get(0).serviceId;
		}
		if (lastId == 0L)
			lastId = Long.MAX_VALUE;
		// A failed query is logged and leaves the empty list, so an empty page is returned.
		try {
			list = MessageManager.getInstance(ct).getMessageListById(
					mUser.id, mUser.type, lastId, PAGE_SIZE);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		Collections.sort(list);
		// Rows before the first one with hisFlag above 0 are dropped: if index 3 of 10 is the
		// first flagged row, indexes 0 to 2 go and 7 remain; with no flagged row the list is kept
		// whole.
		int pos = -1;
		for (int i = 0; i < list.size(); i++) {
			IMMessage msg = list.get(i);
			if (msg.hisFlag > 0) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			for (int i = 0; i < pos; i++) {
				list.remove(0);
			}
		}
		// Rows still pending (status neither 1 nor -1) are checked against live sends: a text with
		// no send in progress is marked failed and saved.
		for (IMMessage msg : list) {
			if (1 == msg.sendStatus || -1 == msg.sendStatus) {
				// 消息已完成
				continue;
			}
			String type = msg.content.optString("type", "IM_txt");
			if ("IM_txt".equals(type)) {
				if (!IMMsgCenter.isSending(msg.localId)) {
					// 未正常发送完成
					msg.sendStatus = -1;
					MessageManager.getInstance(ct).saveIMMessage(msg);
				}
			} else {
				// A file row is failed only when it has a fileId and neither a send nor a transfer
				// is running; IM_file rows also need the transfer at 100 percent, other types fail
				// at once.
				if (-1 != msg.fileId && !IMMsgCenter.isSending(msg.localId)
						&& !IMFileManager.getInstance(ct).isTransfering(
								msg.fileId)) {
					if (!"IM_file".equals(type)
							|| 100 == IMFileManager.getInstance(ct)
									.getTransPercentage(msg.fileId)) { // 文件发送未完成
						msg.sendStatus = -1;
						MessageManager.getInstance(ct).saveIMMessage(msg);
					}
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	private void addList(List<IMMessage> list) {
		long curTime = System.currentTimeMillis();
		// The merge waits until 400 ms after the last pull: called 150 ms after it, delay is 250;
		// at 400 ms or more, or with lastRefresh still 0, it is 0.
		long delay = 400 - (curTime - lastRefresh);
		if (delay < 0)
			delay = 0;
		handlerRefresh.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The passed list itself is sorted and trimmed as in loadFromDb, then merged and
				// the whole pool re-sorted; the refresh indicator stops even for a null or empty
				// page.
				if (list != null && list.size() > 0) {
					Collections.sort(list);
					int pos = -1;
					for (int i = 0; i < list.size(); i++) {
						IMMessage msg = list.get(i);
						if (msg.hisFlag > 0) {
							pos = i;
							break;
						}
					}
					if (pos >= 0) {
						for (int i = 0; i < pos; i++) {
							list.remove(0);
						}
					}
					message_pool.addAll(list);
					Collections.sort(message_pool);
				}
				adapter.notifyDataSetChanged();
				mListView.stopRefresh();
			}
		}, delay);
	}

	/**
	 * 初始化
	 */
	private void initListView() {
		mListView = (XListView) findViewById(R.id.single_chat_listview);
		// Only pull-down paging is enabled; onLoadMore just repeats onRefresh.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				lastRefresh = System.currentTimeMillis();
				// A ready page is merged and the following one prefetched; a null page (still
				// loading, or history cleared) just ends the indicator.
				if (listNextPage != null) {
					addList(listNextPage);
					loadNextPage();
				} else {
					mListView.stopRefresh();
				}
			}

			@Override
			public void onLoadMore() {
				onRefresh();
			}
		});

	}

	public void sendToServer(final IMMessage msg, boolean isRepeat) {
		IMMsgCenter.sendChatMsg(ct, mUser, msg,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						// The same millisecond value goes to sendSecuss as both time and index, so
						// the message's serviceId becomes the send time.
						Date dt = new Date(result.optLong("sendTime",
								new Date().getTime())); // 发送时间为空这里写入当前时间
						String virtualMsgId = result.optString("virtualMsgId",
								""); // 获取服务端返回虚拟消息id
						sendSecuss(msg.localId, dt.getTime(), dt.getTime(),
								virtualMsgId);
					}

					@Override
					public void faild(JSONObject result) {
						sendFail(msg.localId);
					}
				});
	}

	/**
	 * 重新发送文字消息与文件消息 ( 图片 文件 语音 )
	 * 
	 * @param msg
	 */
	public void reSend(IMMessage msg) {
		// Removing and re-adding moves the message to the end of the pool; serviceId -1 and status
		// 0 mark it pending again.
		message_pool.remove(msg);
		msg.serviceId = -1L;
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;
		// Text messages and finished uploads are sent now; files still uploading are only saved
		// and shown.
		if (-1 == msg.fileId
				|| 100 == IMFileManager.getInstance(ct).getTransPercentage(
						msg.fileId)) {
			sendToServer(msg, true);
		}
		message_pool.add(msg);
		adapter.notifyDataSetChanged();
		MessageManager.getInstance(ct).saveIMMessage(msg);
		mListView.toBottom();
	}

	public void toBottom() {
		if (mListView != null)
			mListView.toBottom();
	}

	@Override
	public void sendMessage(String sendType, String sendContent) {
		String time="";
		String localId = UUID.randomUUID().toString();
		JSONObject json = new JSONObject();
		try {
			json.put("type", sendType);
			if ("IM_txt".equals(sendType)) {
				json.put("content", sendContent);
			} else if ("IM_img".equals(sendType)) {
				json.put("content", "[图片]");
			} else if ("IM_audio".equals(sendType)) { // 语音: voiceTime#filePath
				// Audio content must be "voiceTime#filePath": "5#/a/b.amr" gives time "5" and
				// upload path "/a/b.amr"; without "#" substring throws
				// StringIndexOutOfBoundsException.
				time = sendContent.substring(0, sendContent.indexOf("#"));
				sendContent = sendContent.substring(sendContent.indexOf("#") + 1);
				json.put("content", "[语音]");
				json.put("time", time);
			} else if ("IM_file".equals(sendType)) {
				json.put("content", "[文件]");
			} else if ("IM_share".equals(sendType)) {
				json.put("content", "[分享]");
			}

			json.put("localId", localId);
			json.put("senderId",MsgSyncCenter.getInstance(ct).getHttpUser());
		} catch (JSONException e) {
			// The exception is only logged, so the message is still built with whatever fields
			// were set.
			LogUtil.exception(e);
		}
		IMMessage msg = new IMMessage(localId,
				MsgSyncCenter.getInstance(ct).getHttpUser(),
				mUser, json);
		// Types other than text and share register their path as an upload and get a fileId; only
		// text is sent at once below.
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			msg.fileId = IMFileManager.getInstance(ct).addUploadItem(
					sendContent);
			adapter.handleFile(msg, ChatMsgAdapter.SEND);
		}
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;
		if ("IM_txt".equals(sendType))
			sendToServer(msg, false);
		if ("IM_share".equals(sendType)) {

		}
		message_pool.add(msg);
		adapter.setHisCount(adapter.getHisCount()+1);
		adapter.notifyDataSetChanged();
		MessageManager.getInstance(ct).saveIMMessage(msg);
		IMMsgCenter.noticeList(ct, 0, 0, mUser.type, msg);
		mListView.toBottom();
	}

	@Override
	public void stopPlayRecord() {
		adapter.stopPlay();
	}

	@Override
	protected void onStop() {
		adapter.stopPlay();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}


	public void share(User user) {
		IMMessage newMessage = new IMMessage(
				UUID.randomUUID().toString(),
				MsgSyncCenter.getInstance(ct).getHttpUser(), user, transpondMsg.content);
		newMessage.time = IMMsgCenter.getServerTime();
		// The copy gets a new localId and the target id as rids, which sendTranspondMessage
		// resolves; status 1 is set before any send, and the toast shows whatever the outcome.
		newMessage.sendStatus = 1;
		newMessage.rids = user.id;
		transpondMessage(newMessage, transpondMsg.fileId, user.type);
		ToastUtil.showToast(ct, "已发送");
	}

	private void transpondMessage(IMMessage message, int fileId, int targetType) {
		String sendType = message.content.optString("type");
		// Non-text, non-share forwards upload the original file's path again under a new fileId,
		// and handleFile receives the target type.
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			message.fileId = IMFileManager.getInstance(ct).addUploadItem(
					IMFileManager.getInstance(ct).getFileBeanById(fileId).path);
			adapter.handleFile(message, targetType);
		}
		if ("IM_txt".equals(sendType))
			sendTranspondMessage(message, false, targetType);
		String id = getIntent().getStringExtra("id");
		// The copy joins the visible list only when its target is this chat's intent id; it is
		// saved and passed to noticeList either way.
		if (!TextUtils.isEmpty(id) && id.equals(message.targetId)) {
			message_pool.add(message);
			adapter.setHisCount(adapter.getHisCount()+1);
			adapter.notifyDataSetChanged();
		}
		MessageManager.getInstance(ct).saveIMMessage(message);
		IMMsgCenter.noticeList(ct, 0, 0, targetType, message);
	}

	public void sendTranspondMessage(final IMMessage msg, Boolean isRepeat, int targetType) {
		User user;
		// Type 0 resolves a user; any other type builds a User of type 2, named "????" when the
		// group is not stored locally.
		if (targetType == 0) {
			user = UserManager.getInstance(ct).getUserById(msg.rids);
		} else {
			Group g = GroupManager.getInstance(ct).getGroup(msg.rids);
			user = new User(msg.rids, g != null ? g.name : "????", 2, "");
		}
		IMMsgCenter.sendChatMsg(ct, user, msg,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						Date dt = new Date(result.optLong("sendTime",
								new Date().getTime())); // 发送时间为空这里写入当前时间
						String virtualMsgId = result.optString("virtualMsgId",
								""); // 获取服务端返回虚拟消息id
						sendSecuss(msg.localId, dt.getTime(), dt.getTime(),
								virtualMsgId);

					}

					@Override
					public void faild(JSONObject result) {
						sendFail(msg.localId);
					}
				});
	}

	public void sendSecuss(String localId, long serverTime, long index,
			String virtualMsgId) {
		// The store is updated under the old localId before it is replaced; a forwarded message
		// absent from message_pool is fetched from the store instead.
		MessageManager.getInstance(ct).sendSecuss(localId, serverTime, index);
		IMMessage message = getMsgByLocalId(localId);
		if (message == null) {
			message = MessageManager.getInstance(ct).getMessageByLocalId(
					localId);
		}
		if (message != null) {
			message.time = serverTime;
			// After this the old localId no longer finds the message in memory or in the store;
			// later lookups need virtualMsgId.
			message.localId = virtualMsgId;
			MessageManager.getInstance(ct).updateLocalId(localId, virtualMsgId);
			// An index of -1 keeps the existing serviceId.
			if (index != -1)
				message.serviceId = index;
			message.sendStatus = 1;
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", message);
			ct.sendBroadcast(it);

		}
	}
	
	private JSONObject getWithDrawJsonObject(String user, String type) {
		JSONObject content = new JSONObject();
		try {
			content.put("type", type);
			// With user "你" the content reads "你撤回了一条消息" under the given type.
			content.put("content", user + "撤回了一条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Fixed sys text that becomes the conversation preview when the last row is deleted.
	 */
	private JSONObject getDeleteJsonObject() {
		JSONObject content = new JSONObject();
		try {
			content.put("type", "sys");
			content.put("content", "你删除了一条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
}
