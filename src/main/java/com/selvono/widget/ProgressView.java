/*
 * An inline loading view built from the same layout as the progress dialog. show makes it visible
 * and spins its image; hide sets it to GONE, so it takes no space.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import cn.jomoo.imobile.R;

public class ProgressView extends RelativeLayout {

	private LayoutInflater mInflater;
	private ViewGroup mainView;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainView = (ViewGroup) mInflater.inflate(R.layout.kim_dlg_progress, null);
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Each call builds and starts a new rotation on the image: 10000 degrees over 20000 ms,
	 * repeated without end. It replaces any rotation already running.
	 */
	public void show() {
		this.setVisibility(View.VISIBLE);

		LinearInterpolator lin = new LinearInterpolator();
		Animation am = new RotateAnimation(0, 10000f, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
		am.setDuration(20000);
		am.setRepeatCount(-1);
		am.setInterpolator(lin);
		mainView.findViewById(R.id.loadingImageView).startAnimation(am);
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}
}
