/*
 * Lets page JavaScript start a QR code scan through openQcode. The JSON argument picks either a
 * single scan or a continuous scan in AccessInstance, and supplies the names of the success and
 * failure callbacks. Each outcome is wrapped in a small JSON object. callBackHtml then posts it
 * through the shared handler, which runs the named function in the web view with that object as a
 * literal argument. The context, handler and web view are set once in the constructor and used by
 * every call.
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

import org.json.JSONException;
import org.json.JSONObject;

public class QcodeFunc {
	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;

	/**
	 * The handler must not be null, because callBackHtml posts to it without a check. If the web
	 * view is null, results are quietly dropped.
	 */
	public QcodeFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webviews) {
		mContext = context;
		mHandler = handler;
		this.mWebView = webviews;
	}

	@JavascriptInterface
	public void openQcode(String jsonString) {
		LogUtil.d("HTML5", "qcodefunc.openQcode(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "openQcode", "打开二维码");

		try {
			JSONObject jo = new JSONObject(jsonString);
			// When type is missing or not a number, it becomes 1, a single scan. Any other value,
			// for example {"type":2,"result":"abc"}, calls goScanContinue with "abc".
			int type = jo.optInt("type", 1);

			// 连续扫码扫描结果
			String result = jo.optString("result");

			// 扫码成功回调函数路径
			final String sCallback = jo.optString("sCallback");
			// optString with no default returns "" when a key is missing, so the JavaScript call
			// then has an empty function name.
			final String fCallback = jo.optString("fCallback");
			if (type == 1) {

				AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {

					@Override
					public void success(String msg) {
						// Success sends {"result": scanned text} to sCallback.
						JSONObject jo = new JSONObject();
						try {
							jo.put("result", msg);
						} catch (JSONException e1) {
							LogUtil.exception(e1);
						}
						callBackHtml(sCallback, jo.toString());
					}

					@Override
					public void error(String error) {
						JSONObject jo = new JSONObject();
						try {
							// The error text from AccessInstance is not passed on; the page only
							// receives {"status":"error"}.
							jo.put("status", "error");
						} catch (JSONException e1) {
							LogUtil.exception(e1);
						}
						callBackHtml(fCallback, jo.toString());
					}
				});
			} else {
				AccessInstance.getInstance(mContext).goScanContinue(new AccessInstance.AccessCallBack() {

					@Override
					public void success(String msg) {
						JSONObject jo = new JSONObject();
						try {
							jo.put("result", msg);
						} catch (JSONException e1) {
							LogUtil.exception(e1);
						}

						callBackHtml(sCallback, jo.toString());
					}

					@Override
					public void error(String error) {
						JSONObject jo = new JSONObject();
						try {
							jo.put("status", "error");
						} catch (JSONException e1) {
							LogUtil.exception(e1);
						}

						callBackHtml(fCallback, jo.toString());
					}
				} , result);
			}
		} catch (JSONException e) {
			// Only a malformed argument reaches this point. No JavaScript callback runs; the user
			// sees a toast instead.
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	private void callBackHtml(final String callback, final String value) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mWebView != null) {
					// The value goes in unquoted, as a JavaScript object literal. The replaceAll
					// turns the "\/" that JSONObject.toString writes back into "/", so
					// {"result":"a\/b"} becomes {"result":"a/b"}.
					String callBackHtml = "javascript:" + callback + "(" + value.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(callBackHtml);
					LogUtil.d("HTML5", callBackHtml);
				}
			}
		});
	}
}
