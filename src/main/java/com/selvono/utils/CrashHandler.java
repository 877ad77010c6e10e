/*
 * Installs itself as the process-wide default uncaught-exception handler. For each crash it writes
 * a file in the log directory with the time, app version, device, thread name and stack trace,
 * then passes the exception on to the handler that was installed before. init must run first so
 * that the context and the previous handler are set.
 */
package com.selvono.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：把异常信息写入日志目录（文件名含日期，次日起由主界面上传），
 * 再交给系统默认的处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a repeated init would store this object as the previous handler, and
		// uncaughtException would then call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The stamp is down to the second, so two crashes in the same second write to the same
			// file name and the later one overwrites the earlier.
			String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			File file = new File(FilePathUtils.getDefaultLogPath(), "crash-" + time + ".log");
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			pw.println("time: " + time);
			pw.println("version: " + Util.getAppVersionName(mContext));
			pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			// A failure while writing the log is only printed, so the previous handler still runs
			// below.
			e.printStackTrace();
		}
		// With no previous handler the exception stops here, and this code does not end the
		// process.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
