/*
 * Shows how to contact customer service. onCreate fetches the service phone number and email from
 * the server and writes them into two text views. The click handlers then read those views: the
 * phone row opens the dialer, the email row opens a mail chooser, and the online row opens
 * FeedbackActivity. Until the response arrives, or if it has no "detail" object, both views stay
 * empty, and the phone and email rows do nothing.
 */
package com.selvono.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;

import org.json.JSONObject;

public class OpinionOneActivity extends BaseActivity implements View.OnClickListener {

	private TextView servicePhone;//客户电话
	private TextView serviceEmail;//客户邮箱
	private RelativeLayout goPhone,goOnLine,goEmail;//联系客服方式（电话，在线客服，邮件）
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_one);
		initViews();
		initListener();
		loadServiceContact();
	}
	
	private void initViews(){
		ActionBar actionBar = (ActionBar) findViewById(R.id.opinion_actionbar);
		actionBar.setTitle(getResources().getString(R.string.setting_func_title04));
		
		servicePhone = (TextView) findViewById(R.id.servicePhone);
		serviceEmail = (TextView) findViewById(R.id.serverEmail);
		
		goPhone = (RelativeLayout) findViewById(R.id.goPhone);
		goOnLine = (RelativeLayout) findViewById(R.id.goOnLine);
		goEmail = (RelativeLayout) findViewById(R.id.goEmail);
	}
	
	private void initListener(){
		goPhone.setOnClickListener(this);
		goOnLine.setOnClickListener(this);
		goEmail.setOnClickListener(this);
	}
	
	/**
	 * 获取客服电话和邮箱
	 */
	private void loadServiceContact(){
		RequestConfig.OpinionSys req = new  RequestConfig.OpinionSys();
		
		new RequestTask(this, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject jsonObject) {
				// A missing "detail" object leaves both views as they were, and a missing field
				// sets that view to an empty string.
				JSONObject detail = jsonObject.optJSONObject("detail");
				
				if(detail != null ){
					
					servicePhone.setText(detail.optString("telNum"));
					serviceEmail.setText(detail.optString("email"));
				}
			}
			
			@Override
			public void responseException(String errorMessage) {
				// Any failure shows a generic network-error toast, whatever the error message
				// says.
				ToastUtil.showToast(OpinionOneActivity.this, "亲！网络异常");
			}
		},true,"","获取服务支持信息").execute(req);
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.goPhone){
			
			// The number is read from the view, not kept in a field, so it is whatever the last
			// response wrote there.
			String tel = servicePhone.getText().toString().trim();
			if(!TextUtils.isEmpty(tel)){
				// The DIAL action opens the dialer with the number filled in but does not place
				// the call.
				Intent phoneIntent = new Intent("android.intent.action.DIAL",Uri.parse("tel:"+tel));
				AppManager.getAppManager().startActivity(this, phoneIntent);
			}
		}else if(v.getId() == R.id.goOnLine){
			openOnlineService();
		}else if(v.getId() == R.id.goEmail){
			String email = serviceEmail.getText().toString().trim();
			if(!TextUtils.isEmpty(email)){
				Uri uri = Uri.parse("mailto:"+email);  
				// ACTION_SENDTO with a mailto: URI offers only mail apps; the subject is prefilled
				// from a string resource and the body is empty.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);  
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.setting_func_title05));  
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""); 
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.select_mail_app)));
			}
		}
		
	}
	
	  /**
	  *   在线客服
	   */
		private void openOnlineService(){
			startActivity(new Intent(this, FeedbackActivity.class));
		}
}
