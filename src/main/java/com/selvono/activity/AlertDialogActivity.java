/*
 * Shows a one-button alert built from the intent's title and message extras, in a window that can
 * appear above the lock screen and turn the screen on. Opening it removes the cached "alertIntent"
 * entry, and the OK button simply closes the screen.
 */
package com.selvono.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.data.DataCache;

/**
 * 提醒对话框界面（定时提醒、推送的提醒消息），可显示在锁屏之上。
 * extras：uri 消息类型，title 标题，message 内容
 */
public class AlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.dlg_alert);
		// 已经显示，主界面不再重复弹出
		DataCache.getInstance().remove("alertIntent");
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		TextView tvMsg = (TextView) findViewById(R.id.tv_msg);
		tvMsg.setVisibility(View.VISIBLE);
		tvMsg.setText(getIntent().getStringExtra("message"));
		// The shared dialog layout also has a list, a custom view area and a negative button;
		// hiding them leaves only the text and the OK button.
		findViewById(R.id.lv_content).setVisibility(View.GONE);
		findViewById(R.id.llayout_view).setVisibility(View.GONE);
		findViewById(R.id.btn_negative).setVisibility(View.GONE);
		TextView btnOk = (TextView) findViewById(R.id.btn_positive);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
