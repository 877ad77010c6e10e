/*
 * Static helpers for the messaging screens. They size a list view to its full content, read an
 * audio file's length with a temporary media player, and hand SMS, phone call and email tasks to
 * other apps through intents. The methods keep no state and do not call each other.
 */
package com.selvono.im.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.utils.LogUtil;
import com.selvono.widget.AlertDialogEx;

public class IMPubUtil {
    /**
     * 动态设置listview的高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // Each row is built fresh with no recycled view and measured with both specs 0,
                // which is MeasureSpec.UNSPECIFIED, so the row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows: three rows of 40 px with a 2 px divider give 120 + 2
            // × 2 = 124 px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * 获取语音录音的时长
     *
     * @param url
     * @return 单位毫秒
     */
    public static int getVoiceTime(String url) {
        int duration = 0;
        MediaPlayer mp = null;
        try {
            if (url == null || "".equals(url)) {
                return 0;
            } else {
                // prepare() loads the source synchronously, so the calling thread blocks until the
                // duration is known; any failure is logged and leaves the result at 0.
                mp = new MediaPlayer();
                mp.setDataSource(url);
                mp.prepare();
                duration = mp.getDuration();//获取播放长度
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        } finally {
            if (mp != null) {
                // Runs on every path, so the player is released even after a failure.
                mp.release();
            }
        }
        return duration;
    }
    
    /**
     * 通过短信方式发送信息
     * @param ct
     * @param smsto 短信接收方手机号码
     */
    public static void openMsg(Context ct,String smsto){
        Uri uri = Uri.parse("smsto:"+smsto);  
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
        // The body extra is set to empty text, so the SMS app gets no preset message, only the
        // recipient.
        it.putExtra("sms_body", ""); 
        ct.startActivity(it); 
    }

    /**
     * 调用拨打电话：ACTION_CALL
     * @param ct 上下文
     * @param number 电话号
     */
    public static void callPhone(Context ct,final String number) {
    	final String[] telNum;
    	// Several numbers may be joined by the full-width comma (U+FF0C); each piece becomes one
    	// untrimmed dialog item.
    	if(number.contains("，")){
    		telNum = number.split("，");
    	}else{
    		telNum = new String[]{number};
    	}
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
		builder.setTitle(ct.getResources().getString(R.string.txt_please_select_phone)).setItems(telNum, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	// ACTION_CALL places the call directly instead of opening the dialer, which on
		    	// Android needs the CALL_PHONE permission.
		    	Intent phoneIntent = new Intent("android.intent.action.CALL",
		    			Uri.parse("tel:" + telNum[which]));
		    	//启动
		    	ct.startActivity(phoneIntent);
			}
		});
		Dialog dialogs = builder.create();
		dialogs.setCancelable(true);
		dialogs.setCanceledOnTouchOutside(true);
		dialogs.show();
    }
    
	
	/**
	 * @Function: com.selvono.im.util.IMPubUtil.openEmail
	 * @Description: 打开邮箱发送邮件
	 * 
	 * @param ct
	 * @param recemail 接收邮箱地址
	 * @param emailtitle 邮件主题
	 * @param emailcontent 邮件内容
	 */
	public static void openEmail(Context ct,String recemail,String emailtitle,String emailcontent){
		Uri uri = Uri.parse("mailto:"+recemail);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, emailtitle);
		intent.putExtra(Intent.EXTRA_TEXT, emailcontent);
		// Wrapped in a chooser titled from a string resource, so the user picks the mail app each
		// time.
		ct.startActivity(Intent.createChooser(intent, ct.getString(R.string.select_mail_app)));
	}
}
