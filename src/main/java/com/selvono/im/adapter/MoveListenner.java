/*
 * Callbacks for toggling a delete view, deleting a Notice and clicking one.
 */
package com.selvono.im.adapter;

import com.selvono.im.entity.Notice;

public interface MoveListenner {
	/**
	 *@param show 是否显示删除
	 */
		void showDeleteView(boolean show);
		void deleteItem(Notice n);
		void onclickItem(Notice n);
}
