/*
 * Backs a contact-picking list in which each row is a ContactItem pairing a User with a checked
 * flag, drawn as a check icon, the user's name and an avatar loaded from the app host plus the
 * user's imgUrl. getView builds and reuses rows through a Holder kept in the view tag, while
 * getSigleView redraws only the check icon of an already built row. Of the SectionIndexer methods,
 * only getPositionForSection does real work: it scans for the first user whose catelog starts with
 * the section letter. refreshList swaps in a new list and asks the list view to redraw.
 */
package com.selvono.adapter;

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

/**
 * 通讯录
 * 
 */
public class ChooseMembersAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	private List<ContactItem> mUsers;
	private boolean selectModel;//选择模式

	public ChooseMembersAdapter(Context cxt, List<ContactItem> buddys, boolean select) {
		mContext = cxt;
		mUsers = buddys;
		selectModel = select;
	}

	public void refreshList(List<ContactItem> items) {
		// Keeps the caller's list itself, so later changes to that list show up on the next
		// redraw.
		mUsers = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public ContactItem getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getSigleView(final int position, View view, final ViewGroup parent) {
		// Expects a row already built by getView, since it reads the Holder from the view's tag.
		Holder holder = (Holder) view.getTag();
		if (mUsers.get(position).isCheck)
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
		else
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
		return view;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		Holder holder;
		// Rows are inflated once and reused; the Holder keeps the child views so findViewById runs
		// only for new rows.
		if (view == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.kim_item_address_book, null);
			holder.ivCheck = (ImageView) view.findViewById(R.id.chat_ischeck_iv);
			holder.icon = (ImageView) view.findViewById(R.id.chat_room_iv);
			holder.name = (TextView) view.findViewById(R.id.chat_room_name);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		User user = mUsers.get(position).user;

		if (mUsers.get(position).isCheck)
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
		else
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);

		String namestr = user.getName();
		holder.name.setText(namestr);
		final ImageView iv = holder.icon;
		// The host string is joined directly to imgUrl with no separator added.
		final String url = AppContext.getInstance().getAppHost()+ user.imgUrl;
		ImageUtil.setImage(iv, url, R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
		return view;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 when the list is null, the index of the first match, or -1 when no user
		// matches.
		int position = 0;
		if (mUsers != null) {
			for (int i = 0; i < mUsers.size(); i++) {
				String pinyin = null;
				try {
					pinyin = mUsers.get(i).user.catelog;
					// For example, a catelog of "abc" gives 'A', which matches section 65; a null
					// or empty catelog throws, is logged, and that user is skipped.
					char firstChar = pinyin.toUpperCase().charAt(0);
					if (firstChar == section) {
						return i;
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			}
			position = -1;
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	class Holder {
		ImageView ivCheck, icon;
		TextView name;
	}
	
	public static class ContactItem {
		public User user;
		public boolean isCheck;
		
		public ContactItem(User user, boolean isCheck) {
			this.user = user;
			this.isCheck = isCheck;
		}
	}

	/**
	 * Returns false both when the path does not exist and when checking it throws.
	 */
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
}
