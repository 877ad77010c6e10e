/*
 * Exposes native phone features to pages shown in a WebView: each @JavascriptInterface method
 * takes one JSON string from the page, reads its fields with optString defaults, and either starts
 * a native action or answers by running a named JavaScript function. Answers go through
 * callBackHtml, which posts a javascript: URL to the shared handler so the page hook loads it; the
 * HTTP proxy, upload, download, location and user-picker methods answer later from their
 * listeners. IMFileDao records finished uploads and downloads so repeat requests reuse the stored
 * result or local file. JSON parse errors mostly end in a toast, and close() cancels pending
 * transfers.
 */
package com.selvono.access.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.IMFileDao;
import com.selvono.entity.DownFileEntity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.manager.UploadUtil;
import com.selvono.utils.AlarmManager;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.IMFileManager;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.KndDownLoadManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML5调用原生方法接口
 */
public class KndFunc {

	/**
	 * Holds only the most recent proxy request; each reqInterfaceProxy call replaces it, so
	 * close() can cancel just that last task.
	 */
	private RequestTask mRequestTask;
	private Context mContext;
	/**
	 * Stays null with the one-argument constructor; callBackHtml posts to it, so callbacks to the
	 * page need the four-argument constructor.
	 */
	private Handler mHandler = null;
	/**
	 * Page hook that receives the javascript: URLs built by callBackHtml; when null, callbacks are
	 * dropped silently.
	 */
	private WebViewActivity.IfWebLoad mWebView = null;
	/**
	 * Receives the page's back-button script from getLoginInfo.
	 */
	private WebViewActivity.IfGoBack ifGoBack = null;
	private static final String TAG = "KND";
	private IMFileDao mIMFileDao;
	/**
	 * Size and quality passed to BitmapUtil.bitmapToString when fileDispose answers with image
	 * data (endBack 1 or 3).
	 */
	private static final int THUMB_WIDTH = 150;
	private static final int THUMB_HEIGHT = 150;
	private static final int THUMB_QUALITY = 80;

	/**
	 * Minimal setup with only a context and the file record store; handler and page hooks remain
	 * null.
	 */
	public KndFunc(Context c) {
		mContext = c;
		mIMFileDao = new IMFileDao(mContext);
	}

	/**
	 * Full setup used when the object serves a WebView page, so that callBackHtml can reach the
	 * page.
	 */
	public KndFunc(Context c, Handler handler, WebViewActivity.IfWebLoad webView, WebViewActivity.IfGoBack goBack) {
		this.mWebView = webView;
		this.mHandler = handler;
		this.mContext = c;
		mIMFileDao = new IMFileDao(mContext);
		this.ifGoBack = goBack;
	}

