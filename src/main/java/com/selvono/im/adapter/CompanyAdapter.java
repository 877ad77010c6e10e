/*
 * Lists company entries, each a User paired with a selection flag, recycling rows through a
 * ViewHolder tag. Users of type 1 get the fixed ic_dept icon and never a check mark. Other users
 * load a remote avatar and, in select mode, show a checked or unchecked mark taken from isCheck.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.util.ImageUtil;

import java.util.List;

public class CompanyAdapter extends BaseAdapter {

	private List<ContactItem> mList;
	private Context mContext;
	private boolean selectModel = false;

	public CompanyAdapter(Context mContext, List<ContactItem> list, boolean selectModel) {
		this.mContext = mContext;
		this.mList = list;
		this.selectModel = selectModel;
	}

	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	public ContactItem getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_company, null);
			viewHolder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.company_item_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.company_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ContactItem item = getItem(position);
		User user = item.user;
		viewHolder.name.setText(user.getName());
		// Type 1 entries use a bundled drawable instead of a remote avatar.
		if (1 == user.type) {
			viewHolder.icon.setImageResource(R.drawable.ic_dept);
		} else {
			// The URL is the app host joined to the user's relative imgUrl, with ic_emp as the
			// placeholder.
			ImageUtil.setImage(viewHolder.icon,
					AppContext.getInstance().getAppHost() + user.imgUrl,
					R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
		}

		// Visibility is set in every branch because a recycled row may come from an entry that
		// showed the check mark.
		if(selectModel && 1 != user.type) {
			viewHolder.ivCheck.setVisibility(View.VISIBLE);
			if(item.isCheck) {
				viewHolder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
			} else {
				viewHolder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
			}
		} else {
			viewHolder.ivCheck.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView ivCheck;
		TextView name;
		ImageView icon;
	}

	/**
	 * This is a separate type from AddressBookAdapter.ContactItem despite the same fields, so a
	 * list built for one adapter cannot be passed to the other.
	 */
	public static class ContactItem {
		public User user;
		public boolean isCheck;

		public ContactItem(User user, boolean isCheck) {
			this.user = user;
			this.isCheck = isCheck;
		}
	}
}
