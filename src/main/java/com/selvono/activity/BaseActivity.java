/*
 * Base screen that stores itself as ct and registers with AppManager in onCreate, so subclasses
 * must call super.onCreate before using ct. It also offers hideInput, which closes the soft
 * keyboard.
 */
package com.selvono.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.selvono.utils.AppManager;
import com.selvono.utils.KeyBoardUtils;

/**
 * 界面基类：ct 为当前界面，创建时登记到 AppManager
 */
public class BaseActivity extends Activity {

	protected Context ct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideInput() {
		KeyBoardUtils.closeKeybord(getWindow().getDecorView(), this);
	}
}
