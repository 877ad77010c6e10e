/*
 * A GridView that measures to the full height of all its rows, so inside a ScrollView it shows
 * every item.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 显示全部行、自身不滚动的 GridView，用于 ScrollView 内
 */
public class MGirdView extends GridView {

	public MGirdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size makes GridView size itself to its content; shifting by 2 keeps
		// the size within a MeasureSpec's size bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
