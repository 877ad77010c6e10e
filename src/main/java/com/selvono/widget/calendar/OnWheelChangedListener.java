/*
 * WheelView calls this with item indexes, not values, after currentItem has been updated.
 */
package com.selvono.widget.calendar;

/**
 * 滚轮当前项改变的回调
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
