/*
 * Lists picture folders, each row showing the folder name, how many pictures it holds and a
 * preview of its first picture. Each entry in the list is a folder path. getView scans that folder
 * on every call, so the counts reflect the disk at draw time rather than a stored value.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.im.util.ImageUtil;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.util.List;

/**
 * 相册(图片文件夹)列表: 第一张图片、文件夹名、图片数
 */
public class ImageChooserAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mFolders;

	/**
	 * The ListView argument is accepted but not stored.
	 */
	public ImageChooserAdapter(Context context, List<String> folders, ListView listView) {
		this.mContext = context;
		this.mFolders = folders;
	}

	public int getCount() {
		return mFolders != null ? mFolders.size() : 0;
	}

	public String getItem(int position) {
		return mFolders.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_image_chooser, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rescans the folder every time the row is drawn. For example, a folder holding a.jpg,
		// notes.txt and b.png shows "(2)" with a.jpg as the preview, if FilePathUtils accepts both
		// images.
		File folder = new File(getItem(position));
		String first = null;
		int count = 0;
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a readable directory, and the null check
		// makes that count as zero pictures instead of throwing.
		for (int i = 0; files != null && i < files.length; i++) {
			if (FilePathUtils.isPicture(files[i])) {
				if (first == null) {
					first = files[i].getAbsolutePath();
				}
				count++;
			}
		}
		holder.name.setText(folder.getName());
		holder.count.setText("(" + count + ")");
		// When no picture was found, first stays null and ImageUtil clears the preview, because no
		// placeholder resource is passed.
		ImageUtil.setImage(holder.image, first, null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name, count;
	}
}
