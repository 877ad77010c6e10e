/*
 * Shows the members already picked for a new discussion group as a strip of avatar-and-name cells,
 * one per user in the list. The owner swaps in a new list through refreshList, and getView fills
 * each cell from the user at that position. Avatars go through ImageUtil, which loads them off the
 * main thread and shows the default head image until the picture arrives.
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

/**
 * 创建讨论组时已选成员的头像条
 */
public class AddMemberGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private List<User> mUsers;

	public AddMemberGalleryAdapter(Context context, List<User> users) {
		this.mContext = context;
		this.mUsers = users;
	}

	/**
	 * Keeps the list reference it is given instead of copying it, then asks the attached view to
	 * redraw; a null list shows an empty strip, because getCount returns 0.
	 */
	public void refreshList(List<User> users) {
		this.mUsers = users;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	public User getItem(int position) {
		return mUsers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the recycled row and its cached holder when one exists, so findViewById runs only
	 * once per inflated row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_create_discussion_group_gallery, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.add_member_iv);
			holder.name = (TextView) convertView.findViewById(R.id.add_member_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		holder.name.setText(user.getName());
		// The avatar address is the app host with the user's image path appended. The ME_HEAD type
		// decodes small and caches by that address, and ic_emp stays visible if loading fails.
		ImageUtil.setImage(holder.icon, AppContext.getInstance().getAppHost() + user.imgUrl,
				R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
