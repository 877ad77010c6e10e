/*
 * Keeps one shared camera controller that owns an android.hardware.Camera and draws its preview
 * into a bound CamContainerView. Preview starts only when the camera is open (onResume) and the
 * surface exists (surfaceCreated), so whichever of the two comes second triggers startPreview.
 * onPause releases the camera. onDestroy also detaches the surface callback and drops the shared
 * instance, so the next getInst builds a fresh one.
 */
package com.selvono.access.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.selvono.utils.LogUtil;

import java.io.IOException;

/**
 * 自定义拍照用的相机(android.hardware.Camera):界面onResume时打开并预览,onPause时释放
 */
public class CameraNative implements SurfaceHolder.Callback {
	private static CameraNative inst;

	private CamContainerView mContainer;
	private Camera mCamera;
	private boolean hasSurface;

	public static CameraNative getInst() {
		if (inst == null) {
			inst = new CameraNative();
		}
		return inst;
	}

	/**
	 * 绑定预览容器
	 */
	public static void bindContainer(Context context, CamContainerView container) {
		CameraNative cn = getInst();
		// Binding the same container again does nothing. Switching containers unhooks the old
		// holder and resets hasSurface until the new surface reports itself through
		// surfaceCreated.
		if (cn.mContainer != container) {
			if (cn.mContainer != null) {
				cn.mContainer.getHolder().removeCallback(cn);
			}
			cn.mContainer = container;
			cn.hasSurface = false;
			container.getHolder().addCallback(cn);
		}
	}

	public void onResume() {
		if (mCamera == null) {
			mCamera = Camera.open();
			// Rotates the preview display 90 degrees clockwise to suit a portrait layout.
			mCamera.setDisplayOrientation(90);
		}
		startPreview();
	}

	public void onPause() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void onDestroy() {
		onPause();
		if (mContainer != null) {
			mContainer.getHolder().removeCallback(this);
		}
		inst = null;
	}

	public void startPreview() {
		// Both conditions are needed: a missing camera or a missing surface makes this a no-op,
		// and the other lifecycle event calls it again later.
		if (mCamera != null && hasSurface) {
			try {
				mCamera.setPreviewDisplay(mContainer.getHolder());
				mCamera.startPreview();
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		}
	}

	/**
	 * Does nothing when no camera is open. Only the JPEG callback is supplied, so the shutter and
	 * raw stages report nothing.
	 */
	public void doTakePic(Camera.PictureCallback callback) {
		if (mCamera != null) {
			mCamera.takePicture(null, null, callback);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera stays open here; only the preview stops until a new surface is created.
		hasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
