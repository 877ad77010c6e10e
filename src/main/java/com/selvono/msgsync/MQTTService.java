/*
 * Background service that owns the MQTT client wrapper. Each start request either subscribes a
 * topic, unsubscribes one, or runs a keep-alive check. The wrapper is created once per service
 * instance and disconnected when the service is destroyed.
 */
package com.selvono.msgsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selvono.msgsync.util.MqttUtils;

/**
 * 推送服务: 由 ServiceManager / KeepServiceAliveReceiver / 5分钟的闹钟启动,
 * 每次启动检查 MQTT 连接; 带 addTopic / deleteTopic 时订阅或退订该主题。
 */
public class MQTTService extends Service {

	private MqttUtils mqttUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		// 在创建时读取 msgSyncCenter 中的配置, 重新登录会先停止本服务再启动
		mqttUtils = new MqttUtils(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts a sticky service, and it is treated as a
		// keep-alive request.
		String addTopic = intent == null ? null : intent.getStringExtra("addTopic");
		String deleteTopic = intent == null ? null : intent.getStringExtra("deleteTopic");
		// When both extras are present, addTopic wins and deleteTopic is ignored.
		if (addTopic != null) {
			mqttUtils.subscribeToTopic(addTopic);
		} else if (deleteTopic != null) {
			mqttUtils.unsubscribeToTopic(deleteTopic);
		} else {
			mqttUtils.sendMessageKeepAlive();
		}
		// START_STICKY asks the system to recreate the service with a null intent after killing
		// it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mqttUtils.disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
