/*
 * Hosts one fragment whose class name arrives in the fragment intent extra. The fragment is
 * created by reflection through its no-argument constructor and placed in the container, and the
 * left action-bar image closes the screen.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import cn.jomoo.imobile.R;

public class DefaultFragmentActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_fragment);
		try {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			Class<?> fragmentClass = Class.forName(getIntent().getStringExtra("fragment"));
			Fragment fragment = (Fragment) fragmentClass.newInstance();
			// After recreation the fragment manager restores the fragment, so one is added only
			// on the first creation.
			if (savedInstanceState == null) {
				trx.add(R.id.fragment_container, fragment);
				trx.show(fragment).commit();
			}

			// 事件
			findViewById(R.id.actionbar_left_image).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			// Any failure here, such as a missing extra, an unknown class name or a class that
			// cannot be created as a Fragment, ends the activity instead of leaving an empty
			// screen.
			e.printStackTrace();
			finish();
		}

	}

}
