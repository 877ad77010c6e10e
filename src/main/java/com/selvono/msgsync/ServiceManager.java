/*
 * Controls MQTTService through the "msgSyncCenter" preferences it shares with MsgSyncCenter.
 * initConfig stores the connection settings, startService restarts the service and schedules a
 * repeating alarm, and stopService stops it and cancels that alarm. The topic methods send
 * commands as intent extras. The USER_LOGOUT flag written here is the one MsgSyncCenter.isLogined
 * checks.
 */
package com.selvono.msgsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * 功能：服务管理类
 */
public final class ServiceManager {

    private SharedPreferences sp;
    private Context ct;


    public ServiceManager(final Context context) {
        this.ct = context;
        sp = context.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
    }

    /**
     * 初始化配置
     *
     * @param mqttServer mqtt 服务器地址
     * @param mqttUserId mqtt 用户名
     * @param deviceId   设备id
     * @param appkey     appkey
     */
    public void initConfig(String mqttServer, String mqttUserId, String deviceId, String appkey) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.putString("MQTT_ADDRESS", mqttServer);
        edit.putString("MQTT_USERID", mqttUserId);
        edit.putString("DEVICE_ID", deviceId);
        edit.putString("APP_APPKEY", appkey);
        edit.commit();
    }

    /**
     * 开启服务
     */
    public void startService() {
        // Stopping first cancels any earlier alarm and service, so a repeated start begins from a
        // clean state; USER_LOGOUT is then cleared.
        stopService();
        sp.edit().putBoolean("USER_LOGOUT", false).commit();
        final Thread serviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final AlarmManager manager = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
                final long triggerAtTime = SystemClock.elapsedRealtime();
                final Intent i = new Intent(ct, MQTTService.class);

                ct.startService(i);

                final PendingIntent pendingIntent = PendingIntent.getService(ct, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // Fires at once, then every 5 minutes (1000*60*5 = 300000 ms) of elapsed time
                // without waking the device, re-sending the start intent each time.
                manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, 1000 * 60 * 5, pendingIntent);
            }
        });
        serviceThread.start();
    }

    /**
     * 添加推送topic
     *
     * @param topic the topic
     */
    public void addTopic(String topic) {
        final Intent it = new Intent(ct, MQTTService.class);
        final Bundle b = new Bundle();
        b.putString("addTopic", topic);
        it.putExtras(b);
        ct.startService(it);
    }

    /**
     * 删除推送topic
     *
     * @param topic the topic
     */
    public void deleteTopic(String topic) {
        final Intent it = new Intent(ct, MQTTService.class);
        final Bundle b = new Bundle();
        b.putString("deleteTopic", topic);
        it.putExtras(b);
        ct.startService(it);
    }

    /**
     * 停止服务
     */
    public void stopService() {
        sp.edit().putBoolean("USER_LOGOUT", true).commit();
        // 关闭mqtt service
        ct.stopService(new Intent(ct, MQTTService.class));
        // alarm
        final AlarmManager manager = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
        final Intent i = new Intent(ct, MQTTService.class);
        // Same request code 0 and same intent as in startService, so this PendingIntent matches
        // the scheduled alarm and cancel removes it.
        final PendingIntent pendingIntent = PendingIntent.getService(ct, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }

}
