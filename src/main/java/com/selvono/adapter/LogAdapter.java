/*
 * Renders stored log entries in a list, one row per LogDao.LogItem showing a one-letter level, the
 * time of day, the tag and the message. Each Android log level from VERBOSE to ERROR maps to its
 * own text color, applied to all four fields of the row, and long messages are cut short before
 * display. Rows are reused through a ViewHolder kept in the view tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.data.db.LogDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter{
	private Context ct;
	private List<LogDao.LogItem> datas = new ArrayList<LogDao.LogItem>();
	
	public LogAdapter(Context ct, List<LogDao.LogItem> datas) {
		this.ct = ct;
		this.datas = datas;
	}
	@Override
	public int getCount() {
		return datas != null ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return datas != null ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(ct, R.layout.item_log, null);
			holder.tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		LogDao.LogItem item = datas.get(position);
		
		// These defaults apply to any level outside the five cases below, so such rows look like
		// VERBOSE.
		int color = Color.parseColor("#000000");
		String levelName = "V";
		switch (item.level) {
		case android.util.Log.VERBOSE:
			color = Color.parseColor("#000000");
			levelName = "V";
			break;
		case android.util.Log.DEBUG:
			color = Color.parseColor("#00007f");
			levelName = "D";
			break;
		case android.util.Log.INFO:
			color = Color.parseColor("#007f00");
			levelName = "I";
			break;
		case android.util.Log.WARN:
			color = Color.parseColor("#ff7f00");
			levelName = "W";
			break;
		case android.util.Log.ERROR:
			color = Color.parseColor("#ff0000");
			levelName = "E";
			break;
		}
		
		// All four fields share the level's color so a whole row reads as one level.
		holder.tvLevel.setTextColor(color);
		holder.tvDate.setTextColor(color);
		holder.tvTag.setTextColor(color);
		holder.tvMsg.setTextColor(color);
		
		holder.tvLevel.setText(levelName);
		// dt is read as milliseconds since the epoch; only hours, minutes and seconds are shown,
		// on a 24-hour clock, with no date.
		holder.tvDate.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(item.dt)));
		holder.tvTag.setText(item.tag);
		String msgStr = item.msg;
		// Only the first 500 characters are shown, so a 620-character message is displayed as its
		// first 500.
		if (msgStr.length() > 500) {
			msgStr = msgStr.substring(0, 500);
		}
		holder.tvMsg.setText(msgStr);
		return convertView;
	}
	
	class ViewHolder {
		TextView tvLevel, tvDate, tvTag, tvMsg;
	}
}
