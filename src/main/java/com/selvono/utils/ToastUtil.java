/*
 * Shows a short toast from any thread by reposting calls made off the main thread to the main
 * looper. One Toast is reused and only its text is updated, so a new message replaces the visible
 * one instead of queueing behind it.
 */
package com.selvono.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 提示；可在任意线程调用，始终在主线程显示，复用同一个 Toast
 */
public class ToastUtil {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Toast toast;

	public static void showToast(final Context context, final String msg) {
		// A call from a background thread is posted and then runs this same method again on the
		// main thread, where the Toast is created and shown.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showToast(context, msg);
				}
			});
			return;
		}
		if (toast == null) {
			// The application context is used so that the cached Toast does not keep an activity
			// alive.
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
}
