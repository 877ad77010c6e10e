/*
 * Shows group members, where the entries with ids "add" and "remove" are drawn as action buttons
 * rather than people. Real members show an avatar and, while delete mode is on through
 * showDeleteView, a delete badge, except on the current account's own entry. Tapping a badge
 * reports the row position to the RemoveMemberLisner given at construction, and that listener does
 * the removal.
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
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.im.util.ImageUtil;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.List;

public class GroupInfoMemberAdapter extends BaseAdapter {

	private List<User> mUsers;
	private Context mContext;
	private boolean showDelete = false;
	private String showGanapati_id = "";
	private RemoveMemberLisner mLisner;

	public GroupInfoMemberAdapter(Context mContext, List<User> users,
			RemoveMemberLisner mLisner) {
		this.mContext = mContext;
		this.mUsers = users;
		this.mLisner = mLisner;
	}

	public void showGanapatiView(String show_id) {
		this.showGanapati_id = show_id;
		this.notifyDataSetChanged();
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(mContext,
					R.layout.kim_item_group_info_member, null);
			viewHoler.icon = (ImageView) convertView
					.findViewById(R.id.group_chat_item_icon);
			viewHoler.delete = (ImageView) convertView
					.findViewById(R.id.group_chat_item_delete);
			viewHoler.name = (TextView) convertView
					.findViewById(R.id.group_chat_item_name);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}

		User user = getItem(position);
		// The "add" and "remove" entries never show a delete badge; their label still comes from
		// getName below.
		if ("add".equals(user.id)) {
			viewHoler.icon.setImageResource(R.drawable.btn_group_add);
			viewHoler.delete.setVisibility(View.GONE);
		} else if ("remove".equals(user.id)) {
			viewHoler.icon.setImageResource(R.drawable.btn_group_delete);
			viewHoler.delete.setVisibility(View.GONE);
		} else {
			// The current account, as reported by MsgSyncCenter.getHttpUser, is never offered for
			// removal; everyone else follows showDelete.
			if (user.id.equals(MsgSyncCenter.getInstance(mContext).getHttpUser())
					|| !showDelete)
				viewHoler.delete.setVisibility(View.GONE);
			else
				viewHoler.delete.setVisibility(View.VISIBLE);
			ImageUtil.setImage(viewHoler.icon,
					AppContext.getInstance().getAppHost() + user.imgUrl,
					R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
		}
		// Rebound on every bind so a recycled view reports the position it now shows; the position
		// counts the add and remove entries too, so the listener must index the same list.
		viewHoler.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLisner.removeId(position);
			}
		});
		viewHoler.name.setText(user.getName());
		return convertView;
	}

	/**
	 * Turns the badges on or off for all members at once by redrawing the whole list.
	 */
	public void showDeleteView(boolean isShow) {
		this.showDelete = isShow;
		this.notifyDataSetChanged();
	}

	static class ViewHoler {
		ImageView icon;
		ImageView delete;
		TextView name;
	}

}
