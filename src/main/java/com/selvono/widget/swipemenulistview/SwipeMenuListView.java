/*
 * Wraps the caller's adapter so each row becomes a Row frame holding the content view and a
 * right-hand menu built by the SwipeMenuCreator. track() runs on both intercepted and delivered
 * touches. A horizontal drag past the touch slop cancels the list's own handling and moves the
 * touched row, and release snaps it open or shut at half the menu width. The open row is kept in
 * openRow. Touching another row, a long press or recycling the open row's view closes or forgets
 * it.
 */
package com.selvono.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 侧滑菜单列表：向左滑动或长按一行，在右侧显示该行的菜单按钮，点击按钮回调 OnMenuItemClickListener
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	/**
	 * A move must exceed this many pixels before it can start a swipe.
	 */
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * This is the touched row's offset at ACTION_DOWN, so dragging an open row continues from
	 * -menuWidth.
	 */
	private float startOffset;
	private boolean swiping;
	private Row touchRow;
	private Row openRow;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A long press opens the menu and returns true to consume it. Rows without a menu return
		// false. A caller's own long-click listener would replace this one.
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!(view instanceof Row) || ((Row) view).menuWidth == 0) {
					return false;
				}
				closeOpenRow();
				openRow = (Row) view;
				openRow.setOffset(-openRow.menuWidth);
				return true;
			}
		});
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// ListView keeps the wrapper, so getAdapter() returns the MenuAdapter rather than the
		// caller's adapter.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	private void closeOpenRow() {
		if (openRow != null) {
			openRow.setOffset(0);
			openRow = null;
		}
	}

	/**
	 * 处理横向滑动，滑动中返回 true
	 */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// When the touch is off any row, pointToPosition returns -1 and getChildAt returns
			// null, so touchRow is null; header and footer views are not Rows either.
			View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchRow = v instanceof Row ? (Row) v : null;
			// Touching the open row leaves it open so it can be dragged shut or its buttons
			// tapped.
			if (openRow != touchRow) {
				closeOpenRow();
			}
			startOffset = touchRow == null ? 0 : touchRow.getOffset();
			// The list still receives the down event, so clicks and vertical scrolls start
			// normally.
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// The drag must be mostly horizontal. With a slop of 8, dx -20 and dy 5 starts a
			// swipe, while dx -20 and dy 25 stays a scroll.
			if (!swiping && touchRow != null && touchRow.menuWidth > 0 && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				// 取消列表自身的按下、滚动状态
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				// The offset is clamped between -menuWidth and 0. With menuWidth 180, dx -250
				// gives -180 and dx +40 gives 0.
				touchRow.setOffset(Math.max(-touchRow.menuWidth, Math.min(0, startOffset + dx)));
			}
			// Returning true lets onInterceptTouchEvent take the gesture from child views, and
			// onTouchEvent skips ListView's handling.
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (swiping) {
				swiping = false;
				// 滑过菜单宽度一半则打开，否则收回
				boolean open = touchRow.getOffset() < -touchRow.menuWidth / 2f;
				touchRow.setOffset(open ? -touchRow.menuWidth : 0);
				openRow = open ? touchRow : null;
				return true;
			}
			return false;
		}
		return swiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// track() runs first, so a swipe wins over child clicks and list scrolling.
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	/**
	 * 一行：内容视图在上，菜单在右侧，内容左移时露出菜单
	 */
	private class Row extends FrameLayout {
		private View content;
		private final LinearLayout menuView;
		private final SwipeMenu menu = new SwipeMenu();
		private int menuWidth;
		private int position;

		Row(View contentView) {
			super(SwipeMenuListView.this.getContext());
			// The menu is filled once per Row, before its buttons are built.
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setText(item.getTitle());
				tv.setTextSize(item.getTitleSize());
				tv.setTextColor(item.getTitleColor());
				tv.setBackgroundDrawable(item.getBackground());
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeOpenRow();
						setOffset(0);
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				// Each button is the item's width in pixels and the row's full height.
				menuView.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
			// The menu sits at the right edge and is sized to the sum of its buttons' widths.
			addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			setContent(contentView);
		}

		void setContent(View contentView) {
			if (content != null) {
				removeView(content);
			}
			content = contentView;
			// Index 0 puts the content under menuView in drawing order; translation keeps the menu
			// off it until the row opens.
			addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOffset(0);
		}

		float getOffset() {
			return content.getTranslationX();
		}

		void setOffset(float x) {
			content.setTranslationX(x);
			// The menu moves with the content. At offset 0 it sits menuWidth past the right edge,
			// and at -menuWidth it fills the space the content left.
			menuView.setTranslationX(menuWidth + x);
		}
	}

	/**
	 * 把原 Adapter 的每一行包进 Row
	 */
	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// Data changes in the caller's adapter are forwarded so the list refreshes.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			// Passing the view types through means ListView recycles a Row only for a position of
			// the same content type.
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : null;
			// The recycled row's content is handed to the caller's adapter as its convertView so
			// it can be reused.
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				row = new Row(content);
			} else {
				// A recycled open row now shows another position, so it is forgotten and shut.
				if (row == openRow) {
					openRow = null;
				}
				// The content is swapped only when the adapter returned a different view.
				if (row.content != content) {
					row.setContent(content);
				}
				row.setOffset(0);
			}
			// Updating the position on every bind makes menu clicks report the row's current
			// position.
			row.position = position;
			return row;
		}
	}
}
