/*
 * A layout that detects the soft keyboard from its own measured height and tells a
 * KeyboardListener about it. It keeps the tallest recent height spec. When a new spec falls more
 * than 100 short of it, the shortfall is taken as the keyboard height and saved under
 * KEYBOARD_HEIGHT. Children are still measured at the tall height.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvono.AppContext;
import com.selvono.data.PreferenceUtils;

public class RelativeLayoutEx extends RelativeLayout {
	private KeyboardListener mListener;
	public int mHeightMeasureSpec, mKeyboardHeight, mHeight;
	public boolean isShow = false;

	public RelativeLayoutEx(Context context) {
		super(context);
	}

	public RelativeLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The stored spec is replaced on the first pass, or when the new one is at most 100
		// smaller or is larger. For example, with 1800 stored, 1750 replaces it but 1000 does not,
		// which gives a drop of 800.
		boolean init = mHeightMeasureSpec == 0;
		if (mHeightMeasureSpec == 0 || (mHeightMeasureSpec - heightMeasureSpec) < 100)
			mHeightMeasureSpec = heightMeasureSpec;

		if (AppContext.getInstance() != null) {
			// Loaded only once: the saved height, or half of the current height if none was saved.
			if (mKeyboardHeight == 0) {
				mKeyboardHeight = PreferenceUtils.getInstance().getInt("KEYBOARD_HEIGHT",
				    View.MeasureSpec.getSize(heightMeasureSpec) / 2);
			}
		}
		// a height drop of more than 100 against the largest spec means the soft keyboard is shown
		int heightDrop = (mHeightMeasureSpec - heightMeasureSpec);
		boolean isShow = this.isShow;
		boolean change = false;
		if (heightDrop > 100) {
			if (mKeyboardHeight != heightDrop) {
				change = true;
				mKeyboardHeight = heightDrop;
			}

			PreferenceUtils.getInstance().putInt("KEYBOARD_HEIGHT", mKeyboardHeight);
			isShow = true;
		} else {
			isShow = false;
		}

		// Fires on the first pass, whenever the shown state flips, when the keyboard height
		// changes, and on every pass while the keyboard is shown.
		if (null != mListener && (init || (isShow != this.isShow) || change || isShow)) {
			this.isShow = isShow;
			mListener.onKeyboardStateChange(this.isShow);
		}

		// Passing the stored tall spec keeps the children at full height while the keyboard is up.
		super.onMeasure(widthMeasureSpec, mHeightMeasureSpec);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Keeps the largest recent bottom edge, using the same 100 threshold.
		if (mHeight == 0 || (mHeight - b) < 100)
			mHeight = b;
	}

	public void setKeyboardListener(KeyboardListener kl) {
		mListener = kl;
	}

	public interface KeyboardListener {
		public void onKeyboardStateChange(boolean isShow);
	}
}
