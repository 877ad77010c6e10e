/*
 * WheelView calls onScrollingStarted on the first move of a drag and onScrollingFinished on
 * release or cancel.
 */
package com.selvono.widget.calendar;

/**
 * 滚轮开始、结束滚动的回调
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
