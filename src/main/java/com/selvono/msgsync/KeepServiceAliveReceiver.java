/*
 * Starts MQTTService on every broadcast it receives unless the stored SERVICE_STOP flag is set. On
 * connectivity changes, it first reports the active network to UserCollection.netstate.
 */
package com.selvono.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvono.msgsync.util.UserCollection;

public class KeepServiceAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A missing flag counts as logged out, so nothing starts until the flag is stored as
		// false.
		boolean logout = sp.getBoolean(Constants.SERVICE_STOP, true);
		if (logout) {
			// 保活服务，用户退出就不再保活
			return;
		}
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conn.getActiveNetworkInfo();
			// With no active network, the reported type is "error".
			String netType = ni == null ? "error" : ni.toString();
			UserCollection.netstate(context, netType);
		}
		Intent service = new Intent(context, MQTTService.class);
		context.startService(service);
	}
}
