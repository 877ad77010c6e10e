/*
 * Shows the software information text and the app version. The text starts as the copy cached in
 * preferences under "strValue", or a string resource if none is cached. A request then fetches the
 * current text, shows it and caches it for the next visit.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;

import org.json.JSONObject;

public class SoftInfoActivity extends BaseActivity {

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soft_info);
		mTextView = (TextView) findViewById(R.id.des_text);
		// The default resource is used only until one successful response has been cached.
		String txt = PreferenceUtils.getInstance().getString("strValue", getResources().getString(R.string.kingnod_duty));
		
		ActionBar bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle(getString(R.string.setting_func_title03));
		
		mTextView.setText(txt);

		loadSoftInfo();
		((TextView) findViewById(R.id.soft_version)).setText("Version " + Util.getSoftVersion());
	}

	private void loadSoftInfo() {
		RequestConfig.LoadSoftInfo pubUrl = new RequestConfig.LoadSoftInfo();
		new RequestTask(this, new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				// Turns each literal backslash-n pair in the server text into a real line break,
				// so "a\nb" is shown on two lines.
				String value = jsonObject.optString("detail").replace("\\n", "\n");
				PreferenceUtils.getInstance().putString("strValue", value);
				mTextView.setText(value);
			}

			@Override
			public void responseException(String errorMessage) {
				// A failure is only logged, so the cached or default text stays on screen.
				LogUtil.w("获取软件信息失败===", errorMessage.toString());
			}
		}, false, "", "获取软件信息").execute(pubUrl);
	}

}
