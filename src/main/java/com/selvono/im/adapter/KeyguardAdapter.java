/*
 * Binds JSON messages to rows that show a title, a formatted time and the message text. Upgrade
 * messages get their title and text from resources. Chat messages that contain emoji codes are
 * drawn as images through ExpressionUtil. Rows are recycled through a Holder kept in the view tag.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.utils.Util;
import com.selvono.utils.LogUtil;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class KeyguardAdapter extends BaseAdapter {
	private Context ct;
	private LayoutInflater inflater;
	private List<JSONObject> msgs;
	
	public KeyguardAdapter(Context c, List<JSONObject> msgs) {
		this.ct = c;
		this.inflater = LayoutInflater.from(c);
		this.msgs = msgs;
	}

	public int getCount() {
		return msgs == null ? 0 : msgs.size();
	}

	public Object getItem(int position) {
		return msgs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row reports type 0, so all recycled rows share the one keyguard layout.
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject msg = (JSONObject)getItem(position);
		// A null entry leaves the passed-in view untouched and returns it.
		if (msg != null) {
			Holder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.kim_item_keyguard, null);
				holder = new Holder();
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
				holder.tvMsg = (TextView)convertView.findViewById(R.id.tv_msg);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			
				String title;
				String content;
				String type;
				
				try {
					
					title = msg.optString("title");
					// Missing keys fall back: no msg gives the default prompt text, and no type is
					// treated as chat.
					content = msg.optString("msg", "您收到一条消息");
					type = msg.optString("type", "chat");
						
						// Any type containing upgrade, such as app_upgrade, replaces both the
						// title and the content.
						if(type.contains("upgrade")){
							title = ct.getString(R.string.txt_found_new_version);
							content = ct.getString(R.string.soft_update_prompt);
						}
					
					holder.tvTitle.setText(title);
					holder.tvTime.setText(DatePatternUtils
							.getFormatTime(new Date(msg.optLong("time"))));
					
					holder.tvMsg.setText(content);
					if(type.equals("chat")){
						//检查消息是否为表情
						String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";// 正则表达式， 用来判断消息内是否有表情
						Pattern p = Pattern.compile(zhengze);
						if (p.matcher(content).find()) {
							int px = Util.dip2px(ct, 16);
							SpannableString spannableString = ExpressionUtil.txtToFace(ct, content+" ", zhengze, px, px);
							holder.tvMsg.setText(spannableString);
						}
					}
					
				} catch (Exception e) {
					// Any failure while binding is only logged, and the row keeps whatever was set
					// before the failure.
					LogUtil.exception(e);
				}
				
		}		
		return convertView;
	}
	
	class Holder {
		TextView tvTitle, tvTime, tvMsg;
	}
}
