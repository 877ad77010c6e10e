package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.GroupManager;

/**
 * 点击消息通知跳转的activity
 * 
 */
public class ChatMsgNotifyJumperActivity extends BaseActivity {
	
	/**
	 * Opened from a notification. It shows with no animation over the lock screen, reads the
	 * target id and type, opens the chat of a chat message, and closes after 100 ms.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.kim_in_out_static, R.anim.kim_in_out_static);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		new Handler().postDelayed(new Runnable(){   
			@Override
			public void run() {
				Intent intentSend = getIntent();
				String selfId = getIntent().getStringExtra("id");
				String selfType = getIntent().getStringExtra("type_");
				if ("chat".equals(selfType) && "kingnode".equals(selfId)) {
					startActivity(new Intent(ct, SysMsgActivity.class));
				} else if ("chat".equals(selfType) && selfId != null) {
					// 群 id 按本地群组的类型打开, 其余为单聊
					Group g = GroupManager.getInstance(ct).getGroup(selfId);
					intentSend = new Intent(ct, ChatActivity.class);
					intentSend.putExtra("id", selfId);
					intentSend.putExtra("type", g != null ? g.type : 0);
					startActivity(intentSend);
				}
				finish();
			}
		}, 100);
	}

}
