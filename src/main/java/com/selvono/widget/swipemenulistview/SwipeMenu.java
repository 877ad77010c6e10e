/*
 * Holds one row's menu items in order; SwipeMenuListView.Row reads them through getMenuItems when
 * it builds the buttons.
 */
package com.selvono.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，按添加顺序从左到右显示
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
