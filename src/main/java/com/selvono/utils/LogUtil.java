/*
 * Writes every message to logcat and, when its level is high enough, also stores it through LogDao
 * and broadcasts it as a new-log intent. Each public level method writes to Log first and then
 * calls a private log overload. The Throwable variants pass on the stack trace instead of the
 * message text. init must run before any message reaches the store, because log relies on the
 * context and DAO that it sets.
 */
package com.selvono.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvono.data.db.LogDao;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class LogUtil {
	
	/**
	 * Set by init from the build type and switched by startLog and stopLog; when it is false, only
	 * WARN and ERROR entries are stored and broadcast.
	 */
	public static boolean debug = false;
	
	private static Context ct = null;
	
	private static LogDao logDao = null;

	public static void init(Application app) {
		// 初始化debug标签
		if("test".equals(PubConstant.BUILD_VERSION_TYPE)){
			debug = true;
		}else{
			debug = false;
		}
		ct = app;
		logDao = new LogDao(ct);
	}
	
	public static void startLog(){
		debug = true;
	}
	
	public static void stopLog(){
		debug = false;
	}
	

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		log(Log.VERBOSE, tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
		log(Log.VERBOSE, tag, tr);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		log(Log.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
		log(Log.DEBUG, tag, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		log(Log.INFO, tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, msg, tr);
		log(Log.INFO, tag, tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		log(Log.WARN, tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
		log(Log.WARN, tag, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		log(Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		log(Log.ERROR, tag, tr);
	}

	public static void exception(Throwable tr) {
		Log.w("Exception", "", tr);
		log(Log.WARN, "Exception", tr);
	}
	
	/**
	 * Renders the full stack trace into a string so it can be stored and broadcast like any other
	 * message.
	 */
	private static void log(int level, String tag, Throwable tr){
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		tr.printStackTrace(printWriter);
		printWriter.close();
		log(level, tag, result.toString());
	}
	
	private static void log(int level, String tag, String msg){
		// Android levels run from VERBOSE 2 to ERROR 6, so with debug off an i() call still
		// reaches logcat but stops here, while w() and e() carry on.
		if(!debug && level < Log.WARN){
			return;
		}
		Date dt = new Date();
		LogDao.LogItem item = new LogDao.LogItem(level, dt.getTime(), tag, msg);
		logDao.save(item);
		Intent it = new Intent(PubConstant.ACTION_NEW_LOG);
		it.putExtra("time", dt.getTime());
		it.putExtra("level", level);
		it.putExtra("tag", tag);
		// Only the broadcast copy is capped at 500 characters; the row saved through the DAO keeps
		// the whole message.
		it.putExtra("msg", msg.length() > 500 ? msg.substring(0, 500) : msg);
		ct.sendBroadcast(it);
	}

}
