/*
 * Runs voice recognition for a web page and returns the outcome to a single JavaScript function.
 * cloundVol reads the callback name and a type from JSON and passes the type to
 * AccessInstance.goVoiceDiscern. Success and failure both reply through callBackHtml to the same
 * sCallback, so the page tells them apart by the payload: {"result":...} on success and
 * {"status":"error","msg":...} on failure.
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

public class Cloundvolfunc {
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;
    private Context mContext;
	
	public Cloundvolfunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
		this.mWebView = webView;
		this.mHandler = handler;
        this.mContext = context;
	}
	
	 @JavascriptInterface
	public void cloundVol(String jsonStr) {
		LogUtil.d("HTML5", "cloundvolfunc.cloundVol(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "cloundVol", "语言识别");
		try {
			JSONObject json = new JSONObject(jsonStr);
			final String sCallback = json.optString("sCallback");
			// optInt gives 0 when type is missing; the value is forwarded unchanged.
			int type = json.optInt("type");
            AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {
                @Override
                public void success(String msg) {
                    JSONObject json = new JSONObject();
                    try {
                        // put with a non-null key and a string value does not throw, so the empty
                        // catch below is not reached for this payload.
                        json.put("result", msg);
                    } catch (JSONException e) {
                    }
                    callBackHtml(sCallback, json.toString());
                }

                @Override
                public void error(String msg) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("msg", "无法识别");
                    } catch (JSONException e) {
                    }
                    callBackHtml(sCallback, json.toString());
                }
            }, type);
		} catch (JSONException e) {
			LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Posts through mHandler so loadUrl runs off the JavaScript bridge thread; the JSON is inlined
	 * as an object argument with escaped slashes restored.
	 */
	private void callBackHtml(final String sCallback, final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// 处理语音识别
					String url = "javascript:" + sCallback + "(" + result.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(url);
					LogUtil.d("HTML5", url);
				}
			}
		});
	}
}
