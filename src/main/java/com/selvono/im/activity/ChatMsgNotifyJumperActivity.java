package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;

/**
 * 点击消息通知跳转的activity
 * 
 */
public class ChatMsgNotifyJumperActivity extends BaseActivity {
	
	/**
	 * Opened from a notification. It shows with no animation over the lock screen, reads the
	 * target id and type, and closes after 100 ms.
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
				finish();
			}
		}, 100);
	}

}
