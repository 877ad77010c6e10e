/*
 * Shows a list of FileItem rows, each with a type icon, name, formatted time and formatted size,
 * and in select mode a check icon that follows the item's isCheck flag. Rows are reused through a
 * ViewHolder kept in the view tag. For items whose icon resolves to R.drawable.fdd, the icon is
 * replaced by an image loaded either from a local path or from the item's thumbnail.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.utils.FilePathUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private Context ct;
	/**
	 * The initial empty list is replaced by the constructor argument, which may be null; getCount
	 * and getItem then report nothing.
	 */
	private List<FileItem> datas = new ArrayList<FileItem>();
	/**
	 * Public and read on each getView, so a change shows only once the rows are redrawn.
	 */
	public boolean selectMode = false;

	public FileListAdapter(Context ct, List<FileItem> datas) {
		this.ct = ct;
		this.datas = datas;
	}

	public static class FileItem {
		public String id;
		public String name, path, thumbnail;
		public long time, size;
		/**
		 * Not set by the constructor, so new items start unchecked.
		 */
		public boolean isCheck;

		public FileItem(String id, String name, String path, String thumbnail, long time, long size) {
			this.id = id;
			this.name = name;
			this.path = path;
			this.thumbnail = thumbnail;
			this.time = time;
			this.size = size;
		}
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
			convertView = View.inflate(ct, R.layout.item_list_file, null);
			holder.ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileItem item = datas.get(position);
		if (selectMode) {
			holder.ivCheck.setVisibility(View.VISIBLE);
			if (item.isCheck) {
				holder.ivCheck.setImageResource(R.drawable.ic_list_checked);
			} else {
				holder.ivCheck.setImageResource(R.drawable.ic_list_unchecked);
			}
		} else {
			// GONE rather than INVISIBLE, so the check icon takes no room outside select mode.
			holder.ivCheck.setVisibility(View.GONE);
		}

		int iconId = FilePathUtils.getFileIcon(item.name);
		// The type icon is set first so a row shows it while an image loads or when no image is
		// loaded.
		holder.iv.setImageResource(iconId);
		if (R.drawable.fdd == iconId) {
			// A path starting with "/" is loaded as a local file; otherwise the thumbnail is used,
			// except when it equals the bare app host string.
			if (item.path.startsWith("/")) {
				ImageUtil.setImage(holder.iv, item.path, iconId, ImageUtil.IMAGE_TYPE.CHAT_IMG);
			} else if (!AppContext.getInstance().getAppHost().equals(item.thumbnail)) {
				ImageUtil.setImage(holder.iv, item.thumbnail, iconId, ImageUtil.IMAGE_TYPE.CHAT_IMG);
			}
		}

		holder.tvName.setText(item.name);
		// time is taken as milliseconds since the epoch, as Date(long) expects.
		holder.tvTime.setText(DatePatternUtils.getFormatTime(new Date(item.time)));
		holder.tvSize.setText(Util.formatFileLen(item.size));
		return convertView;
	}

	class ViewHolder {
		ImageView ivCheck;
		ImageView iv;
		TextView tvName;
		TextView tvTime;
		TextView tvSize;
	}
}
