/*
 * Computes wheel items arithmetically instead of storing a list: item i is minValue + i * step,
 * optionally passed through String.format.
 */
package com.selvono.widget.calendar;

/**
 * 数字滚轮的数据：min 到 max，按 step 递增，可按 format 格式化（如 "%02d"）
 */
public class NumericWheelAdapter {

	private int minValue;
	private int maxValue;
	private int step;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this(minValue, maxValue, 1, format);
	}

	public NumericWheelAdapter(int minValue, int maxValue, int step, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		this.format = format;
	}

	public int getItemsCount() {
		// Integer division counts the steps. For 0..59 with step 5 this gives 59 / 5 + 1 = 12
		// items, the last being 55. maxValue itself appears only when the span divides evenly by
		// step.
		return (maxValue - minValue) / step + 1;
	}

	public String getItem(int index) {
		// The index is not range-checked, so any int yields a value.
		int value = minValue + index * step;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
