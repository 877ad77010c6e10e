/*
 * Lists chat-history search hits, one row per conversation. Each JSONObject carries id, name, type
 * and count. Types 1 and 2 are groups, drawn with a fixed group or discussion icon and, when
 * GroupManager knows the id, its current name. Any other type is a one-to-one chat, whose avatar
 * comes from UserManager through ImageUtil. Missing JSON fields fall back to "" or 0 through the
 * opt getters.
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
import com.selvono.im.entity.Group;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.ImageUtil;

import org.json.JSONObject;

import java.util.List;

/**
 * 聊天记录搜索结果: 每个会话一行 {"id","name","type","count"}, 显示会话名和匹配条数
 */
public class SearchResultAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> mList;

	public SearchResultAdapter(Context context, List<JSONObject> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	public JSONObject getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_search_result, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = getItem(position);
		String id = item.optString("id", "");
		int type = item.optInt("type", 0);
		String name = item.optString("name", "");
		// Type 1 shows ic_group and type 2 shows ic_discussion. An unknown type such as 0 falls to
		// the user branch below.
		if (1 == type || 2 == type) {
			Group g = GroupManager.getInstance(mContext).getGroup(id);
			if (g != null) {
				// Prefers the locally stored group name over the one in the result, so a renamed
				// group shows its new name.
				name = g.name;
			}
			// Replacing the tag means a pending ImageUtil load for the person who previously used
			// this recycled row no longer matches, so it cannot overwrite the group icon when it
			// finishes.
			holder.icon.setTag("");
			holder.icon.setImageResource(1 == type ? R.drawable.ic_group : R.drawable.ic_discussion);
		} else {
			// getUserById returns a placeholder user with an empty image path for unknown ids, so
			// this line does not get a null user from it. The icon then falls back to ic_emp.
			ImageUtil.setImage(holder.icon, AppContext.getInstance().getAppHost()
					+ UserManager.getInstance(mContext).getUserById(id).imgUrl, R.drawable.ic_emp,
					ImageUtil.IMAGE_TYPE.ME_HEAD);
		}
		holder.name.setText(name);
		// Shows the match count followed by a fixed Chinese phrase; for example count 3 gives
		// "3条相关的聊天记录".
		holder.count.setText(item.optInt("count", 0) + "条相关的聊天记录");
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name, count;
	}
}
