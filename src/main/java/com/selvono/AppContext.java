/*
 * Android application object that publishes itself as a static singleton, installs crash and log
 * handling, and wires the message sync center. It reads a push action from manifest meta-data and
 * registers a listener that turns an offline event into a local push message. The getters read
 * PreferenceUtils and fall back to built-in defaults, and clearHost deletes the stored values so
 * later reads return those defaults again.
 */
package com.selvono;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jomoo.imobile.R;

import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.receiver.PushMsgReceiver;
import com.selvono.utils.CrashHandler;
import com.selvono.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends Application {

	private static AppContext mInstance;

	public boolean mRestartTag;

	public static AppContext getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that getInstance returns this object to the setup code below and to
		// the listener.
		mInstance = this;
		CrashHandler.getInstance().init(this);
		LogUtil.init(this);
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String action = ai.metaData.getString("pushmsg.action");
			MsgSyncCenter.getInstance(this).setMsgCallback(action);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.exception(e);
		}
		// On dwline, a JSON object with a type, a localized message and a fixed title is built and
		// delivered through PushMsgReceiver as if it had been pushed.
		MsgSyncCenter.getInstance(this).addDwlineListener(new MsgSyncCenter.DwlineListener() {
			@Override
			public void dwline() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("type", "dwline");
					msg.put("message", getString(R.string.txt_mdm_offline));
					msg.put("title", "登录异常");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				PushMsgReceiver.mxmPush(mInstance, msg);
			}
		});
	}

	public static boolean isKilled = true;

	public String getAppHost() {
		// The stored value holds only host, port and path, so the scheme is prepended here;
		// getMqttServer's value carries its own scheme.
		return "http://" + PreferenceUtils.getInstance().getString("host_key",
				"imobile.example:20000/mxm");
	}

	public String getMchlHost() {
		return "http://" +PreferenceUtils.getInstance().getString("mchl_host_key",
				"203.0.113.10:10010/mchl/jsse");
	}

	public String getMqttServer() {
		return PreferenceUtils.getInstance().getString("mqtt_server_key",
				"tcp://203.0.113.10:17772");
	}

	public String getAppKey() {
		return PreferenceUtils.getInstance().getString("app_key_key",
				"YOUR_APP_KEY");
	}

	public String getFromSys() {
		return PreferenceUtils.getInstance().getString("from_sys_key",
				"DemoCorp");
	}

	/**
	 * After removal every getter above returns its default; the two xmpp keys are not read in this
	 * class.
	 */
	public void clearHost() {
		PreferenceUtils.getInstance().remove("host_key");
		PreferenceUtils.getInstance().remove("mchl_host_key");
		PreferenceUtils.getInstance().remove("xmpp_host_key");
		PreferenceUtils.getInstance().remove("xmpp_port_key");
		PreferenceUtils.getInstance().remove("app_key_key");
		PreferenceUtils.getInstance().remove("from_sys_key");
	}

}
