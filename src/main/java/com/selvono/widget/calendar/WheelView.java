/*
 * Draws a vertical number wheel fed by a NumericWheelAdapter. onDraw paints the current item in
 * black at the centre and grey neighbours above and below, all shifted by the drag offset.
 * onTouchEvent turns vertical drags into setCurrentItem calls, which notify the changing
 * listeners. The offset stays within half a row while dragging and drops to zero on release, so
 * the wheel snaps back with no animation. Scroll listeners are told when each drag starts and
 * ends.
 */
package com.selvono.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.jomoo.imobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字滚轮：上下拖动切换当前项（cyclic 时首尾相连），当前项显示在中间并带单位 label
 */
public class WheelView extends View {

	/** 文字大小（px） */
	public int TEXT_SIZE = 24;

	/**
	 * Five rows set the measured height; onDraw draws one extra row on each side so rows sliding
	 * in during a drag are visible.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private NumericWheelAdapter adapter;
	/**
	 * This is an adapter index, not the displayed value.
	 */
	private int currentItem;
	private boolean cyclic;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable bgDrawable;
	private final Drawable centerDrawable;
	private float lastY;
	/** 拖动中的偏移（px），松手后归零 */
	private float offset;
	private boolean scrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bgDrawable = getResources().getDrawable(R.drawable.wheel_bg);
		centerDrawable = getResources().getDrawable(R.drawable.wheel_val);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// Switching to a shorter adapter pulls the current item to its last entry, for example
		// index 30 becomes 27 with 28 items, and no listener is told.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = adapter.getItemsCount() - 1;
		}
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * 超出范围时：cyclic 则首尾相连，否则忽略
	 */
	public void setCurrentItem(int index, boolean animated) {
		// Without an adapter, or with an empty one, the call is ignored.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// The wrap works for any sign. With count 12, index -1 becomes (-1 + 12) % 12 = 11 and
			// index 13 becomes 1.
			index = (index % count + count) % count;
		}
		// Listeners fire only on a real change and after currentItem is set, so getCurrentItem()
		// inside a callback already returns the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Rows are twice the text size: 24 px text gives 48 px rows and a default height of 240 px.
	 */
	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(TEXT_SIZE);
		String text = adapter == null ? "" : adapter.getItem(adapter.getItemsCount() - 1);
		// The width is the last item's text plus the label, with one TEXT_SIZE of margin on each
		// side.
		int width = (int) paint.measureText(text + (label == null ? "" : label)) + TEXT_SIZE * 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		// The background and the centre band are drawn even when there are no items.
		bgDrawable.setBounds(0, 0, getWidth(), getHeight());
		bgDrawable.draw(canvas);
		centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		centerDrawable.draw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		paint.setTextSize(TEXT_SIZE);
		// half is 3, so rows -3..3 are drawn: seven rows for five visible.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			// Off-range rows are skipped on a plain wheel and wrapped on a cyclic one, the same
			// way as in setCurrentItem.
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = (index % count + count) % count;
			}
			String text = adapter.getItem(index);
			if (i == 0 && label != null) {
				text += label;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Adding a third of the text size moves the baseline so the text sits near the row's
			// centre. With height 240, rows of 48 and no offset, row i = 1 is drawn at 120 + 48 +
			// 8 = 176.
			float y = centerY + i * itemHeight + offset + TEXT_SIZE / 3f;
			canvas.drawText(text, getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// This stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			// Each move adds its vertical distance to offset. Downward drags make it positive.
			offset += event.getY() - lastY;
			lastY = event.getY();
			float half = getItemHeight() / 2f;
			int count = adapter.getItemsCount();
			// 向下拖动显示前一项，向上拖动显示后一项
			while (offset > half && (cyclic || currentItem > 0)) {
				// Every half row passed steps one item. With 48 px rows, an offset of 30 exceeds
				// 24, becomes -18, and the wheel moves to the previous item.
				offset -= getItemHeight();
				setCurrentItem(currentItem - 1);
			}
			while (offset < -half && (cyclic || currentItem < count - 1)) {
				offset += getItemHeight();
				setCurrentItem(currentItem + 1);
			}
			// At the ends of a plain wheel the loops stop, and the clamp holds the offset at half
			// a row.
			offset = Math.max(-half, Math.min(half, offset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release or cancel the offset snaps to zero, with no fling or settling animation.
			offset = 0;
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(this);
				}
			}
			invalidate();
			break;
		}
		// While enabled with items, every event is consumed, including ones outside the cases
		// above.
		return true;
	}
}
