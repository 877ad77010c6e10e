/*
 * Confirms a PC login from a scanned QR code. The code comes from the "code" intent extra, and the
 * confirm button sends it in a QcodeScan request. On success the screen closes; on failure the
 * server's error message is shown in a toast and the screen stays open, so the user can press
 * confirm again.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.view.View;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;

import org.json.JSONObject;

/**
 * 扫码后登录PC确认
 */
public class QrCodeResultActivity extends BaseActivity {
	
	private ActionBar bar;
	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_result);
		
		// Read once in onCreate, and every press of the button sends this same code.
		code = getIntent().getStringExtra("code");
		
		initView();
	}
	
	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle("登录PC端");
		
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 登录PC端
				new RequestTask(ct, new RequestTask.RequestListener() {
					
					@Override
					public void responseResult(JSONObject jsonObject) {
						finish();
					}
					
					@Override
					public void responseException(String errorMessage) {
						ToastUtil.showToast(ct, errorMessage);
					}
				}, true, null, "").execute(new RequestConfig.QcodeScan(code));
			}
		});
	}
}
