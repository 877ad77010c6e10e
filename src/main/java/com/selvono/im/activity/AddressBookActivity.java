package com.selvono.im.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseFragmentActivity;
import com.selvono.im.fragment.ContactFragment;

public class AddressBookActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_contact);
		// Adds the fragment on the first onCreate only; after rotation or a restore the
		// fragment manager brings back the one it saved.
		if (savedInstanceState == null) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			ContactFragment cf = new ContactFragment();
			trx.add(R.id.fragment_container, cf);
			trx.show(cf).commit();
		}
		// Sets the flag only after the fragment is committed, so it is there only for code reading
		// the intent later; the fragment has not been created yet at this point.
		getIntent().putExtra("showLeftBtn",true);
	}

}
