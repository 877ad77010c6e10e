/*
 * Chat message list with a pull-down header that asks for older messages and a tappable footer
 * that asks for more. It also tracks whether the last row is visible. The header sits inside a
 * wrapper layout whose content height is changed directly: 0 hides it, and it grows with the
 * finger while the list is at the top. Releasing past the header's natural height starts a refresh
 * that lasts until the owner calls stopRefresh. onScroll updates isAtBottom and tells the bottom
 * listener when the user comes back to the end.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import cn.jomoo.imobile.R;

/**
 * 下拉加载更早消息的列表(聊天界面), 并记录是否停在底部
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		/** 顶部下拉松开 */
		void onRefresh();

		/** 点击底部"查看更多" */
		void onLoadMore();
	}

	/**
	 * The header grows by the finger's travel divided by this value; for example, a 90 px drag
	 * grows it by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;

	/** 最后一项可见 */
	public boolean isAtBottom = true;

	private IXListViewListener mListener;
	private Handler.Callback mScrollToBottomListener;

	private View mHeaderContent;
	private View mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Natural height of the header content; pulling beyond it arms the refresh.
	 */
	private int mHeaderHeight;
	private View mFooterContent;

	private boolean mEnablePullRefresh = true;
	private boolean mRefreshing = false;
	/**
	 * -1 means no drag is in progress, so the first move event takes its own position as the
	 * start.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// 外层高度随内容变化, 内容高度为 0 时头部不可见
		LinearLayout header = new LinearLayout(context);
		mHeaderContent = inflater.inflate(R.layout.kim_header_xlistview, header, false);
		mHeaderArrow = mHeaderContent.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContent.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContent.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderContent.findViewById(R.id.xlistview_header_time);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		mHeaderHeight = lp.height;
		// A wrap-content or match-parent height is negative, so the header is measured without
		// limits to find its real height.
		if (mHeaderHeight <= 0) {
			mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeaderContent.getMeasuredHeight();
		}
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = 0;
		header.addView(mHeaderContent, lp);
		// The header is not selectable, so taps on it never reach the item click listener.
		addHeaderView(header, null, false);
		setHeaderState(false);

		View footer = inflater.inflate(R.layout.kim_footer_xlistview, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		((TextView) footer.findViewById(R.id.xlistview_footer_hint_textview)).setText(R.string.xlistview_footer_hint_normal);
		footer.findViewById(R.id.xlistview_footer_progressbar).setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
		});
		// The footer starts hidden; setPullLoadEnable shows it.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);

		// The list registers itself as its own scroll listener so it can track isAtBottom.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** 回到底部时回调(参数无意义) */
	public void setOnScrollToBottomLister(Handler.Callback callback) {
		mScrollToBottomListener = callback;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 加载完成, 收起头部并记下时间 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running, so extra calls are harmless and the timestamp
		// only changes after a real refresh.
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderState(false);
			setHeaderHeight(0);
			mHeaderTime.setText(DateFormat.format("HH:mm:ss", new Date()));
		}
	}

	/** 滚动到最后一条 */
	public void toBottom() {
		// Posted so the jump runs after pending layout, for example right after new messages were
		// added. getCount includes the header and footer, so the last index can be the footer.
		post(new Runnable() {
			@Override
			public void run() {
				setSelection(getCount() - 1);
			}
		});
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights are clamped to 0 so an upward drag cannot shrink the header below
		// hidden.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	/** ready: 松开即可刷新 */
	private void setHeaderState(boolean ready) {
		mHeaderArrow.setVisibility(mRefreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderArrow.setRotation(ready ? 180 : 0);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(mRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Header height before this event is handled. The ready check and the release decision
		// both use this earlier value.
		int visible = mHeaderContent.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header only moves when the first row is showing, and it is either already open
			// or the finger moves down, so a normal upward scroll from the top is left alone.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (visible > 0 || dy > 0)) {
				setHeaderHeight(visible + (int) (dy / PULL_RATIO));
				if (!mRefreshing) {
					setHeaderState(visible > mHeaderHeight);
				}
				// Pins the list to its first row while the header grows, so the drag enlarges the
				// header instead of scrolling the rows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && visible > 0) {
				if (!mRefreshing && mEnablePullRefresh && visible > mHeaderHeight) {
					mRefreshing = true;
					setHeaderState(false);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				// During a refresh the header settles at its natural height; otherwise it
				// collapses.
				setHeaderHeight(mRefreshing ? mHeaderHeight : 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header and footer are counted in totalItemCount, so bottom means the footer row is
		// in view.
		boolean atBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
		// Fires only on the move from not-at-bottom to at-bottom, not on every scroll while
		// already there.
		if (atBottom && !isAtBottom && mScrollToBottomListener != null) {
			mScrollToBottomListener.handleMessage(Message.obtain());
		}
		isAtBottom = atBottom;
	}
}
