/*
 * Lets the user pick one of two login skins. The chosen index is stored right away under
 * login_ui_key, which LoginActivity reads to choose its skin folder, and a check mark is shown
 * next to the selected option.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.jomoo.imobile.R;

import com.selvono.data.PreferenceUtils;
import com.selvono.widget.ActionBar;

/**
 *@描述：皮肤
 */
public class LoginUIActivity extends BaseActivity implements View.OnClickListener {

	private ActionBar bar;
	private ImageView ivCheck0,ivCheck1;
	/**
	 * Mirrors the stored login_ui_key; any value other than 0 shows skin 1 as checked.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_ui);
		index = PreferenceUtils.getInstance().getInt("login_ui_key", 0);
		initView();
	}

	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle("切换皮肤设置");
		ivCheck0 = (ImageView) findViewById(R.id.iv_ui_0);
		ivCheck1 = (ImageView) findViewById(R.id.iv_ui_1);
		setCheck();
		findViewById(R.id.llayout_ui_0).setOnClickListener(this);
		findViewById(R.id.llayout_ui_1).setOnClickListener(this);
	}

	private void setCheck(){
		if (index == 0) {
			ivCheck0.setVisibility(View.VISIBLE);
			ivCheck1.setVisibility(View.GONE);
		} else {
			ivCheck0.setVisibility(View.GONE);
			ivCheck1.setVisibility(View.VISIBLE);
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llayout_ui_0:
			index = 0;
			// The preference is written at once, so the login screen uses the new skin the next
			// time it draws its checkbox.
			PreferenceUtils.getInstance().putInt("login_ui_key",0);
			setCheck();
			break;
		case R.id.llayout_ui_1:
			index = 1;
			PreferenceUtils.getInstance().putInt("login_ui_key",1);
			setCheck();
			break;

		default:
			break;
		}
	}

}
