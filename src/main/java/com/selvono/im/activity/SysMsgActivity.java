/*
 * Lists system messages, those stored under the target id "kingnode", with the newest first. The
 * user can swipe to delete one message or clear them all, and newly broadcast messages are added
 * at the top. A deletion updates the in-memory list, then the message store, then the notice list.
 * When the conversation becomes empty, a delete-history broadcast is sent. The receiver is
 * registered after the list is loaded and unregistered in onDestroy.
 */
package com.selvono.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.SysMsgAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.swipemenulistview.SwipeMenu;
import com.selvono.widget.swipemenulistview.SwipeMenuCreator;
import com.selvono.widget.swipemenulistview.SwipeMenuItem;
import com.selvono.widget.swipemenulistview.SwipeMenuListView;

import java.util.List;

/**
 * 系统消息
 * 
 */
public class SysMsgActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private SysMsgAdapter mAdapter;
	private SwipeMenuListView mListView;
	private List<IMMessage> listData;
	private ActionBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_sys_msg);
		initView();
		// initView must run first, because the receiver writes into listData and mAdapter, which
		// initView creates.
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
		// These broadcasts are internal to the app.
		Util.registerAppReceiver(this, receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IMPubConstant.ACTION_NEW_MESSAGE.equals(action)) {
				IMMessage msg = intent
						.getParcelableExtra("immessage.key");
				if (msg != null) {
					// Only "kingnode" messages are shown. Inserting at index 0 keeps the newest on
					// top, and the notice list entry is refreshed with that message.
					if (msg.targetId.equals("kingnode")) {
						listData.add(0, msg);
						mAdapter.notifyDataSetChanged();
						IMMsgCenter.noticeList(ct, 0, 0,
								new User("kingnode", "系统消息", 0, "").type, msg);
					}
				}
			}
		}
	};

	private void initView() {
		mListView = (SwipeMenuListView) findViewById(R.id.im_sys_msg_listview);
		// The adapter shares this list, so later edits to listData followed by
		// notifyDataSetChanged redraw the view.
		listData = MessageManager.getInstance(ct).getMessageListById(
				"kingnode", 0,
				Long.MAX_VALUE, 10000);
		mAdapter = new SysMsgAdapter(ct, listData);
		mListView.setAdapter(mAdapter);
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(ct);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setWidth(Util.dip2px(ct, 80));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The message is read before removal, since afterwards the same position holds the
				// next message; the store row is deleted by serviceId.
				IMMessage msg = listData.get(position);
				listData.remove(msg);
				mAdapter.notifyDataSetChanged();
				MessageManager.getInstance(ct).delMessageByserverId(
						String.valueOf(msg.serviceId));
				// Only deleting the top message changes the notice list. If messages remain, the
				// new first one becomes the notice content; otherwise the notice is removed and a
				// delete-history broadcast is sent.
				if (position == 0) {
					if (listData.size() > 0) {
						IMMessage msgl = listData.get(0);
						NoticeManager.getInstance(ct).updateNoticContent(
								"kingnode",
								msgl.content.toString());
						IMMsgCenter.noticeList(SysMsgActivity.this, 0, 0, 0,
								msgl);
					} else {
						NoticeManager.getInstance(ct).delChatNoticeHisWithSb(
								"kingnode", 0);
						Intent intentn = new Intent(
								IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
						intentn.putExtra("id", "kingnode");
						intentn.putExtra("type", 0);
						sendBroadcast(intentn);
					}
				}
			}
		});
		bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle("系统消息");
		// The "清空" action text appears only if messages exist when the screen opens.
		if (listData.size() > 0) {
			bar.setRightTxt("清空");
		} else {
			bar.setRightTxt("");
		}
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogEx.Builder dialog = new AlertDialogEx.Builder(ct);
				dialog.setTitle("温馨提示");
				dialog.setMessage("你确定要清空所有系统消息吗？");
				dialog.setNegativeButton("取消", null);
				dialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing empties the view first, then deletes every stored
								// "kingnode" message and its notice, and sends the same broadcast
								// as removing the last single message.
								bar.setRightTxt("");
								listData.clear();
								mAdapter.notifyDataSetChanged();
								MessageManager
										.getInstance(ct)
										.delMessageById("kingnode", 0);
								NoticeManager.getInstance(ct)
										.delChatNoticeHisWithSb("kingnode", 0);
								Intent intent = new Intent(
										IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
								intent.putExtra("id", "kingnode");
								intent.putExtra("type", 0);
								sendBroadcast(intent);
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the receiver from updating this activity's list once it is destroyed.
		unregisterReceiver(receiver);
	}
}
