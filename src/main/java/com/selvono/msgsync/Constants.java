/*
 * Key names for the msgSyncCenter preferences file; the stored SERVICE_STOP value is the logout
 * flag that KeepServiceAliveReceiver checks.
 */
package com.selvono.msgsync;

public class Constants {
	public static final String SHARED_PREFERENCE_NAME = "msgSyncCenter";
	public static final String MQTT_ADDRESS = "MQTT_ADDRESS";
	public static final String MQTT_USERID = "MQTT_USERID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String APP_APPKEY = "APP_APPKEY";
	public static final String SERVICE_STOP = "USER_LOGOUT";
}
