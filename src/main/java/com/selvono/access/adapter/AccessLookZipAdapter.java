/*
 * Fills a list with AFile entries, one inflated row per entry showing an icon, the name and, for
 * directories, an arrow. Rows are recycled: a new row stores a ViewHolder in its tag and a reused
 * row takes it back, so each row looks up its views only once.
 */
package com.selvono.access.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.access.activity.AccessLookZipActivity;

import java.util.ArrayList;
import java.util.List;

public class AccessLookZipAdapter extends BaseAdapter {

	private Context mContext;
	private List<AccessLookZipActivity.AFile> mAFiles = new ArrayList<AccessLookZipActivity.AFile>();

	/**
	 * Keeps the given list reference, replacing the default empty list; a null list yields a count
	 * of zero.
	 */
	public AccessLookZipAdapter(Context context, List<AccessLookZipActivity.AFile> files) {
		mContext = context;
		mAFiles  = files;
	}

	@Override
	public int getCount() {
		return mAFiles != null ? mAFiles.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.as_item_look_zip, null);
			holder.icon   = (ImageView) convertView.findViewById(R.id.access_item_icon);
			holder.name   = (TextView)  convertView.findViewById(R.id.access_item_name);
			holder.toIcon = (ImageView) convertView.findViewById(R.id.access_item_to);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// position is below getCount(), so the list is non-null here.
		AccessLookZipActivity.AFile aFile = mAFiles.get(position);
		
		// Entries where isDirectory() is true get their own icon and a visible forward arrow; other
		// entries hide the arrow. Both branches set it, so recycled rows never keep the previous
		// row's state.
		if (aFile.isDirectory()) {
			holder.icon.setImageResource(R.drawable.as_dty);
			holder.toIcon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setImageResource(R.drawable.as_file);
			holder.toIcon.setVisibility(View.GONE);
		}
		holder.name.setText(aFile.getName());
		return convertView;
	}

	/**
	 * Holds the three row views found when the row was inflated.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView toIcon;
	}
}
