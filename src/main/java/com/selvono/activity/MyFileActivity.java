/*
 * Shows a "my files" menu with two rows; each one opens MyFileListActivity with a "type" extra of
 * 0 for the cloud row or 1 for the native row.
 */
package com.selvono.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jomoo.imobile.R;

import com.selvono.widget.ActionBar;

public class MyFileActivity extends BaseActivity implements View.OnClickListener{
	private ActionBar bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_file);
		initView();
	}
	
	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle("我的文件");
		findViewById(R.id.llayout_cloud).setOnClickListener(this);
		findViewById(R.id.llayout_native).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(R.id.llayout_cloud == id){
			Intent it = new Intent(ct,MyFileListActivity.class);
			// The receiving list screen reads "type" to tell the two sources apart.
			it.putExtra("type", 0);
			startActivity(it);
		}else if(R.id.llayout_native == id){
			Intent it = new Intent(ct, MyFileListActivity.class);
			it.putExtra("type", 1);
			startActivity(it);
		}
		
	}

}
