/*
 * Shows incoming messages over the lock screen and turns the screen on for each one. Each
 * launching or later intent adds one JSON message, and the list keeps only the newest five.
 * Tapping a message opens the chat jumper or an alert dialog activity, then closes this screen.
 */
package com.selvono.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.activity.AlertDialogActivity;
import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.KeyguardAdapter;
import com.selvono.im.util.IMPubUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyguardActivity extends BaseActivity {
	private List<JSONObject> msgs;
	private ListView lvMsg;
	private KeyguardAdapter adapter;
	private Context ct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		// 设置可以显示在锁屏之上
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.kim_activity_keyguard);
		msgs = new ArrayList<JSONObject>();
		adapter = new KeyguardAdapter(ct, msgs);
		lvMsg = (ListView) this.findViewById(R.id.lv_msg);
		lvMsg.setAdapter(adapter);
		lvMsg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes msgs directly because the adapter was built on the same
				// list; a missing "id" is passed on as null.
				JSONObject json = msgs.get(position);
				Intent it = new Intent(ct, ChatMsgNotifyJumperActivity.class);
				it.putExtra("id", json.optString("id", null));
				it.putExtra("type_", json.optString("type"));
				// When "alert" is true, the chat intent is replaced entirely, so the "type" value
				// goes out as "uri" rather than "type_".
				if (json.optBoolean("alert")) {
					it = new Intent(ct, AlertDialogActivity.class);
					it.putExtra("uri", json.optString("type"));
					it.putExtra("title", json.optString("title"));
					it.putExtra("message", json.optString("msg"));
				}
				startActivity(it);
				finish();
			}
		});
		refresh(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		refresh(intent);
		super.onNewIntent(intent);
	}

	/**
	 * 处理消息逻辑
	 * 
	 * @param intent
	 */
	private void refresh(Intent intent) {
		// With ACQUIRE_CAUSES_WAKEUP, acquiring the lock wakes the screen for each message;
		// releasing it at once means the lock only wakes the screen and does not hold it on.
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.FULL_WAKE_LOCK, "louck");
		// 若此时屏幕处于睡眠状态
		wakeLock.acquire();
		// 程序执行完后注意释放真个锁
		wakeLock.release();
		try {
			// Malformed "data" is only logged and nothing is added, but the list is still trimmed
			// and redrawn.
			JSONObject json = new JSONObject(intent.getStringExtra("data"));
			msgs.add(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// New messages are appended, so index 0 is the oldest; a sixth message removes the first
		// one and keeps five.
		while (msgs.size() > 5) {
			msgs.remove(0);
		}
		adapter.notifyDataSetChanged();
		IMPubUtil.setListViewHeightBasedOnChildren(lvMsg);
	}
}
