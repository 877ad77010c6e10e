/*
 * Bridges page JavaScript to audio recording. goRecord asks AccessInstance to record, then returns
 * the file's path, size and name as a JSON object to a named callback. openRecord hands a given
 * path to AccessInstance.openFile. Results go through callBackHtml, which posts to the handler so
 * that loadUrl runs on the handler's thread and evaluates callback(json) in the web view.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音
 *
 */
public class RecordingFunc {

	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;

	public RecordingFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webviews) {
		mContext = context;
		mWebView = webviews;
		mHandler = handler;
	}

	/** 调用录音 */
	@JavascriptInterface
	public void goRecord(String jsonString) {
		LogUtil.d("HTML5", "recordingfunc.goRecord(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "goRecord", "调用录音");

		try {
			JSONObject jo = new JSONObject(jsonString);

			// 成功执行结果回调函数路径
			final String sCallback = jo.optString("sCallback", "KND.NativeCb.videoFinish");
			// 失败执行回调函数路径
			final String fCallback = jo.optString("fCallback", "KND.NativeCb.failed");
			AccessInstance.getInstance(mContext).goRecord(new AccessInstance.AccessCallBack() {

				@Override
				public void success(String msg) {
					// msg is taken as the file path. File.length() returns 0 for a path that does
					// not exist, so recordSize can be 0.
					File file = new File(msg);
					JSONObject jo = new JSONObject();
					try {
						jo.put("recordPath", msg);// 录音存储路径
						jo.put("recordSize", file.length());// 录音文件大小
						// If a put fails, the object is sent partly filled, because the exception
						// is ignored.
						jo.put("recordName", file.getName());// 录音文件名称
					} catch (JSONException e1) {
					}

					callBackHtml(sCallback, jo.toString());
				}

				@Override
				public void error(String error) {
					JSONObject jo = new JSONObject();
					// On failure the callback always gets an empty object, {}, and the error text
					// is not included.
					callBackHtml(fCallback, jo.toString());
				}
			});
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/** 播放录音 */
	@JavascriptInterface
	public void openRecord(String jsonString) {
		LogUtil.d("HTML5", "recordingfunc.openRecord(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "openRecord", "播放录音");

		try {
			JSONObject jo = new JSONObject(jsonString);

			// If recordPath is missing, "" is passed straight to openFile.
			String path = jo.optString("recordPath");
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
					// The value is placed as an unquoted object literal. "\/" is changed back to
					// "/".
					String callBackHtml = "javascript:" + callback + "(" + value.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(callBackHtml);
					LogUtil.d("HTML5", callBackHtml);
				}
			}
		});
	}
}