	/**
	 * 获取当前用户信息接口说明 传入参数:sCallback{String}：H5回调注册函数名, goBack:返回按钮JS
	 * <p/>
	 * 返回参数：JSON格式字符串 用户信息, host:应用服务地址, token:设备id, params:自定义Json
	 * 
	 * @param p:传入参数串
	 */
	@JavascriptInterface
	public void getLoginInfo(String p) {
		// Each JS entry point logs its raw argument and reports use to UserCollection before
		// parsing.
		LogUtil.d("HTML5", "kndfunc.getLoginInfo(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "getLoginInfo","获取用户信息");
		try {
			JSONObject jsonObject = new JSONObject(p);
			// Falls back to a fixed JS callback name when the page gives none.
			String sCallback = jsonObject.optString("sCallback", "KND.NativeCb.setLoginInfo");
			String goBack = jsonObject.optString("goBack", "");
			if (ifGoBack != null) {
				ifGoBack.setGoBackJs(goBack);
			}
			// Starts from the cached user record; when nothing is cached it answers with an object
			// carrying only host, token and params.
			String value = (String) DataCache.getInstance().get("user_info");
			if (TextUtils.isEmpty(value)) {
				value = "{}";
			}
			JSONObject object = new JSONObject(value);
			object.put("host", AppContext.getInstance().getAppHost());
			object.put("token", Util.getDevId(mContext));
			// The cast requires the context to be a WebViewActivity; its jsonParam string must
			// itself be valid JSON or the catch below shows the parameter-error toast.
			object.put("params", new JSONObject(((WebViewActivity) mContext).jsonParam));
			callBackHtml(sCallback, object.toString());
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 代理请求数据接口 传入参数:P JSON格式字符串 属性 reqURL:请求地址,reqType请求（post,get,put,delet
	 * 默认为post），header:头部信息（json），body:post数据，datas:json数据
	 * sCallback：成功函数名,fCallback 失败函数名
	 * <p/>
	 * 返回参数：JSON格式字符串 异步调用方法
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void reqInterfaceProxy(String p) {
		LogUtil.d("HTML5", "kndfunc.reqInterfaceProxy(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "reqInterfaceProxy","代理请求数据");
		// With no connection, the page gets no callback at all, only a toast.
		if (!Util.isNetConnect(mContext)) {
			ToastUtil.showToast(mContext, "亲！网络中断，请检查网络连接。");
		} else {
			try {
				JSONObject jsonObject = new JSONObject(p);
				String reqURL = jsonObject.optString("reqURL");
				// An empty reqURL also ends without any callback to the page.
				if (Util.isNull(reqURL)) {
					ToastUtil.showToast(mContext, "请求地址为空,请求中断!");
				} else {
					String reqType = jsonObject.optString("reqType");
					final String sCallback = jsonObject.optString("sCallback");
					final String fCallback = jsonObject.optString("fCallback");
					// Anything other than get, put or delet (including an empty reqType) is sent
					// as POST; the match ignores case, so "GET" also becomes a GET request.
					Http.HTTP_TYPE type = Http.HTTP_TYPE.post;
					if ("get".equalsIgnoreCase(reqType)) {
						type = Http.HTTP_TYPE.get;
					} else if ("put".equalsIgnoreCase(reqType)) {
						type = Http.HTTP_TYPE.put;
					} else if ("delet".equalsIgnoreCase(reqType)) {
						type = Http.HTTP_TYPE.delete;
					}
					// Header and datas objects are flattened into string maps with optString, so
					// nested values arrive as their JSON text; a missing object just leaves the
					// map empty.
					JSONObject headerJsonObject = jsonObject.optJSONObject("header");
					Map<String, String> headerData = new HashMap<String, String>();

					if (headerJsonObject != null) {
						try {
							Iterator<?> it = headerJsonObject.keys();
							while (it.hasNext()) {
								String key = it.next().toString();
								String value = headerJsonObject.optString(key);
								headerData.put(key, value);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Passing null as the default keeps bodyData null when the page sends no body,
					// instead of an empty string.
					String bodyData = jsonObject.optString("body", null);
					JSONObject datasJsonObj = jsonObject.optJSONObject("datas");
					Map<String, String> postData = new HashMap<String, String>();
					if (datasJsonObj != null) {
						try {
							Iterator<?> it = datasJsonObj.keys();
							while (it.hasNext()) {
								String key = it.next().toString();
								String value = datasJsonObj.optString(key);
								postData.put(key, value);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mRequestTask = new RequestTask(mContext, new RequestTask.RequestListener() {
						// On success the server's JSON object is passed straight to sCallback.
						public void responseResult(JSONObject jsonObject) {
							callBackHtml(sCallback, jsonObject.toString());
						}

						// Failures are wrapped as {"status":"error","msg":...} for fCallback.
						public void responseException(String errorMessage) {
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("status", "error");
								jsonObject.put("msg", errorMessage);
							} catch (JSONException e) {
							}
							callBackHtml(fCallback, jsonObject.toString());
						}
					}, false, "", "KND");
					PubURL pubUrl = new PubURL(reqURL, type, headerData, bodyData, postData);
					LogUtil.d("请求地址：", pubUrl.toString());
					mRequestTask.execute(pubUrl);

				}
			} catch (JSONException e) {
				LogUtil.exception(e);
				ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			}
		}
	}

	/**
	 * 关闭页面接口 传入参数:无 返回参数:无
	 */
	@JavascriptInterface
	public void goNative() {
		LogUtil.d("HTML5", "kndfunc.goNative()");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "goNative","关闭页面");
		// The context must be an Activity: the keyboard is hidden from the focused view before the
		// activity finishes.
		if (mContext != null) {
			KeyBoardUtils.closeKeybord(((Activity) mContext).getCurrentFocus(), mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * 检查当前网络接口
	 * <p/>
	 * 检测网络状态传入参数:sCallback{String}：H5回调注册函数名 type = netstate 返回当前网络状态
	 * 异步调用方法 type = nettype 返回当前网络类型 异步调用方法 返回参数：
	 * 
	 * @param p:传入参数串 { "type": "nettype" } { "type": "netstate", "state": true }
	 */
	@JavascriptInterface
	public void checkNetwork(String p) {
		LogUtil.d("HTML5", "kndfunc.checkNetwork(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "checkNetwork","检测网络状态");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String sCallback = jsonObject.optString("sCallback");
			String type = jsonObject.optString("type");

			// isNet stays false when there is no active network, so the page always gets a state
			// value.
			boolean isNet = false;

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				isNet = networkInfo.isAvailable();
			}
			JSONObject NetObj = new JSONObject();
			NetObj.put("type", type);
			NetObj.put("state", isNet);

			// Result shapes: netstate gives {type,state}; with an active network, nettype gives
			// {type,value} and any other type gives {type,value,state}; without a network a
			// non-netstate request gets {type,state}.
			if ("netstate".equals(type)) {
				callBackHtml(sCallback, NetObj.toString());

			} else if (networkInfo != null) {
				// value is the platform's network type name, such as WIFI or MOBILE.
				String state = networkInfo.getTypeName();
				JSONObject TypeObj = new JSONObject();
				TypeObj.put("type", type);
				TypeObj.put("value", state);

				if ("nettype".equals(type)) {
					callBackHtml(sCallback, TypeObj.toString());

				} else {
					JSONObject AllObj = new JSONObject();
					AllObj.put("type", type);
					AllObj.put("value", state);
					AllObj.put("state", isNet);
					callBackHtml(sCallback, AllObj.toString());
				}

			} else {
				JSONObject OthObj = new JSONObject();
				OthObj.put("type", type);
				OthObj.put("state", isNet);
				callBackHtml(sCallback, OthObj.toString());
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	/**
	 * Posts the call to the handler's thread, since loading a URL into the WebView is done there
	 * and not on the JavaScript bridge thread that calls these methods.
	 */
	private void callBackHtml(final String name, final String value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) {
				} else {
					String url;
					// An empty value produces a call without arguments, e.g. name "done" gives
					// javascript:done(); which showAlert relies on.
					if (TextUtils.isEmpty(value)) {
						url = "javascript:" + name + "();";
					} else {
						// The value is spliced in as a JS argument, so it must already be JSON
						// text; each \/ sequence is turned back into / first, e.g. {"u":"a\/b"}
						// becomes {"u":"a/b"}.
						url = "javascript:" + name + "(" + value.replaceAll("\\\\/", "/") + ");";
					}
					mWebView.loadUrl(url);
					LogUtil.d("HTML5", url);
				}
			}
		});

	}

	/**
	 * 拨打电话
	 * <p/>
	 * 配置说明 传入参数:String p,一个完整的json格式字符串 可传一个或多个电话号码 phoneNum:号码
	 * 多个号码已半角逗号","隔开 无返回参数 异步调用方法
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void openPhone(String p) {
		LogUtil.d("HTML5", "kndfunc.openPhone(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "openPhone","打电话");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String phoneNum = jsonObject.optString("phoneNum");
			if (Util.isNull(phoneNum)) {
				ToastUtil.showToast(mContext, "电话号码为空");
			} else {
				// A single number is dialed directly; a comma list such as "111,222" is split into
				// two numbers and handed to the selection helper.
				if (!phoneNum.contains(",")) {
					Util.goCallPhone(mContext, phoneNum);
				} else {
					String[] phones = phoneNum.split(",");
					Util.selectCallPhone(mContext, phones);
				}
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);

		}
	}

	/**
	 * 配置说明 传入参数:P一个完整的json格式字符串 to（多个手机号请用逗号","连接）、 message（短信内容）
	 * 无 异步调用方法 {“to”: "111,222,333", "message":"你好"}
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void openMsg(String p) {
		LogUtil.d("HTML5", "kndfunc.openMsg(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "openMsg","发短信");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String to = jsonObject.optString("to");
			String message = jsonObject.optString("message");
			// Commas become semicolons to separate recipients in the smsto URI, e.g. "111,222"
			// becomes smsto:111;222.
			to = to.replaceAll("\\,", "\\;");
			Uri uri = Uri.parse("smsto:" + to);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", message);
			mContext.startActivity(it);

		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);

		}
	}

	/**
	 * 打开系统邮件应用
	 * <p/>
	 * 配置说明 传入参数：P一个完整的json格式字符串 recemail:收件人 ,emailtitle:邮件标题,
	 * emailcontent:邮件内容
	 * attachmentName：附件名称,attachmentBase64:附件Base64字符串 无返回参数 该接口为异步调用
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void openEmail(final String p) {
		LogUtil.d("HTML5", "kndfunc.openEmail(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "openEmail","发邮件");
		try {
			JSONObject jsonObject = new JSONObject(p);
			final String recemail = jsonObject.optString("recemail");
			final String emailTitle = jsonObject.optString("emailtitle");
			final String emailContent = jsonObject.optString("emailcontent");
			final String attachmentName = jsonObject.optString("attachmentName");
			final String attachmentBase64 = jsonObject.optString("attachmentBase64");
			// The attachment path is taken only when both a name and Base64 data are present;
			// otherwise the mail is composed without a file right away.
			if (!Util.isNull(attachmentName) && !Util.isNull(attachmentBase64)) {// base64编码附件
				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File file;

						try {
							// The file is written under the default file directory using the
							// page's name; a name that resolves outside that directory (for
							// example one with "../") raises an IOException, which leaves file
							// null.
							file = new File(FilePathUtils.getDefaultFilePath(), attachmentName);
							if (!isInsideDir(String.valueOf(FilePathUtils.getDefaultFilePath()), file)) {
								throw new IOException("invalid attachment name: " + attachmentName);
							}
							BitmapUtil.saveBase64ToFile(attachmentBase64, file);
						} catch (Exception e) {
							LogUtil.exception(e);
							// Any failure while saving only drops the attachment; the mail app is
							// still opened in onPostExecute.
							file = null;
						}
						return file;
					}

					protected void onPostExecute(File file) {

						// Runs after the background save, so the chooser opens with whatever file
						// was written, or with none.
						sendEmail(recemail, emailTitle, emailContent, file);

					}

				}.execute();
			} else {
				sendEmail(recemail, emailTitle, emailContent, null);
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	// 启动邮件应用
	private void sendEmail(String recemail, String emailTitle, String emailContent, File file) {
		// The generic octet-stream type lets the chooser list apps that accept any attachment, not
		// only mail-specific ones.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);

		email.setType("application/octet-stream");

		// 设置邮件地址

		String[] emailReciver = new String[] { recemail };

		email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);

		email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);

		email.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);

		if (file != null) {
			email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		// 调用系统的邮件系统

		mContext.startActivity(Intent.createChooser(email, mContext.getString(R.string.select_mail_app)));
	}

	/**
	 * 应用待处理消息个数更新接口
	 * <p/>
	 * 配置说明 传入参数:P一个完整的json格式字符串 shortCode:应用号，news：待处理数 无返回参数
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void countNews(String p) {
		LogUtil.d("HTML5", "kndfunc.countNews(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "countNews","提供给JS调用的处理消息个数更新方法");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String shortCode = jsonObject.optString("shortCode");
			String news = jsonObject.optString("news");
			// The count is cached by shortCode first, then a broadcast tells listeners to refresh,
			// and finally it is stored in the account table.
			DataCache.getInstance().put(shortCode, news);
			mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));
			// news must be an integer string such as "3"; the JSON catch below does not cover a
			// NumberFormatException from parseInt.
			new AccountDao(mContext).updateFunctionMsg(shortCode,Integer.parseInt(news));
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);

		}
	}

	// -------------------名片识别---------------------
	/**
	 * 1. 名片全能王功能集成 调用名片全能王提供的名片采集和相册选择功能接口<br/>
	 * 2. 传入参数:JSON格式字符串 bcardType api接口调用类型 capture 拍照上传 album 相册选择<br/>
	 * sCallback：回调函数 fCallback 失败函数名<br/>
	 * 3. 返回参数：JSON格式字符串 异步调用方法<br/>
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void bcardScan(String p) {
		LogUtil.d("HTML5", "kndfunc.bcardScan(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "bcardScan","名片全能王");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String bcardType = jsonObject.optString("bcardType");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			// Only "capture" selects mode 1; any other value, including a missing bcardType,
			// selects mode 2.
			int type = 1;
			if ("capture".equals(bcardType)) {
				type = 1;
			} else {
				type = 2;
			}
			AccessInstance.getInstance(mContext).goVCardDiscern(type, new AccessInstance.AccessCallBack() {

				@Override
				public void success(String data) {
					callBackHtml(sCallback, data);
				}

				@Override
				public void error(String msg) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "cancel");
					} catch (JSONException e) {
					}
					callBackHtml(fCallback, jsonObject.toString());
				}
			});

		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 原生上传文件
	 * <p/>
	 * 参数为json字符串：url为上传地址，datas为自定义json,filePath文件路径 sCallback：回调函数
	 * fCallback:失败回调函数<br/>
	 * 已上传过的文件直接回调记录的结果，不小于1M的png/jpg图片先压缩再上传
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void goUpload(String p) {
		LogUtil.d("HTML5", "kndfunc.goUpload(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "goUpload","附件上传");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String url = jsonObject.optString("url");
			final String filePath = jsonObject.optString("filePath");
			// A missing file ends with a toast and no callback to the page.
			if (!new File(filePath).exists()) {
				ToastUtil.showToast(mContext, "上传文件不存在,上传中断!");
			} else {
				final String sCallback = jsonObject.optString("sCallback");
				final String fCallback = jsonObject.optString("fCallback");
				final String fileSize = "" + new File(filePath).length();
				// The earlier upload result is looked up by path and byte size, so a file that
				// changed size at the same path is uploaded again.
				String result = mIMFileDao.getUploadInfo(filePath, fileSize);
				// The extension is the text after the last dot and the check is case-sensitive, so
				// "a.jpg" qualifies but "a.JPG" does not.
				final String newStr = filePath.substring(filePath.lastIndexOf(".") + 1);
				// 未上传过时压缩缓存目录里的副本，用户的原图不变
				String uploadPath = filePath;
				if (Util.isNull(result) && ("png".equals(newStr) || "jpg".equals(newStr))) {
					// Integer division yields whole mebibytes, so only files of at least 1048576
					// bytes pass: 800000 bytes gives 0 and is sent as is, 2000000 bytes gives 1
					// and is compressed.
					if ((Integer.parseInt(fileSize) / (1024 * 1024)) > 0.5) {// 1M
						try {
							// The compressed copy goes to the cache directory under the same file
							// name, leaving the user's original untouched; if compression fails
							// the original path is uploaded.
							String compressedPath = new File(mContext.getCacheDir(), new File(filePath).getName()).getPath();
							FilePathUtils.saveFileImg(FilePathUtils.compressBySize(filePath, 1024, 768), compressedPath);
							uploadPath = compressedPath;
						} catch (Exception e) {
							LogUtil.exception(e);
						}
					}
				}

				if (Util.isNull(result)) {
					UploadUtil.getInstance(mContext).uploadFileByForm(uploadPath, url, null, new UploadUtil.NetUploadListenner() {

						@Override
						public void responseResult(String msg) {
							callBackHtml(sCallback, msg);
							try {
								JSONObject jsonObject = new JSONObject(msg);
								// The result is recorded under the original path and size, not the
								// compressed copy, so the next call for the same file finds it at
								// the lookup above.
								mIMFileDao.addUploadInfo(msg, jsonObject.optString("uuid"), filePath, "" + new File(filePath).length());
							} catch (Exception e) {
								LogUtil.exception(e);
							}
						}

						@Override
						public void responseException(String errorMsg) {
							callBackHtml(fCallback, JSONObject.quote(errorMsg)); // plain text, handed to the page as a JSON string
						}

						@Override
						public void progress(String path, int progress) {

						}

						@Override
						public void begin(String path, int allSize) {
						}

					}, false, "");
				} else {
					// A cached result is sent back without any network request.
					callBackHtml(sCallback, result);
				}
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 文件下载接口 <br/>
	 * 参数：传入参数:JSON格式字符串<br />
	 * type：文件类型；endBack：0不进行文件打开操作 1原生图片回调 2原生组件打开文件
	 * 3原生组件打开文件并图片回调；sCallback：成功回调；fCallback：失败回调；
	 * file：文件信息json（url：下载地址，sha，name：文件名）
	 * 
	 * @param p
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void goDownload(final String p) {
		LogUtil.d("HTML5", "kndfunc.goDownload(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "goDownload","文件下载");
		try {
			JSONObject jsonObject = new JSONObject(p);
			final String type = jsonObject.optString("type");
			final String endBack = jsonObject.optString("endBack");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			final JSONObject file = jsonObject.optJSONObject("file");
			final String url = file.optString("url");
			final String sha = file.optString("sha");
			final String name = file.optString("name");
			// Downloads are keyed two ways: a URL without "&sha=" is cached by the URL itself, one
			// with it is cached by the sha field and fetched through IMFileManager.
			if (url != null && url.indexOf("&sha=") == -1) {// 未携带sha
				String filePath = mIMFileDao.getDownloadInfo(url);
				if (!Util.isNull(filePath) && new File(filePath).exists()) {
					// For a cached plain URL the page may get two callbacks on sCallback: first
					// the image data from fileDispose (endBack 1 or 3), then an empty object.
					fileDispose(type, sCallback, endBack, filePath);
					callBackHtml(sCallback, "{}");
				} else {
					// The target path uses the file name from the page; a name resolving outside
					// the default directory is refused and the page gets the file JSON on
					// fCallback.
					String savePath = FilePathUtils.getDefaultFilePath() + "/" + name;
					if (!isInsideDir(String.valueOf(FilePathUtils.getDefaultFilePath()), new File(savePath))) {
						callBackHtml(fCallback, file.toString().replaceAll("\\\\/", "/"));
						return;
					}
					DownloadFileManager.downloadFile(mContext, savePath, url,
							new DownloadFileManager.DownloadListenner() {

								@Override
								public void downloadProgress(String path, int progress) {
								}

								@Override
								public void downloadFinish(String path, File saveFile) {
									// Opening or thumbnailing happens before the record is saved
									// and before sCallback receives the file JSON.
									fileDispose(type, sCallback, endBack, saveFile.getAbsolutePath());
									String json = file.toString().replaceAll("\\\\/", "/");
									mIMFileDao.addDownloadInfo(json, url, saveFile.getAbsolutePath(),
											String.valueOf(saveFile.length()));
									callBackHtml(sCallback, json);
								}

								@Override
								public void downloadError(String path) {
									String json = file.toString().replaceAll("\\\\/", "/");
									callBackHtml(fCallback, json);
								}

								@Override
								public void downloadBegin(String path, int allSize) {
								}
							});
				}
			} else {
				String filePath = mIMFileDao.getDownloadInfo(sha);
				if (!Util.isNull(filePath) && new File(filePath).exists()) {
					// On the sha path sCallback is reached only through fileDispose, so with
					// endBack 0 or 2 the page gets no success callback.
					fileDispose(type, sCallback, endBack, filePath);
				} else {
					// The file JSON is registered as a download item first; the returned id
					// identifies the transfer passed to download.
					int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(),
							FilePathUtils.getDefaultFilePath());
					IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {

						@Override
						public void onSucess(String info) {
							fileDispose(type, sCallback, endBack, info);
							String json = file.toString().replaceAll("\\\\/", "/");
							// info is the local path of the finished file; it is recorded under
							// the sha so later requests with the same sha reuse it.
							mIMFileDao.addDownloadInfo(json, sha, info, String.valueOf(new File(info).length()));
						}

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onFaild(String err) {
							callBackHtml(fCallback, err);
						}
					});
				}
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Acts on a finished file by the endBack code: 0 does nothing, 1 sends image data, 2 opens the
	 * file, 3 opens it and then sends image data; any other code does nothing.
	 */
	private void fileDispose(String type, String sCallback, String endBack, String filePath) {
		if ("0".equals(endBack)) {

		} else if ("1".equals(endBack)) {
			try {
				JSONObject jsonObject = new JSONObject();
				String value = BitmapUtil.bitmapToString(filePath, THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY);
				jsonObject.put("imgData", value);
				callBackHtml(sCallback, jsonObject.toString());
			} catch (JSONException e) {

			}
		} else if ("2".equals(endBack)) {
			if (!Util.isNull(type)) {
				// OFFICE files always use the generic opener; other types try the type-specific
				// opener and fall back to the generic one if it throws.
				if ("OFFICE".equals(type)) {
					AccessInstance.getInstance(mContext).openFile(filePath);
				} else {
					try {
						AccessInstance.getInstance(mContext).openFileByType(type, filePath);
					} catch (Exception e1) {
						AccessInstance.getInstance(mContext).openFile(filePath);
					}
				}
			} else {
				AccessInstance.getInstance(mContext).openFile(filePath);
			}
		} else if ("3".equals(endBack)) {
			// Unlike code 2, code 3 does not single out OFFICE and tries the type-specific opener
			// for it as well.
			if (!Util.isNull(type)) {
				try {
					AccessInstance.getInstance(mContext).openFileByType(type, filePath);
				} catch (Exception e1) {
					AccessInstance.getInstance(mContext).openFile(filePath);
				}
			} else {
				AccessInstance.getInstance(mContext).openFile(filePath);
			}
			try {
				JSONObject jsonObject = new JSONObject();
				String value = BitmapUtil.bitmapToString(filePath, THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY);
				jsonObject.put("imgData", value);
				callBackHtml(sCallback, jsonObject.toString());
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * 返回定位详细信息
	 * <p/>
	 * 参数：传入参数:JSON格式字符串<br />
	 * {"sCallback":"getCurLocation","fCallback":"XXX"} sCallback：回调函数<br/>
	 * fCallback:失败回调函数<br/>
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void getQDLocationInfo(String p) {
		LogUtil.d("HTML5", "kndfunc.getQDLocationInfo(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "getQDLocationInfo","返回定位详细信息");
		if (!Util.isNetConnect(mContext)) {
			ToastUtil.showToast(mContext, "亲！网络中断，请检查网络连接。");
		} else {
			try {
				JSONObject jsonObject = new JSONObject(p);
				final String sCallback = jsonObject.optString("sCallback");
				final String fCallback = jsonObject.optString("fCallback");
				AMapLocationClientOption locationOption = new AMapLocationClientOption();
				// 设置定位模式为高精度模式
				locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				// The interval of -1 requests a single fix; the listener below also stops the
				// client on its first callback.
				locationOption.setInterval(-1);// 单次定位
				final AMapLocationClient locationClient = new AMapLocationClient(mContext);
				locationClient.setLocationOption(locationOption);
				locationClient.setLocationListener(new AMapLocationListener() {

					@Override
					public void onLocationChanged(AMapLocation amapLocation) {
						locationClient.stopLocation();
						try {
							JSONObject jsonObject = new JSONObject();
							// An error code of 0 means a usable fix; anything else, or a null
							// location, goes to fCallback as {"status":"error"}.
							if (amapLocation != null && amapLocation.getErrorCode() == 0) {
								jsonObject.put("status", "true");
								jsonObject.put("latitude", amapLocation.getLatitude());
								jsonObject.put("longitude", amapLocation.getLongitude());
								jsonObject.put("province", amapLocation.getProvince());
								jsonObject.put("city", amapLocation.getCity());
								jsonObject.put("district", amapLocation.getDistrict());
								jsonObject.put("address", amapLocation.getAddress());
								callBackHtml(sCallback, jsonObject.toString());
							} else {
								jsonObject.put("status", "error");
								callBackHtml(fCallback, jsonObject.toString());
							}
						} catch (JSONException e) {
							LogUtil.exception(e);
							ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
						}
					}
				});
				// Starting only after the listener is attached ensures the first result is not
				// missed.
				locationClient.startLocation();

			} catch (JSONException e) {
				LogUtil.exception(e);
				ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			}
		}
	}

	/**
	 * 选人接口 获取IM用户接口 <br/>
	 * 参数：传入参数:JSON格式字符串 type：single/multiple, initUsers:初始选中人员, sCallback:回调函数<br/>
	 * fCallback:失败回调函数<br/>
	 * 
	 * @param p
	 */
	@JavascriptInterface
	public void selUsers(String p) {
		LogUtil.d("HTML5", "kndfunc.selUsers(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "selUsers","通讯录选择人员");
		try {
			JSONObject jsonObject = new JSONObject(p);
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			// Pre-selected people come from the id field of each initUsers entry; a missing array
			// opens the picker with nothing selected.
			JSONArray array = jsonObject.optJSONArray("initUsers");
			ArrayList<String> list = new ArrayList<String>();
			if (array != null) {
				int len = array.length();
				for (int i = 0; i < len; i++) {
					String id = array.getJSONObject(i).optString("id");
					list.add(id);
				}
			}
			AccessInstance.getInstance(mContext).goSelUsers(list, 1, 1, new AccessInstance.SeleUsersCallBack() {

				@Override
				public void success(ArrayList<String> userIds) {
					try {
						JSONArray jsonArray = new JSONArray();
						for (String userId : userIds) {
							JSONObject jsonObject = new JSONObject();
							// Each picked id is resolved through UserManager to build
							// {code,name,mail,userId}; an exception while building is only logged
							// and the page gets no callback.
							User user = UserManager.getInstance(mContext).getUserById(userId);
							jsonObject.put("code", user.code);
							jsonObject.put("name", user.getName());
							jsonObject.put("mail", user.mail);
							jsonObject.put("userId", user.id);
							jsonArray.put(jsonObject);
						}
						callBackHtml(sCallback, jsonArray.toString());
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}

				@Override
				public void error(String errMsg) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "error");
						jsonObject.put("msg", errMsg);
					} catch (JSONException e) {
					}
					callBackHtml(fCallback, jsonObject.toString());

				}
			});
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Not annotated for JavaScript, so only native code can call it; it cancels all IMFileManager
	 * transfers and the last proxy request.
	 */
	public void close() {
		IMFileManager.getInstance(mContext).cancelAll();
		if (mRequestTask != null) {
			mRequestTask.cancel(true);
		}
	}

	@JavascriptInterface
	public void toUrl(String p) {
		LogUtil.d("HTML5", "kndfunc.toUrl(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "toUrl","打开一个新的WebviewActivity");
		try {
			JSONObject jsonObject = new JSONObject(p);
			String type = jsonObject.optString("type");
			String url = jsonObject.optString("url");
			Intent intent = new Intent(mContext, WebViewActivity.class);
			if ("local".equalsIgnoreCase(type)) {
				url = "file://" + FilePathUtils.getDefaultUnzipFile() + url;
			}
			intent.putExtra("toUrl", true);
			intent.putExtra("htmlPath", url);
			// NEW_TASK is set so the activity can start even when the context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void otaApp(String p) {
		LogUtil.d("HTML5", "kndfunc.otaApp(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "otaApp","应用下载");
		try {
			JSONObject jsonObject = new JSONObject(p);
			final String url = jsonObject.optString("url");
			String appname = jsonObject.optString("appname");
			String version = jsonObject.optString("version");
			// The download file name joins app name and version with an underscore, e.g. appname
			// "crm" and version "2.1" give "crm_2.1".
			String fileName = appname + "_" + version;
			KndDownLoadManager.getInstance().startNotiUpdateTask(mContext, url, fileName);

		} catch (Exception e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void showAlert(String p) {
		LogUtil.d("HTML5", "kndfunc.showAlert(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "showAlert","弹出AlertDialog提示框");
		try {
			JSONObject jsonObject = new JSONObject(p);
			final String title = jsonObject.optString("title");
			String content = jsonObject.optString("content");
			final String cancelLab = jsonObject.optString("cancelLab");
			final String confirmLab = jsonObject.optString("confirmLab");
			final String confirm = jsonObject.optString("confirm");
			final String cancel = jsonObject.optString("cancel");
			Util.showDialog(mContext, title, content, confirmLab, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Button presses call the page function named by confirm or cancel with no
					// arguments.
					callBackHtml(confirm, "");
				}
			}, cancelLab, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callBackHtml(cancel, "");
				}
			}, 0);
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Holds one sha-addressed image from browseImages until its local path is known.
	 */
	class Image {
		public Image(String name, String size, String url) {
			this.name = name;
			this.size = size;
			this.url = url;
		}

		String name;
		String size;
		String url;
	}

	@SuppressLint("UseSparseArrays")
	@JavascriptInterface
	public void browseImages(String p) {
		LogUtil.d("HTML5", "kndfunc.browseImages(" + p + ")");
		//用户使用统计
		UserCollection.nativeEnable(mContext, "browseImages","图片集查看器");
		final List<String> paths = new ArrayList<String>();
		final Map<String, Image> shaPaths = new HashMap<String, Image>();
		try {
			JSONObject jsonObject = new JSONObject(p); // 角标是从0开始的
			// The page counts from 1 and the viewer from 0, so curIndex 3 selects position 2; a
			// missing curIndex becomes -1.
			final int curIndex = jsonObject.optInt("curIndex") - 1;
			JSONArray imageArray = jsonObject.optJSONArray("imgs");
			if (imageArray != null) {
				int len = imageArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = imageArray.optJSONObject(i);
					String name = object.optString("name");
					String size = object.optString("size");
					String url = object.optString("url");
					// URLs carrying "&sha=" after their first character need a local file; all
					// others are passed to the viewer unchanged.
					if (url != null && url.indexOf("&sha=") > 0) {
						shaPaths.put("" + i, new Image(name, size, url));
						paths.add(""); // 占位，下载或取到本地文件后按角标替换
					} else {
						paths.add(url);
					}
				}
			}
			// Every slot must be filled before the viewer opens, so it opens only once the map of
			// pending sha images becomes empty.
			if (shaPaths.size() > 0) {
				try {
					for (String key : new ArrayList<String>(shaPaths.keySet())) {// 此处的角标是字符串类型；遍历副本，循环中会移除
						final String cur = key;
						Image image = shaPaths.get(cur);
						String url = image.url;
						final String sha = url.substring(url.indexOf("&sha=") + 5, url.length());
						String filePath = mIMFileDao.getDownloadInfo(sha);
						if (!Util.isNull(filePath) && new File(filePath).exists()) {
							// A file already recorded for this sha fills its slot at once, without
							// downloading.
							paths.set(Integer.parseInt(cur), filePath);
							shaPaths.remove(cur);
							// If the last pending image was found locally, the viewer opens here.
							if (shaPaths.size() == 0) {
								AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
							}
							continue;
						}

						JSONObject file = new JSONObject();
						file.put("status", "1");
						file.put("name", image.name);
						file.put("size", image.size);
						file.put("sha", sha);
						int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(),
								FilePathUtils.getDefaultFilePath());
						IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {

							@Override
							public void onSucess(String info) {
								paths.set(Integer.parseInt(cur), info);
								shaPaths.remove(cur);
								if (shaPaths.size() == 0) {
									AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
								}
							}

							@Override
							public void onProgress(int progress) {
							}

							@Override
							public void onFaild(String err) {
								// A failed download leaves its slot empty but still counts as
								// done, so the viewer opens anyway.
								paths.set(Integer.parseInt(cur), "");
								shaPaths.remove(cur);
								if (shaPaths.size() == 0) {
									AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			} else {
				// With no sha images the viewer opens at once with the URL list.
				AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void getDevId(String s) {
		try {
			JSONObject jsonObject = new JSONObject(s);
			String sCallback = jsonObject.optString("sCallback");
			JSONObject object = new JSONObject();
			// Answers with {"udid": device id}, the same value getLoginInfo sends as token.
			object.put("udid", Util.getDevId(mContext));
			callBackHtml(sCallback, object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 批量下载接口
	 * 
	 * @param s
	 *            例：{"images":[{"flag":"1","url":"http://aaa.png","name":"aaa.png"},{"flag":"2","url":"","name":"bbb.png"}],"sCallback":"savefile"}
	 */
	@JavascriptInterface
	public void getImagesDownload(String s) {
		JSONObject json = null;
		try {
			json = new JSONObject(s);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject resultJson = new JSONObject();
		DownFileEntity entity;
		JSONArray arr = new JSONArray();
		JSONArray imgJsons = json.optJSONArray("images");
		String sCallBack = json.optString("sCallback");
		String fCallBack = json.optString("fCallback");
		// Each entry becomes one result object, either an existing local file or a freshly
		// downloaded one, collected into {"list":[...]} for sCallback.
		for (int i = 0; i < imgJsons.length(); i++) {
			JSONObject perJson = imgJsons.optJSONObject(i);
			entity = new DownFileEntity();
			entity.setFlag(perJson.optString("flag"));
			entity.setUrl(perJson.optString("url"));
			entity.setName(perJson.optString("name"));
			if (entity.getUrl() != null) {
				// checkFileExists may download synchronously, so this loop holds the calling
				// thread until every missing image has been fetched.
				arr.put(checkFileExists(entity));
			}

		}

		try {
			resultJson.put("list", arr);
			callBackHtml(sCallBack, resultJson.toString());
		} catch (JSONException e) {
			// fCallback is used only if the list cannot be put into the result object.
			callBackHtml(fCallBack, resultJson.toString());
			e.printStackTrace();
		}
	}

	public JSONObject checkFileExists(DownFileEntity entity) {
		JSONObject json = new JSONObject();
		File file;
		/**
		 * 检测是否存在文件
		 */
		String dir = com.selvono.utils.FilePathUtils.getIntance(mContext).getDefaultImageFilePath();
		file = new File(dir, entity.getName());
		boolean inside;
		try {
			inside = isInsideDir(String.valueOf(dir), file);
		} catch (IOException e) {
			e.printStackTrace();
			inside = false;
		}
		// A name resolving outside the image directory gets only flag and name back and is neither
		// read nor downloaded.
		if (!inside) {
			try {
				json.put("flag", entity.getFlag());
				json.put("name", entity.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
		// An empty file counts as missing and is downloaded again.
		if (file.exists() && file.length() > 0) {
			try {
				json.put("flag", entity.getFlag());
				json.put("name", entity.getName());
				json.put("filePath", file.getAbsolutePath());
				json.put("imgData", "file://" + file.getAbsolutePath());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			json = startDownLoad(entity);
		}

		return json;

	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; the trailing separator stops
	 * a sibling such as "/data/img2" from matching base "/data/img".
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	private JSONObject startDownLoad(DownFileEntity entity) {
		ImageDownloadTask task = new ImageDownloadTask();
		// 在调用线程上下载完再取结果：页面要的是这次下载的文件
		task.doInBackground(entity);
		task.onPostExecute(null);
		return task.getJson();
	}

	/**
	 * Downloads one image over plain HTTP into the image directory; startDownLoad drives it by
	 * calling its steps directly.
	 */
	private class ImageDownloadTask extends AsyncTask<DownFileEntity, Integer, String> {
		private JSONObject json;
		private DownFileEntity entity;
		/**
		 * Stays null if the request fails before a response arrives, which onPostExecute uses to
		 * omit the file fields.
		 */
		private File newFile;

		public ImageDownloadTask() {
		}

		public JSONObject getJson() {
			return json;
		}

		public void setJson(JSONObject json) {
			this.json = json;
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(DownFileEntity... params) {
			entity = params[0];
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(entity.getUrl());
			try {
				HttpResponse response = client.execute(get);
				InputStream inStream = response.getEntity().getContent();
				String dir = com.selvono.utils.FilePathUtils.getIntance(mContext).getDefaultImageFilePath();
				newFile = new File(dir, entity.getName());
				// Deleting and recreating the file drops any old or partial content before
				// writing.
				newFile.delete();
				newFile.createNewFile();
				if (inStream != null) {
					int len;
					// Copies the response body in 1024-byte chunks; a stream error keeps whatever
					// was written so far.
					byte[] buffer = new byte[1024];
					FileOutputStream outputStream = new FileOutputStream(newFile);
					try {
						while ((len = inStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
						}
						long length = newFile.length();
						Log.d("Log", newFile.getAbsolutePath() + " : size-->" + length);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							inStream.close();

							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result string is unused; the outcome is read from newFile in onPostExecute.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// flag and name are always returned so the page can match the answer to its
				// request.
				JSONObject json = new JSONObject();
				json.put("flag", entity.getFlag());
				json.put("name", entity.getName());
				// 连不上服务器时没有文件，只返回flag和name
				if (newFile != null) {
					json.put("filePath", newFile.getAbsolutePath());
					json.put("imgData", "file://" + newFile.getAbsolutePath());
				}
				setJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 跳转到e空间应用
	 */
	@JavascriptInterface
	public void gotoEspace() {
		String pkg = "com.huawei.svn.hiwork";
		// The launch intent comes from the package manager for a fixed package name.
		Intent it = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
		// 未安装该应用时没有启动Intent
		if (it == null) {
			return;
		}
		// NEW_TASK with CLEAR_TOP starts the app in its own task and reuses an already open launch
		// activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(it);
	}

	/**
	 * 设置闹钟提示
	 * 
	 * @param s
	 */
	@JavascriptInterface
	public void setAlarm(String s) {
		LogUtil.d("HTML5", "kndfunc.setAlarm(" + s + ")");
		try {
			JSONObject jsonObject = new JSONObject(s);
			String sCallBack = jsonObject.optString("sCallback");
			String id = jsonObject.optString("id");
			String msg = jsonObject.optString("msg");
			String time = jsonObject.optString("time");
			// time must match "yyyy-MM-dd HH:mm" and is read in the device's default time zone; a
			// parse failure lands in the catch and shows the toast.
			long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();

			// Uses the page's id as the key, so a second call with the same id updates the
			// existing reminder.
			AlarmManager.addOrUpdate(mContext, new AlarmManager.AlarmItem(id, msg, t));
			callBackHtml(sCallBack, "{}");
		} catch (Exception e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 取消闹钟提示
	 * 
	 * @param s
	 */
	@JavascriptInterface
	public void cancelAlarm(String s) {
		LogUtil.d("HTML5", "kndfunc.cancelAlarm(" + s + ")");
		try {
			JSONObject jsonObject = new JSONObject(s);
			String sCallBack = jsonObject.optString("sCallback");
			String id = jsonObject.optString("id");
			AlarmManager.remove(mContext, id);
			// The reminder service is started after removal so it works from the updated list.
			AlarmManager.startService(mContext);
			callBackHtml(sCallBack, "{}");
		} catch (Exception e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 打开应用，未安装时安装已下载的安装包或提示下载
	 * 
	 * @param str
	 *            {"openPackage":应用包名, "androidUrl":安装包下载地址}
	 */
	@JavascriptInterface
	public void openApp(String str) {
		LogUtil.d("HTML5", "kndfunc.openApp(" + str + ")");
		UserCollection.nativeEnable(mContext, "openApp","打开第三方应用");
		JSONObject object = null;
		try {
			object = new JSONObject(str);
			String openPackage = object.optString("openPackage");
			String androidUrl = object.optString("androidUrl");

			// Checks run in order: missing package name, app installed, missing download URL, then
			// local package file or download prompt.
			if (openPackage.equals("")) {
				ToastUtil.showToast(mContext, "该应用缺少必要的Android包名，请联系管理员解决");
			} else if (Util.isAvilible(mContext, openPackage)) {
				Util.doStartApplicationWithPackageName(mContext, openPackage);
			} else if (androidUrl.equals("")) {
				ToastUtil.showToast(mContext, "该应用缺少必要的下载路径，请联系管理员解决");
			} else {
				// A relative address is joined to the app host, adding a slash when needed, e.g.
				// "apps/x.apk" becomes host + "/apps/x.apk".
				if (!androidUrl.startsWith("http")) {
					if (!androidUrl.startsWith("/")) {
						androidUrl = "/" + androidUrl;
					}
					androidUrl = AppContext.getInstance().getAppHost() + androidUrl;
				}
				final String url = androidUrl;
				// The local file name is the last path segment, e.g. ".../apps/x.apk" gives
				// "x.apk", so the same URL finds the same file next time.
				final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
				File file = new File(com.selvono.utils.FilePathUtils.getDefaultFilePath(mContext), fileName);
				// An already downloaded package is handed to the system installer instead of being
				// fetched again.
				if (file.exists()) { // 本地已下载该应用
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					mContext.startActivity(intent);
				} else {
					// 提示是否下载
					final AlertDialogEx.Builder builder = new AlertDialogEx.Builder(mContext);
					builder.setTitle(R.string.exit_prompt_title);
					builder.setMessage("该功能未下载，是否确定下载？");
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ToastUtil.showToast(mContext, "开始下载应用");
							// The download starts only after the user confirms in the dialog.
							KndDownLoadManager.getInstance().startNotiUpdateTask(mContext, url, fileName);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}

			}
		} catch (Exception e) {
			LogUtil.exception(e);
			e.printStackTrace();
		}

	}

	/**
	 * openFunc 打开前端应用
	 * 
	 * @param str
	 */
	@JavascriptInterface
	public void openFunc(String str) {
		LogUtil.d("HTML5", "kndfunc.openFunc(" + str + ")");
		UserCollection.nativeEnable(mContext, "openFunc","打开前端应用");
		try {
			JSONObject object = new JSONObject(str);
			String funcKey = object.optString("funcKey");
			String param = object.optString("urlParam", "");
			// Without urlParam the app opens at its default page; otherwise urlParam is appended
			// to "/index.html", e.g. "?id=5" gives "/index.html?id=5".
			if ("".equals(param)) {
				Util.openFunc(mContext, funcKey);
			} else {
				Util.openFunc(mContext, funcKey, "/index.html" + param, null);
			}
		} catch (Exception e) {
			LogUtil.exception(e);
			e.printStackTrace();
		}
	}

	/**
	 * refresh JS:刷新工作台信息
	 * 
	 * @param str
	 */
	@JavascriptInterface
	public void refresh(String str) {
		try {
			JSONObject object = new JSONObject(str);
			Intent intent = new Intent();
			// The page's type value is forwarded as an extra on the workbench refresh broadcast; a
			// missing type sends an empty string.
			intent.putExtra("type", object.optString("type"));
			intent.setAction(PubConstant.REFRESH_WORKSHOP);
			mContext.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
