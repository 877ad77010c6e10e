/*
 * Bridges page JavaScript to video capture and playback. goPhotograph reads backType, maxTime and
 * the callback names, then starts recording through AccessInstance.goVideo. On success, a worker
 * thread builds JSON holding the path, name and size, plus a base64 frame when backType is "2".
 * openVideo passes videoPath to AccessInstance.openFile. callBackHtml posts each result to the
 * handler, so loadUrl runs there.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFunc {

	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;

	public VideoFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webviews) {
		mWebView = webviews;
		mHandler = handler;
		mContext = context;
	}

	@JavascriptInterface
	public void goPhotograph(String jsonString) {
		LogUtil.d("HTML5", "videofunc.goPhotograph(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "goPhotograph", "录像--调用系统摄像头");

		try {
			JSONObject jo = new JSONObject(jsonString);

			String backType = jo.optString("backType");

			// Stays 10 when maxTime is missing or not a number. An absent key gives "", and
			// parseLong throws on "", which is caught here.
			long maxTime = 10;
			try {
				maxTime = Long.parseLong(jo.optString("maxTime"));
			} catch (Exception e) {
			}

			// 成功执行结果回调函数路径
			final String sCallback = jo.optString("sCallback", "KND.NativeCb.videoFinish");
			// 失败执行回调函数路径
			final String fCallback = jo.optString("fCallback", "KND.NativeCb.failed");
			AccessInstance.getInstance(mContext).goVideo(maxTime, new AccessInstance.AccessCallBack() {

				@Override
				public void success(final String path) {
					// The file is read and the optional frame is encoded on this new thread.
					// callBackHtml then moves the web view call onto the handler's thread.
					new Thread() {
						@Override
						public void run() {
							File file = new File(path);
							JSONObject jo = new JSONObject();
							try {
								jo.put("videoPath", path);// 视频存储路径
								jo.put("videoName", file.getName());// 视频文件名称
								jo.put("videoLength", file.length());// 视频文件大小
								// Only the exact string "2" adds pictureData; any other backType
								// leaves it out.
								if ("2".equals(backType))// 视频截图base64
									jo.put("pictureData", BitmapUtil.getVideoBase64Str(path));
							} catch (Exception e) {
							}
							callBackHtml(sCallback, jo.toString());
						}
					}.start();
				}

				@Override
				public void error(String error) {
					// An empty value gives the call callback() with no argument.
					callBackHtml(fCallback, "");
				}
			});
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void openVideo(String jsonString) {
		LogUtil.d("HTML5", "videofunc.openVideo(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "openVideo", "播放视频--调用系统的");

		try {
			JSONObject jo = new JSONObject(jsonString);
			// If videoPath is missing, "" is passed straight to openFile.
			String path = jo.optString("videoPath");

			AccessInstance.getInstance(mContext).openFile(path);
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	private void callBackHtml(final String callback, final String value) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mWebView != null) {
					// Same form as the other bridges: an unquoted object literal, with "\/"
					// changed back to "/".
					String callBackHtml = "javascript:" + callback + "(" + value.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(callBackHtml);
					LogUtil.d("HTML5", callBackHtml);
				}
			}
		});
	}

}
