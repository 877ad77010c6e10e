/*
 * Backs a contact list view from a list of ContactItem pairs, each a User plus a selection flag,
 * and implements SectionIndexer so a letter index can jump to rows. getView recycles rows through
 * a Holder tag and draws the name, a remote avatar and, in select mode, a check mark read from
 * ContactItem.isCheck. Callers change a selection or swap the list, then rely on
 * notifyDataSetChanged to redraw.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.util.List;

public class AddressBookAdapter extends BaseAdapter implements SectionIndexer {

	private List<ContactItem> mUsers;
	private Context mContext;
	private boolean selectModel = false;

	public AddressBookAdapter(Context mContext, List<ContactItem> users,
			boolean selectModel) {
		this.mContext = mContext;
		this.mUsers = users;
		this.selectModel = selectModel;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
	 * that list show up on the next redraw.
	 */
	public void refreshList(List<ContactItem> list) {
		this.mUsers = list;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	public ContactItem getItem(int position) {
		return mUsers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.kim_item_address_book,
					null);
			holder.ivCheck = (ImageView) convertView
					.findViewById(R.id.chat_ischeck_iv);
			holder.icon = (ImageView) convertView.findViewById(R.id.chat_room_iv);
			holder.name = (TextView) convertView.findViewById(R.id.chat_room_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		User user = mUsers.get(position).user;

		// Users of type 1 never show a check mark, even in select mode; visibility is set in both
		// branches because a recycled row may still show one.
		if (selectModel && 1 != user.type) {
			holder.ivCheck.setVisibility(View.VISIBLE);
			if(mUsers.get(position).isCheck) {
				holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
			} else {
				holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
			}
		} else {
			holder.ivCheck.setVisibility(View.GONE);
		}
		
		holder.name.setText(user.getName());
		// The avatar URL is the app host joined to the user's relative imgUrl, with ic_emp as the
		// placeholder.
		ImageUtil.setImage(holder.icon, AppContext.getInstance().getAppHost() + user.imgUrl, 
				R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
		return convertView;
	}

	public Object[] getSections() {
		return null;
	}

	/**
	 * Scans for the first row whose upper-cased catelog starts with the character whose code
	 * equals sectionIndex: for 'B' (66), a row with catelog "bai" matches. Returns that index, -1
	 * when no row matches, and 0 when the list is null.
	 */
	public int getPositionForSection(int sectionIndex) {
		int position = 0;
		if (mUsers != null) {
			for (int index = 0; index < mUsers.size(); index++) {
				try {
					// 取汉字的首字母
					String pinyin = mUsers.get(index).user.catelog;
					char firstChar = pinyin.toUpperCase().charAt(0);
					if (firstChar == sectionIndex) {
						position = index;
						return position;
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			}
			return -1;
		}
		return position;
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	class Holder {
		ImageView ivCheck;
		TextView name;
		ImageView icon;
	}

	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * isCheck is read on every getView, so flipping it and then calling notifyDataSetChanged
	 * updates the check mark.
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
