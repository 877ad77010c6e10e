/*
 * Backs an image-picker grid: each ImageItem holds a file path and a selected flag, and each cell
 * shows the image plus a check mark only when the item is selected. Cells are forced square using
 * the grid's current column width. The caller owns the list and flips isSelected, then the grid is
 * redrawn to reflect it.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.jomoo.imobile.R;

import com.selvono.im.util.ImageUtil;

import java.util.List;

/**
 * 图片网格, 选中的图片显示勾选标记; 每格为正方形, 边长取 GridView 的列宽
 */
public class ImageChooserGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<ImageItem> mList;
	/**
	 * Kept so getView can read the column width at draw time instead of storing a fixed size.
	 */
	private GridView mGridView;

	public ImageChooserGridAdapter(Context context, List<ImageItem> list, GridView gridView) {
		this.mContext = context;
		this.mList = list;
		this.mGridView = gridView;
	}

	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	public ImageItem getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_image_chooser_grid, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.check = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getColumnWidth can be 0 before the grid has been laid out. In that case the inflated
		// layout params are kept rather than giving the cell a zero size.
		int size = mGridView.getColumnWidth();
		if (size > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		}
		ImageItem item = getItem(position);
		ImageUtil.setImage(holder.image, item.imagePath, null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
		// GONE rather than INVISIBLE, so an unselected cell's check mark takes no space at all.
		holder.check.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView image, check;
	}

	/**
	 * Mutable holder shared with the caller: the picker toggles isSelected on the same objects
	 * this adapter reads.
	 */
	public static class ImageItem {
		public String imagePath;
		public boolean isSelected;
	}
}
