/*
 * Sizes a ListView to the total height of its rows, for use inside a ScrollView, by delegating to
 * IMPubUtil.
 */
package com.selvono.utils;

import android.widget.ListView;

import com.selvono.im.util.IMPubUtil;

public class UIHelper {

	/**
	 * 按所有行的高度设置 ListView 高度（用于 ScrollView 内）
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		IMPubUtil.setListViewHeightBasedOnChildren(listView);
	}
}
