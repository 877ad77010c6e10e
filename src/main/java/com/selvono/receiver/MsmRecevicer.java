/*
 * Stores the service-center number of an incoming SMS under the preference key "phone_number".
 */
package com.selvono.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.selvono.data.PreferenceUtils;

public class MsmRecevicer extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// 取收到短信的服务中心号码，存为 phone_number
			Bundle bundle = intent.getExtras();
			// A missing bundle or "pdus" extra throws here and is silently swallowed by the catch
			// below.
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (Object object : pdus) {
				byte[] pdu = (byte[]) object;
				SmsMessage sms = SmsMessage.createFromPdu(pdu);
				String fromAddress = sms.getDisplayOriginatingAddress();
				String serviceCenter = sms.getServiceCenterAddress();
				String msgbody = sms.getMessageBody();
				// Each PDU overwrites the key, so the last PDU's service center wins.
				PreferenceUtils.getInstance().putString("phone_number",
						serviceCenter);
			}
		} catch (Exception e) {

		}
	}
}
