/*
 * Runs one HTTP request per task and hands the parsed JSON answer to a RequestListener.
 * onPreExecute may show a progress dialog. doInBackground fills a cookie store from the static
 * mCookies, puts it into the shared static HttpContext, encrypts the payload for some URLs and
 * calls Http.request. onPostExecute closes the dialog and chooses between responseResult and
 * responseException. The first constructor call creates the HttpContext and registers it with
 * Http, and a login task replaces the cookies that every later task sends.
 */
package com.selvono.network.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.jomoo.imobile.R;

import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.utils.NetException;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<PubURL, Integer, Object> {

	public static final String TAG = "RequestTask";
	private Context mContext;
	private RequestListener requestListener;

	private ProgressDialog progressDialog;
	// 是否显示progress
	private boolean isShowProgressDialog = true;
	// 对话框显示内容
	private String showDialogText;
	private String typeRequest;

	/**
	 * Shared by all tasks and also passed by DownloadFileManager to its own requests, so downloads
	 * send whichever cookie store a request put there most recently.
	 */
	public static HttpContext mLocalContext;
	public static String mSESSIONID = null;

	/**
	 * Cookies carried from task to task; cleared at the start of a login and set again from that
	 * login's token.
	 */
	public static List<Cookie> mCookies;
	public static List<Cookie> mJomooOACookies;
	/**
	 * Per-task store, filled from mCookies at each run; a login run starts from a fresh one.
	 */
	private CookieStore mCookieStore = new BasicCookieStore();

	/**
	 * 请求
	 *
	 * @param requestListener
	 */
	public RequestTask(Context context, RequestListener requestListener) {
		this.mContext = context;
		this.requestListener = requestListener;
		// This form never shows a dialog and sets no request type, so the login cookie handling
		// and the KND shortcut do not apply.
		this.isShowProgressDialog = false;
		this.showDialogText = "";
		this.typeRequest = "";
		if (mLocalContext == null) {
			mLocalContext = new BasicHttpContext();
			Http.setHttpContext(mLocalContext);
		}
	}

	/**
	 * 请求
	 *
	 * @param requestListener
	 * @param isShowDialog
	 *            是否显示 dialog
	 */
	public RequestTask(Context context, RequestListener requestListener, boolean isShowDialog, String showDialogText,
			String requestType) {
		this.mContext = context;
		this.requestListener = requestListener;
		this.isShowProgressDialog = isShowDialog;
		this.showDialogText = showDialogText;
		this.typeRequest = requestType;
		if (mLocalContext == null) {
			mLocalContext = new BasicHttpContext();
			Http.setHttpContext(mLocalContext);
		}
	}

	public static HttpClient getHttpClient() {
		return Http.getHttpClient();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowProgressDialog) {
			progressDialog = ProgressDialog.createDialog(mContext, RequestTask.this, false);
			if (!TextUtils.isEmpty(showDialogText)) {
				progressDialog.setMessage(showDialogText);
			}
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}

	@Override
	protected Object doInBackground(PubURL... param) {
		PubURL payload = param[0];
		// Login drops the carried cookies, so the login request itself goes out without them.
		if ("login".equals(typeRequest)) {
			RequestTask.mCookies = null;
			mCookieStore = new BasicCookieStore();
			Http.setHttpContext(mLocalContext);
		}
		if (mCookies != null) {
			// 遍历cookie
			for (Cookie cookie : mCookies) {
				mCookieStore.addCookie(cookie);
			}
		}
		// "http.cookie-store" is the HttpClient context attribute for the cookie store, so the
		// client reads and writes cookies through mCookieStore for this request.
		mLocalContext.setAttribute("http.cookie-store", mCookieStore);
		// Headers, body and params carry cookies and passwords: only the URL is logged.
		LogUtil.d(TAG, payload.type + ">>>url:" + payload.url);
		// 记录日志信息
		UserCollection.network(mContext,
				payload.type + ">>>url:" + payload.url);
		if (Util.isMxmOrMchlUrl(payload.url)) {
			// 请求参数加密处理
			String newParam = null;
			// A JSON body is encrypted as JSON, otherwise the form params are; a null or empty
			// result leaves the payload unchanged.
			if (payload.body != null) {
				newParam = EncryptCenter.getInstance().encryptJson(payload.url, payload.body);
			} else {
				newParam = EncryptCenter.getInstance().encryptForm(payload.url, payload.param);
			}

			if (newParam != null && !"".equals(newParam)) {
				// The encrypted text replaces both body and params and is sent as a form body,
				// with the server version header.
				payload.header.put("Content-Type", "application/x-www-form-urlencoded");
				payload.header.put("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());
				payload.body = newParam;
				payload.param = null;
			}
		}
		// 发送请求
		JSONObject object = Http.request(payload.url, payload.type, payload.header, payload.body, payload.param);
		LogUtil.d(TAG, object.toString());
		// A successful login's answer supplies domain and ltpaToken, saved as an LtpaToken cookie for
		// all later requests; a failed one has neither, and gives no cookie.
		if ("login".equals(typeRequest) && object.has("ltpaToken")) {
			String domain = object.optString("domain", null);
			String ltpaToken = object.optString("ltpaToken", null);
			BasicClientCookie newCookie = new BasicClientCookie("LtpaToken", ltpaToken);
			newCookie.setDomain(domain);
			mCookieStore.addCookie(newCookie);
			mCookies = mCookieStore.getCookies();
		}
		return object;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (result == null) {
			requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
		} else {
			if (result instanceof NetException) {
				requestListener.responseException(((NetException) result).getMessage());
			} else {
				JSONObject jsonObject;
				try {
					// Round-trips through the string form, so any result whose text is not a JSON
					// object is reported with the generic error text.
					jsonObject = new JSONObject(result.toString());
					if (null == jsonObject) {
						return;
					}
				} catch (Exception ex) {
					requestListener.responseException(
							mContext.getResources().getString(R.string.progress_return_error_txt));
					return;
				}
				// 如果是knd 则不需要判断其他状态
				if ("KND".equals(typeRequest)) {
					requestListener.responseResult(jsonObject);
				} else {
					try {

						// The answer counts as success if resultCode or resCode is "200", status
						// is "success" or "true" in any case, or a "stat" key exists. For example,
						// {"status":"fail","msg":""} fails, and msg falls back to errorMessage or
						// to "请求异常".
						String resultCode = jsonObject.has("resultCode") ? jsonObject.getString("resultCode") : "";
						String rescode = jsonObject.has("resCode") ? jsonObject.getString("resCode") : "";
						String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
						String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
						if (TextUtils.isEmpty(msg)) {
							msg = jsonObject.optString("errorMessage", "请求异常");
						}
						if (!("200".equals(resultCode) || "200".equals(rescode)
								|| "success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)
								|| jsonObject.has("stat"))) {
							requestListener.responseException(msg);
							return;
						}

						requestListener.responseResult(jsonObject);
					} catch (JSONException ex) {

						LogUtil.exception(ex);
					}
				}

			}
		}
	}

	/**
	 * Removes only "\n" characters: "a\r\nb" gives "a\rb", and null gives an empty string.
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * responseResult gets the answer JSON. responseException gets a message string taken from the
	 * server's msg or errorMessage, or a generic text.
	 */
	public interface RequestListener {
		public void responseResult(JSONObject object);

		public void responseException(String message);
	}

}
