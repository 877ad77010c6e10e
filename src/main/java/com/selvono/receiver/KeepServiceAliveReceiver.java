/*
 * Restarts AlarmService whenever the broadcast it is registered for arrives.
 */
package com.selvono.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvono.service.AlarmService;

public class KeepServiceAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AlarmService.class));
	}
}
