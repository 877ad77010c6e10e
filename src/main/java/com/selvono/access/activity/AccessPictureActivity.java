/*
 * Launches a capture screen chosen by the "type" extra and hands the outcome to the AccessInstance
 * callback. Type "1" takes a photo with the system camera into a given path, "2" records video
 * with the system recorder, "3" scans a code through CaptureActivity, and "4" opens
 * CaptureActivity with display values without waiting for a result. For the first three,
 * onActivityResult reports success with a path or the scan text, or error with an empty message on
 * any other result code, and then finishes. For any other type value nothing is launched and the
 * activity stays open.
 */
package com.selvono.access.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selvono.access.AccessInstance;
import com.selvono.access.zxing.activity.CaptureActivity;
import com.selvono.activity.BaseActivity;
import com.selvono.utils.LogUtil;

import java.io.File;

public class AccessPictureActivity extends BaseActivity {

	private Context mContext;

	private SharedPreferences mPreferences;

	/**
	 * Preference key that keeps the photo's target path between launching the camera and reading
	 * its result.
	 */
	private static final String SAVE_IMAGE_PATH = "temp_image";

	private static final int MEDIA_PHOTO_CALLBACK = 1001;
	private static final int REQUEST_CODE_TAKE_VIDEO = 1002;
	private static final int REQUEST_CODE_TAKE_SCAN = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		String type = getIntent().getStringExtra("type");
		if ("1".equals(type)) {
			String path = getIntent().getStringExtra("path");
			// The preferences are opened only for the photo type, and only the photo branch of
			// onActivityResult reads them.
			mPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 开启对焦功能
			intent.putExtra("autofocus", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(path));
			startActivityForResult(intent, MEDIA_PHOTO_CALLBACK);
		} else if ("2".equals(type)) {
			long size = getIntent().getLongExtra("size", 0);
			Intent intent = new Intent(
					android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			// 0代表低分辨率，1代表高分辨率
			intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 0);
			// 限制录像时长(以秒为单位)
			if(size != 0){
				// Any nonzero size extra applies a fixed 60-second limit. The size value itself is
				// not passed to the recorder.
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,60);
			}
			startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
		} else if ("3".equals(type)) {
			Intent openCameraIntent = new Intent(mContext, CaptureActivity.class);
			openCameraIntent.putExtra("type", 1);
			startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_SCAN);
		} else if ("4".equals(type)) {
			Intent openCameraIntent = new Intent(mContext, CaptureActivity.class);
			openCameraIntent.putExtra("type", 2);
			openCameraIntent.putExtra("value", getIntent().getStringExtra("value"));
			openCameraIntent.putExtra("centerTxt", getIntent().getStringExtra("centerTxt"));
			openCameraIntent.putExtra("rightTxt", getIntent().getStringExtra("rightTxt"));
			startActivity(openCameraIntent);
			finish(); // no result to wait for: backing out of the scanner goes straight back to the page
		}
	}

	private Uri getPhotoUri(String path) {
		// commit writes synchronously, so the path is stored before the camera activity starts.
		mPreferences.edit().putString(SAVE_IMAGE_PATH, path).commit();
		Uri uri = Uri.fromFile(new File(path));
		return uri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
		if (requestCode == MEDIA_PHOTO_CALLBACK) {
			if (resultCode == RESULT_OK) {
				try {
					// The stored path is what gets reported to the callback, and it is empty if no
					// path was stored. A null callback means success is dropped silently.
					String saveFilePath = mPreferences.getString(SAVE_IMAGE_PATH, "");
					if (callBack != null) {
						callBack.success(saveFilePath);
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			} else {
				if(callBack != null){
					try {
						callBack.error("");
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
			 if (resultCode == RESULT_OK) {
				 try {
					 String strVideoPath = "";
					 // Reads the absolute file path from the DATA column of the first row behind
					 // the returned content URI. If the query finds no row, the callback receives
					 // an empty string. A null intent or cursor throws, the exception is logged,
					 // and no callback is made.
					 Uri uriVideo = data.getData();
					 Cursor cursor = this.getContentResolver().query(uriVideo, null,
							 null, null, null);
					 if (cursor.moveToNext()) {
						 /** _data：文件的绝对路径 ，_display_name：文件名 */
						 strVideoPath = cursor.getString(cursor.
								 getColumnIndex(MediaStore.Images.Media.DATA));
					 }
					 if (callBack != null) {
						callBack.success(strVideoPath);
					 }
				 } catch (Exception e) {
					 LogUtil.exception(e);
				 }
			 } else {
				if(callBack != null){
					try {
						callBack.error("");
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
			 }
		}else if (requestCode == REQUEST_CODE_TAKE_SCAN) {
			if (resultCode == RESULT_OK) {
				try {
					// The decoded text is read from the result extra. A missing extras bundle
					// throws and is logged without calling the callback.
					String str = data.getExtras().getString("result");
					if (callBack != null) {
						callBack.success(str);
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			} else {
				if(callBack != null){
					try {
						callBack.error("");
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
			}
		}
		// Finishes after every result, including unknown request codes, so this screen closes once
		// the launched activity returns.
		finish();
	}

}
