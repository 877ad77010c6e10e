/*
 * A two-state switch built from an inflated layout that holds an on image and an off image,
 * showing one and hiding the other according to the state. A click anywhere on the layout flips
 * the state when enabled and reports the new state to the registered listener. setChecked sets the
 * state and the images from code without notifying the listener.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jomoo.imobile.R;

/**
 * 自定义开关按钮
 */
public class SwitchButton extends RelativeLayout{

	private ImageView mImageOn;
	private ImageView mImageOff;
	/**
	 * Gates only clicks; setChecked still changes the state while this is false.
	 */
	private boolean enanled = true;

	private boolean isChecked = false;

	public SwitchButton(Context context) {
		super(context);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context context) {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added as a child of this layout.
		ViewGroup mBarView = (ViewGroup)mInflater.inflate(R.layout.kim_view_switch_btn, null);
		addView(mBarView);

		mImageOff = (ImageView)mBarView.findViewById(R.id.switch_off);
		mImageOn = (ImageView)mBarView.findViewById(R.id.switch_on);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(enanled){
					// The state flips before the images and the listener update, so the listener
					// receives the new value.
					isChecked = !isChecked;
					
					if (isChecked) {
						mImageOn.setVisibility(View.VISIBLE);
						mImageOff.setVisibility(View.GONE);
					} else {
						mImageOn.setVisibility(View.GONE);
						mImageOff.setVisibility(View.VISIBLE);
					}
					
					if (mListenner != null) {
						mListenner.checkedChange(isChecked);
					}
				}
				
			}
		});
	}


	public void setChecked(boolean isChecked){
		this.isChecked = isChecked;

		if (isChecked) {
			mImageOn.setVisibility(View.VISIBLE);
			mImageOff.setVisibility(View.GONE);
		} else {
			mImageOn.setVisibility(View.GONE);
			mImageOff.setVisibility(View.VISIBLE);
		}


	}
	
	public void setEnanled(boolean enanled) {
		this.enanled = enanled;
	}
	
	public interface OnCheckedChangeListener {
		public void checkedChange(boolean isChecked);
	}
	
	/**
	 * Optional; while it is null, the click handler skips notification.
	 */
	private OnCheckedChangeListener mListenner;
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChange) {
		mListenner = onCheckedChange;
	}

}
