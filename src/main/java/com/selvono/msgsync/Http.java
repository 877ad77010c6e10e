/*
 * Sends HTTP requests through one shared, lazily built Apache HttpClient and turns every outcome
 * into a JSONObject. request picks GET, POST, PUT or DELETE, adds headers and either a string body
 * or form parameters, and retries after exceptions with a growing pause. A 200 response is parsed
 * as JSON, with POST responses passing first through EncryptCenter.decryptXsimple. Every failure
 * instead returns an object from buildFailJson that holds an errorCode and a msg. URLs containing
 * /mxm/ run with the HttpContext stored through setHttpContext, so state kept in that context is
 * shared by those calls.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {

	private static final String TAG = "HttpMsg";

	/**
	 * 超时时间5秒
	 */
	private static int CONNECTION_TIME_OUT = 5 * 1000;
	/**
	 * 超时时间30秒
	 */
	private static int SO_TIME_OUT = 30 * 1000;
	// 请求参数
	private static int DEFAULT_HOST_CONNECTIONS = 300;
	private static int DEFAULT_MAX_CONNECTIONS = 600;
	private static HttpClient mHttpClient;
	private static HttpContext mHttpContext;
	private static final int BUFFER_SIZE = 1024 * 10;

	private static String userAgent = "Mozilla/5.0 (Linux; U; Android "
			+ Build.VERSION.RELEASE + "; zh-cn; "
			+ Build.MODEL
			+ ") AppleWebKit/533.1"
			+ " (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/**
	 * Synchronized so that concurrent first calls build only one client. Waits for a pooled
	 * connection are capped at 1 second, connecting at 5 seconds and reads at 30 seconds.
	 * Redirects are not followed, so a 3xx reaches request as a non-200 status.
	 */
	@SuppressWarnings("deprecation")
	public synchronized static HttpClient getHttpClient() {
		if (mHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			// 设置连接超时和Socket超时
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
			// 设置客户端总并行链接最大数
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			ConnManagerParams.setMaxTotalConnections(params,
					DEFAULT_MAX_CONNECTIONS);
			// 使用Expect：100-Continue握手
			// 对于那些可能因为Server端的拒绝而导致非常重要的数据传输的失败的情况，Expect：100-Continue握手
			// 允许客户端在发送请求内容之前判断Server是否愿意接收这些请求内容。这将会带来一个很明显的
			// 性能提升对于客户端来说。注意了：HTTP协议明确地要求客户端在发送那些潜在的已经Server拒绝的内容之前
			// 一定要使用Expect:100-Continue握手。所以这个特性要慎用
			HttpProtocolParams.setUseExpectContinue(params, true);
			// Stale checking is off, so pooled connections are reused without a check before each
			// request.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// 设置客户端重定向。如果重定向的话，应该考虑2点：
			// 1、一些服务器端的应用程序需要这些user状态。
			// 2、某些服务器端的想要知道准确的客户端的请求地址。当某些路由协议是要求支持重定向的服务器产生一个相对的URL，当然
			// 是通过http请求头的方式同服务器端传递的。
			HttpClientParams.setRedirecting(params, false);
			HttpProtocolParams.setUserAgent(params, userAgent);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// The thread-safe manager lets the single client serve several threads at once, with
			// up to 300 connections per route and 600 in total.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, schReg);

			mHttpClient = new DefaultHttpClient(manager, params);
		}
		return mHttpClient;
	}

	public static void setHttpContext(HttpContext context) {
		mHttpContext = context;
	}

	public static HttpContext getHttpContext() {
		return mHttpContext;
	}

	/**
	 * Never returns null; a JSONException from put is only printed.
	 */
	public static JSONObject buildFailJson(int errorCode, String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", errorCode);
			json.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Uses errorCode 1001, the code for a bad URL and for retries that run out.
	 */
	public static JSONObject buildFailJson(String msg) {
		return buildFailJson(1001, msg);
	}

	public static enum HTTP_TYPE {
		get, post, put, delete
	};

	@SuppressLint("NewApi")
	public static JSONObject request(String url, HTTP_TYPE type,
			Map<String, String> header, String body, Map<String, String> param) {
		// Allows up to 3 attempts.
		return request(url, type, header, body, param, 3);
	}

	/**
	 * count is the number of attempts, and -1 means no limit. Before each attempt the thread
	 * sleeps: 10 ms at first, plus 100 ms after each exception, capped at 3 seconds. With count 3
	 * and three exceptions, the pauses are 10, 110 and 210 ms before the 1001 failure is returned.
	 * A bad scheme, any HTTP status or a parsed 200 response ends the loop at once.
	 */
	public static JSONObject request(String url, HTTP_TYPE type,
			Map<String, String> headers, String body,
			Map<String, String> params, int count) {
		if (url == null || "".equals(url)) {
			return buildFailJson("null host");
		}
		JSONObject json = null;
		int loopCount = 0;
		int sleep = 10;
		if (count == -1)
			count = Integer.MAX_VALUE;
		while (true) {
			if (loopCount >= count) {
				break;
			}
			loopCount++;
			try {
				Thread.sleep(sleep);
				// Checked inside the loop, so even this failure returns only after the first
				// pause.
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					return buildFailJson("err host");
				}

				// A null header map is replaced with an empty one so that both header loops can
				// iterate it.
				if (headers == null) {
					headers = new HashMap<String, String>();
				}

				// Headers, body and params carry tokens and passwords: only the URL is logged.
				Log.d(TAG, "" + type + ">>>url:" + url);

				HttpResponse response = null;
				if (type == HTTP_TYPE.get) {
					HttpGet get = new HttpGet(url);
					for (Iterator<Entry<String, String>> i = headers.entrySet()
							.iterator(); i.hasNext();) {
						Entry<String, String> entry = i.next();
						get.addHeader(entry.getKey(), entry.getValue());
					}
					if (url.contains("/mxm/")) {
						response = getHttpClient().execute(get, getHttpContext());
					} else {
						response = getHttpClient().execute(get);
					}
				} else {
					// POST is the default, and PUT or DELETE replaces it. MyHttpDelete is
					// assignable to HttpEntityEnclosingRequestBase, so a DELETE can carry a body
					// too.
					HttpEntityEnclosingRequestBase request = new HttpPost(url);
					if (type == HTTP_TYPE.put) {
						request = new HttpPut(url);
					} else if (type == HTTP_TYPE.delete) {
						request = new MyHttpDelete(url);
					}
					for (Iterator<Entry<String, String>> i = headers.entrySet()
							.iterator(); i.hasNext();) {
						Entry<String, String> entry = i.next();
						request.addHeader(entry.getKey(), entry.getValue());
					}
					// A non-empty body wins over params; with neither, the request is sent without
					// an entity.
					if (body != null && !"".equals(body)) {
						StringEntity stringEntity = new StringEntity(body,
								"UTF-8");
						request.setEntity(stringEntity);
					} else if (params != null) {
						List<NameValuePair> postParams = new ArrayList<NameValuePair>();
						Iterator<Entry<String, String>> i = params.entrySet().iterator();
						while (i.hasNext()) {
							Entry<String, String> entry = i.next();
							postParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						}
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
						request.setEntity(formEntity);
					}
					if (url.contains("/mxm/")) {
						response = getHttpClient().execute(request, getHttpContext());
					} else {
						response = getHttpClient().execute(request);
					}
				}

				int sCode = response.getStatusLine().getStatusCode();
				Log.d(TAG, "<<<" + sCode);
				if (sCode == 200) {

					HttpEntity res = response.getEntity();
					String result = EntityUtils.toString(res, "UTF-8");
					// Only POST responses go through decryptXsimple, which returns the text
					// unchanged unless the URL and the server version call for decryption.
					if (type == HTTP_TYPE.post) {
						result = EncryptCenter.getInstance().decryptXsimple(url, result);
					}
					Log.d(TAG, "<<<url:" + url + ",result:" + result);
					try {
						// Text that does not parse as a JSON object gives errorCode -1002 rather
						// than a retry.
						json = new JSONObject(result);
					} catch (Exception e) {
						e.printStackTrace();
						json = buildFailJson(-1002, "请求异常");
					}

					return json;
				} else {
					// Any non-200 status returns at once with the negated status as errorCode,
					// e.g. 404 gives -404, and is not retried.
					// The unread body is consumed so its pooled connection is released.
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					return buildFailJson(-sCode, "网络异常");
				}
			} catch (Exception e) {
				// Reached on any exception, including timeouts, failures while reading a 200 body
				// and an interrupted sleep; the loop then tries again after a longer pause.
				e.printStackTrace();

				sleep += 100;
				if (sleep > 3 * 1000) {
					sleep = 3 * 1000;
				}
			}
		}

		// Reached only after all count attempts have ended in exceptions.
		Log.e(TAG, "err");
		return buildFailJson("网络异常");
	}
}
