/*
 * Lists the exception-feedback contacts returned by a server request and dials a contact's phone
 * when its row is tapped. Each entry of the response's list array updates the local user store
 * with that user's name and avatar address, and it also adds a row to the datas list behind the
 * adapter. That list is then sorted and redrawn.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.adapter.FeedbackAdapter;
import com.selvono.adapter.FeedbackAdapter.FeebackItem;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.manager.RequestTask.RequestListener;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private ActionBar bar;
	private FeedbackAdapter adapter;
	private ListView lv;
	private List<FeebackItem> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_list);
		initView();
		loadData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle("异常反馈");
		lv = (ListView) findViewById(R.id.lv);
		datas = new ArrayList<FeebackItem>();
		adapter = new FeedbackAdapter(ct, datas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FeebackItem item = datas.get(position);
				// Dials the cusPhone value stored for the tapped row.
				Util.goCallPhone(ct, item.phone);
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		RequestConfig.GetJmCusSerList req = new RequestConfig.GetJmCusSerList();
		RequestTask task = new RequestTask(ct, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				// A missing list array leaves datas empty, and null entries inside the array are
				// skipped.
				JSONArray arr = jsonObject.optJSONArray("list");
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject json = arr.optJSONObject(i);
					if (json != null) {
						String userId = json.optString("userId");
						String userName = json.optString("userName");
						String imageAddress = json.optString("imageAddress");
						// The stored user for userId gets the new name and image address and is
						// saved back to the user store.
						User user = UserManager.getInstance(ct).getUserById(userId);
						user.setName(userName);
						user.imgUrl = imageAddress;
						UserManager.getInstance(ct).saveUser(user);

						String imageUrl = json.optString("imageUrl");
						String cusName = json.optString("cusName");
						String cusPhone = json.optString("cusPhone");
						int orderAsc = json.optInt("orderAsc");
						datas.add(new FeebackItem(userId, imageUrl, cusName, cusPhone, orderAsc));
					}
				}
				// Items are sorted by FeebackItem's natural ordering once all are added, so the
				// display order does not follow the server's order.
				Collections.sort(datas);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void responseException(String errorMessage) {
				// On failure only the error text is shown, and the list stays as it was.
				ToastUtil.showToast(ct, errorMessage);
			}
		}, true, null, null);
		task.execute(req);
	}
}
