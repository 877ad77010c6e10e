/*
 * A title bar view that inflates its own layout into itself. It offers setters for the title, a
 * left back button and a right button that can show text, an icon or both. Taps on the title lead
 * to logging: when LogUtil.debug is set, one tap opens LogActivity; otherwise a fast series of
 * taps calls LogUtil.startLog(). Inside LogActivity the title ignores taps.
 */
package com.selvono.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.activity.LogActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;

public class ActionBar extends RelativeLayout {

	private LayoutInflater mInflater;
	private ViewGroup mBarView;
	private BackButton mLeftBtn;
	private Button mRightBtn;
	private TextView mTitleTV;
	private long lastTitleClickTime;
	private int clickCount;

	public ActionBar(Context context) {
		super(context);
		init(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors end here. The three ids looked up below must exist in kim_actionbar, or
	 * the setters later fail on a null view.
	 */
	private void init(final Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_actionbar, null);
		addView(mBarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mTitleTV = (TextView) mBarView.findViewById(R.id.actionbar_title);
		mLeftBtn = (BackButton) mBarView.findViewById(R.id.actionbar_btn_back);
		mRightBtn = (Button) mBarView.findViewById(R.id.actionbar_right_btn);
		mTitleTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(context instanceof LogActivity) {
					
				} else {
					if (LogUtil.debug) {
						context.startActivity(new Intent(context, LogActivity.class));
					} else {
						// Each tap less than 500 ms after the previous one adds to the count, and
						// a slower tap resets it to 0. The first tap of a burst leaves the count
						// at 0, so it reaches 5 on the sixth quick tap, e.g. taps at 0, 200, 400,
						// 600, 800 and 1000 ms. Every further quick tap starts logging and shows
						// the toast again.
						long cur = System.currentTimeMillis();
						if(cur - lastTitleClickTime < 500) {
							clickCount++;
							if(clickCount >= 5) {
								LogUtil.startLog();
								ToastUtil.showToast(context, "调试模式启动");
							}
						} else {
							clickCount = 0;
						}
						lastTitleClickTime = cur;
					}
				}
			}
		});
	}

	/**
	 * An Integer is used as a string resource id. Any other type, null included, leaves the title
	 * unchanged.
	 */
	public void setTitle(Object object) {
		if (object instanceof Integer) {
			mTitleTV.setText((Integer) object);
		} else if (object instanceof String) {
			mTitleTV.setText(String.valueOf(object));
		}
	}

	@SuppressLint("NewApi") 
	public void setRightTxt(Object object) {
		mRightBtn.setVisibility(View.VISIBLE);

		if (object instanceof Integer) {
			mRightBtn.setText((int) object);
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}

	@SuppressLint("NewApi") 
	public String getRightTxt() {
		return mRightBtn.getText().toString();
	}

	public void setRightTxtOnly(Object object) {
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setCompoundDrawables(null, null, null, null);
		if (object instanceof Integer) {
			mRightBtn.setText((int) object);
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}
	
	public void hideRightBtn() {
		mRightBtn.setVisibility(View.GONE);
	}

	public void setRightImage(int resid) {
		mRightBtn.setVisibility(View.VISIBLE);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first. The icon goes in the right slot.
		Drawable d = getResources().getDrawable(resid);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		mRightBtn.setCompoundDrawables(null, null, d, null);
	}

	public void setLeftListenner(OnClickListener listenner) {
		mLeftBtn.setOnClickListener(listenner);
	}

	public void setLeftGongOrVisibility(int visibility) {
		mLeftBtn.setVisibility(visibility);
	}

	public void setRightListenner(OnClickListener listenner) {
		mRightBtn.setOnClickListener(listenner);
	}

	public void setRightGongOrVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}
}
