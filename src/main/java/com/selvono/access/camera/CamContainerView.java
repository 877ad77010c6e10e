/*
 * Inflates a fixed layout into this frame and exposes the holder of its SurfaceView, so camera
 * code can attach preview callbacks. A styled boolean attribute, false when absent, decides
 * whether the top bar is shown or removed from the layout.
 */
package com.selvono.access.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import cn.jomoo.imobile.R;

/**
 * 相机预览容器:easycam_widget_cam_container里的SurfaceView显示预览,easycam_isShowTop控制顶部栏是否显示
 */
public class CamContainerView extends FrameLayout {

	private SurfaceView surfaceView;

	public CamContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.easycam_CamContainerView);
		boolean showTop = a.getBoolean(R.styleable.easycam_CamContainerView_easycam_isShowTop, false);
		// The TypedArray is recycled as soon as the boolean is read, because none of its values
		// are needed later.
		a.recycle();
		LayoutInflater.from(context).inflate(R.layout.easycam_widget_cam_container, this);
		surfaceView = (SurfaceView) findViewById(R.id.widget_cam_container_surface);
		findViewById(R.id.widget_cam_container_topbar).setVisibility(showTop ? VISIBLE : GONE);
	}

	/**
	 * Package-private, so only classes in this package, such as the camera controller, can reach
	 * the surface holder.
	 */
	SurfaceHolder getHolder() {
		return surfaceView.getHolder();
	}
}
