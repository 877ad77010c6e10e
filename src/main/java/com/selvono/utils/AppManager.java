/*
 * Keeps one process-wide list of open activities so they can be finished together, optionally
 * stopping the push service or killing the process. addActivity registers screens and prunes those
 * already finishing. finishAllActivity takes a snapshot of the list and clears it under the lock,
 * then finishes the activities outside the lock, and AppExit builds on it. startActivity adds
 * FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selvono.AppContext;
import com.selvono.msgsync.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理：记录打开的界面，用于统一结束或退出应用
 */
public class AppManager {

	private static final AppManager instance = new AppManager();

	private final List<Activity> activityStack = new ArrayList<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	/**
	 * 添加 Activity 到栈（同一个只记一次，已结束的顺便移除）
	 */
	public synchronized void addActivity(Activity activity) {
		// The loop walks backwards so that removing index i does not shift the entries still to be
		// checked.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i).isFinishing()) {
				activityStack.remove(i);
			}
		}
		// contains compares with equals, so registering the same activity twice keeps a single
		// entry.
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * 启动界面；非 Activity 的 Context 需要新建任务栈
	 */
	public void startActivity(Context context, Intent intent) {
		// Starting an activity from a non-Activity context, such as the application, needs a new
		// task; without the flag the platform throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 结束所有 Activity
	 *
	 * @param stopService 是否同时停止消息推送服务
	 */
	public void finishAllActivity(boolean stopService) {
		List<Activity> list;
		// Finishing happens outside the lock on a copy, so the lock is held only briefly and other
		// threads can call addActivity meanwhile.
		synchronized (this) {
			list = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		if (stopService) {
			new ServiceManager(AppContext.getInstance()).stopService();
		}
	}

	/**
	 * 退出应用：结束所有界面
	 *
	 * @param isKill 为 true 时停止推送服务并结束进程（如设备被清除）
	 */
	public void AppExit(Context context, boolean isKill) {
		// false is passed here because the service is stopped below only when the process is also
		// killed, using the caller's context.
		finishAllActivity(false);
		if (isKill) {
			new ServiceManager(context).stopService();
			// Ends the current process straight after the service is stopped; nothing after this
			// line runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
