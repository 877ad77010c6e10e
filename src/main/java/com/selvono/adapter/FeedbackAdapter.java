/*
 * Adapter for a list of support contacts. Each row shows a head image loaded from the app host
 * plus the item's imageUrl, a name and a phone number, and its chat button opens ChatActivity with
 * the item's userId and type 0. Rows are recycled through a Holder stored in the view tag.
 * FeebackItem compares by orderAsc, so a sorted list shows lower values first.
 */
package com.selvono.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.util.ImageUtil;

import java.util.List;

/**
 * 客服列表: 头像、名称、电话, 右侧按钮与该客服聊天
 */
public class FeedbackAdapter extends BaseAdapter {
	private Context mContext;
	private List<FeebackItem> mDatas;

	public FeedbackAdapter(Context context, List<FeebackItem> datas) {
		mContext = context;
		mDatas = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return mDatas != null ? mDatas.size() : 0;
	}

	@Override
	public FeebackItem getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// New rows inflate the layout once and cache their child views in a Holder. Recycled rows
		// reuse it, so every field is reset for the current item below.
		if (view == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.item_list_feedback, null);
			holder.head = (ImageView) view.findViewById(R.id.iv_head);
			holder.name = (TextView) view.findViewById(R.id.tv_name);
			holder.phone = (TextView) view.findViewById(R.id.tv_phone);
			holder.chat = view.findViewById(R.id.iv_chat);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		final FeebackItem item = getItem(position);
		holder.name.setText(item.name);
		holder.phone.setText(item.phone);
		ImageUtil.setImage(holder.head, AppContext.getInstance().getAppHost() + item.imageUrl,
				R.drawable.ic_feedback_kefu, ImageUtil.IMAGE_TYPE.ME_HEAD);
		// The listener is replaced on each bind, so a recycled row opens the chat for its current
		// item and not an earlier one.
		holder.chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("id", item.userId);
				intent.putExtra("type", 0);
				mContext.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Holds one row's child views so that getView avoids repeated findViewById lookups.
	 */
	class Holder {
		ImageView head;
		TextView name, phone;
		View chat;
	}

	/**
	 * 客服, 按 orderAsc 升序排列
	 */
	public static class FeebackItem implements Comparable<FeebackItem> {
		public String userId;
		public String imageUrl;
		public String name;
		public String phone;
		public int orderAsc;

		public FeebackItem(String userId, String imageUrl, String name, String phone, int orderAsc) {
			this.userId = userId;
			this.imageUrl = imageUrl;
			this.name = name;
			this.phone = phone;
			this.orderAsc = orderAsc;
		}

		@Override
		public int compareTo(FeebackItem another) {
			// Explicit comparison avoids the int overflow that subtraction could cause for
			// far-apart values. Equal orders return 0, so a stable sort keeps their input order.
			return orderAsc < another.orderAsc ? -1 : (orderAsc == another.orderAsc ? 0 : 1);
		}
	}
}
