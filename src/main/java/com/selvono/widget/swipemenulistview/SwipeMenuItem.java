/*
 * Stores one menu button's look and its width, which SwipeMenuListView.Row reads to build one
 * TextView per item.
 */
package com.selvono.widget.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单中的一个按钮
 */
public class SwipeMenuItem {

	private Drawable background;
	private String title;
	/**
	 * The defaults are 14 sp white text.
	 */
	private int titleSize = 14;
	private int titleColor = Color.WHITE;
	/**
	 * An item left without setWidth has width 0 and adds nothing to the row's menuWidth. A menu
	 * made only of such items can't be swiped or long-pressed open.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** 文字大小（sp） */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	/** 宽度（px） */
	public void setWidth(int width) {
		this.width = width;
	}

	Drawable getBackground() {
		return background;
	}

	String getTitle() {
		return title;
	}

	int getTitleSize() {
		return titleSize;
	}

	int getTitleColor() {
		return titleColor;
	}

	int getWidth() {
		return width;
	}
}
