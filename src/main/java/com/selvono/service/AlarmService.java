/*
 * Runs a single in-process timer for the current user's earliest stored alarm. Each start command
 * rebuilds the timer from the database via AlarmManager.getNextAlarm. When the timer fires, the
 * alarm is removed and shown as a notification, and the next alarm is scheduled. The service stops
 * itself once no alarms remain.
 */
package com.selvono.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selvono.activity.AlertDialogActivity;
import com.selvono.utils.Util;
import com.selvono.utils.AlarmManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
	private Timer timer;
	private AlarmManager.AlarmItem curItem;

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		resetTimer();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The old timer is cancelled first so a restart never leaves two timers running.
	 */
	private void resetTimer() {
		if (timer != null) {
			timer.cancel();
		}

		curItem = AlarmManager.getNextAlarm(this);
		long timeSpan = 0;
		// Overdue alarms fire at once and are removed in this loop. With alarms due 10 s ago and
		// 60 s from now, the first fires, the second gives timeSpan 60000 and is rescheduled. An
		// empty table ends in stopSelf.
		while (timeSpan <= 0) {
			if (curItem == null) {
				stopSelf();
				return;
			}
			timeSpan = curItem.time - new Date().getTime();
			if (timeSpan <= 0) {
				timeup();
			}
			// Re-reading returns the same row when it was not fired, so curItem stays the one that
			// timeSpan was computed for.
			curItem = AlarmManager.getNextAlarm(this);
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeup();
				resetTimer();
			}
		}, timeSpan);
	}

	/**
	 * Removing the row first keeps getNextAlarm from returning this alarm again.
	 */
	private void timeup() {
		if (curItem == null) {
			return;
		}
		AlarmManager.remove(this, curItem.id);
		Intent intentAlert = new Intent(this, AlertDialogActivity.class);
		intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentAlert.putExtra("uri", "alarm");
		intentAlert.putExtra("title", "定时任务");
		intentAlert.putExtra("message", curItem.msg);

		 Util.notify(this, "alarm", "定时任务",curItem.msg, true);
	}

}
