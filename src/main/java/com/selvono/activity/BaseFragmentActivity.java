/*
 * Fragment-capable base screen that stores itself as ct and registers with AppManager in onCreate;
 * subclasses must call super.onCreate before using ct.
 */
package com.selvono.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selvono.utils.AppManager;

/**
 * 含 Fragment 的界面基类：ct 为当前界面，创建时登记到 AppManager
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected Context ct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		AppManager.getAppManager().addActivity(this);
	}
}
