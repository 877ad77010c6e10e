/*
 * Runs an in-app camera screen that captures one photo, lets the user retake or accept it, and
 * saves it as a PNG to the "path" extra of the launching intent. The CameraNative singleton drives
 * the preview: it is bound to the container view on every resume, and it is paused, resumed and
 * destroyed along with the activity. A taken picture is decoded and rotated into the bmp field,
 * which the cancel, OK and destroy paths all check and then recycle or write out. Saving runs on a
 * worker thread, and the result goes back to the AccessInstance callback on the main thread before
 * the screen closes.
 */
package com.selvono.access.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.access.camera.CamContainerView;
import com.selvono.access.camera.CameraNative;
import com.selvono.access.util.BitmapUtil;
import com.selvono.activity.BaseActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccessCustomPictureActivity extends BaseActivity implements
		View.OnClickListener {

	private Context mContext;

	private CamContainerView camContainerView;

	private ImageView cancelButton, shutterButton, okButton;

	private CameraNative cameraNative;

	/**
	 * Holds the rotated capture. Null means no picture is waiting, which decides whether cancel
	 * closes the screen or returns to the preview.
	 */
	private Bitmap bmp = null;
	private String imagePath;

	/**
	 * Created on the main thread by the field initializer, so runnables posted from the save
	 * thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		imagePath = getIntent().getStringExtra("path");
		setContentView(R.layout.activity_custom_camera);
		initView();
		cameraNative = CameraNative.getInst();
	}

	private void initView() {
		camContainerView = (CamContainerView) findViewById(R.id.camera_preview);

		cancelButton = (ImageView) findViewById(R.id.camera_cancel_bt);
		cancelButton.setOnClickListener(this);

		shutterButton = (ImageView) findViewById(R.id.camera_bt);
		shutterButton.setOnClickListener(this);

		okButton = (ImageView) findViewById(R.id.camera_ok_bt);
		okButton.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel has two roles: with no capture it closes the screen; with one it frees the
		// bitmap, swaps the buttons back and restarts the preview for a retake.
		case R.id.camera_cancel_bt:
			if (bmp == null) {
				finish();
			} else {
				bmp.recycle();
				bmp = null;
				okButton.setVisibility(View.GONE);
				shutterButton.setVisibility(View.VISIBLE);
				cameraNative.startPreview();
			}
			break;
		case R.id.camera_bt:
			cameraNative.doTakePic(new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					data2Bitmap(data);
				}
			});
			// The buttons swap right away, before the picture callback fills bmp, so an OK tap
			// that comes before the callback finds bmp null and returnResult does nothing.
			okButton.setVisibility(View.VISIBLE);
			shutterButton.setVisibility(View.GONE);
			break;
		case R.id.camera_ok_bt:
			returnResult();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding on each resume attaches the shared CameraNative instance to this screen's
		// container before it is resumed.
		CameraNative.bindContainer(this, camContainerView);
		CameraNative.getInst().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CameraNative.getInst().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("taotao", "onD=" + bmp);
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		CameraNative.getInst().onDestroy();
	}

	private void data2Bitmap(byte[] data) {
		Bitmap bm0 = BitmapFactory.decodeByteArray(data, 0, data.length);
		Matrix m = new Matrix();
		// Rotates about the centre. createBitmap shifts the result to fit its new bounds, so a
		// 1920x1080 capture becomes 1080x1920.
		m.setRotate(90, (float) bm0.getWidth() / 2, (float) bm0.getHeight() / 2);
		this.bmp = Bitmap.createBitmap(bm0, 0, 0, bm0.getWidth(),
				bm0.getHeight(), m, true);
	}

	private void returnResult() {
		if (bmp != null) {
			// 保存拍照图片
			final ProgressDialog progressDialog = ProgressDialog.show(mContext, null,
					"正在保存...");
			progressDialog.show();

			// Hiding all buttons keeps the user from retaking or saving again while the write is
			// in progress.
			cancelButton.setVisibility(View.GONE);
			shutterButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					// Stays false if the file cannot be opened or the compression fails, so the
					// callback receives error instead of success.
					boolean saved = false;
					try {
						FileOutputStream fos = new FileOutputStream(imagePath);
						saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						saved = false;
						e.printStackTrace();
					}
					final boolean ok = saved;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
							AccessInstance.AccessCallBack callBack = AccessInstance
									.getInstance(mContext).getAccessCallBack();
							BitmapUtil
									.saveMobileMatrixImage(AccessCustomPictureActivity.this.imagePath);
							if (callBack != null && ok) {
								callBack.success(imagePath);
							} else if (callBack != null) {
								callBack.error(""); // 保存失败，页面不应拿到不存在的图片
							}
							finish();
						}
					});
				}
			}.start();
		}
	}

}
