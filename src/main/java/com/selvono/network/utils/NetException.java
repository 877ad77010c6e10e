/*
 * Wraps a failed network request in an exception that carries a user-facing message. The
 * constructor keeps the caller's message, then replaces it with a string resource chosen from the
 * type of the wrapped exception. getMessage falls back to a fixed default when no message was set.
 */
package com.selvono.network.utils;

import android.content.Context;

import cn.jomoo.imobile.R;

import com.selvono.utils.LogUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * <b> descript ：请求错误异常类</b><br/>
 */
public class NetException extends Exception {

	private static final long serialVersionUID = -186398609309963910L;

	private Exception e;

	private String message;

	/**
	 * The type checks run in order and a later match overwrites an earlier one.
	 * HttpHostConnectException is a SocketException, so it ends with the network-unavailable text.
	 * A null e keeps the caller's message and needs no context.
	 */
	public NetException(Context context, Exception e,String message) {
		super(message);
		this.e = e;
		this.message = message;
		if (e != null) {

			LogUtil.i("typeRequest", "NetException-------" + e);

			// ClientProtocolException matches none of the later checks, so its text stays.
			if (e instanceof ClientProtocolException) {
				this.message = context.getResources().getString(
						R.string.progress_set_net_txt);// 服务连不上
			}

			if (e instanceof SocketTimeoutException) {
				this.message = context.getResources().getString(
						R.string.progress_timeout_txt);// 连接超时
			}

			if (e instanceof ConnectTimeoutException) {
				this.message = context.getResources().getString(
						R.string.progress_net_error_txt);// 网络不可用
			}

			if (e instanceof HttpHostConnectException) {
				this.message = context.getResources().getString(
						R.string.progress_service_error_txt);// 服务连不上
			}

			if (e instanceof SocketException) {
				this.message = context.getResources().getString(
						R.string.progress_net_error_txt);// 网络不可用
			}
			if (e instanceof HttpHostConnectException) {
				this.message = context.getResources().getString(
						R.string.progress_net_error_txt);// 网络不可用
			}
		}

	}

	/**
	 * @return 返回值
	 */
	public Exception getE() {
		return e;
	}

	/**
	 * @param e
	 *            参数值
	 */
	public void setE(Exception e) {
		this.e = e;
	}

	@Override
	public String getMessage() {
		// The default is stored on first read, so later calls return the same text until
		// setMessage changes it.
		if (message == null) {
			message = "网络返回出错!";
		}
		return message;
	}

	/**
	 * @param message 参数值
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
}
