/*
 * Shows a date/time picker for a web page and returns the chosen value to a named JavaScript
 * function. setKndTime reads the format, the initial value and optional bounds from JSON,
 * normalizes their separators, and drops the bounds when they are inverted. It then opens
 * DateTimePickerDialog, whose listener formats the picked fields according to getDateType. The
 * listener hands the resulting JSON to callBackHtml, which posts a javascript: URL to the web view
 * through mHandler. mTagID is shared between the call and the later listener, so it always holds
 * the tagID of the most recent call.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.DateTimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFunc {
    private Handler mHandler = null;
    private WebViewActivity.IfWebLoad mWebView = null;
    /**
     * Written by each setKndTime call and read when a value is picked, then echoed back so the
     * page can tell which field the result belongs to.
     */
    private String mTagID;
    private Context mContext;

    public CalendarFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
        this.mContext = context;
        this.mHandler = handler;
        this.mWebView = webView;
    }

    @JavascriptInterface
    public void setKndTime(String jsonStr) {
        LogUtil.d("HTML5", "calendarfunc.setKndTime(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "setKndTime", "日期控件");
        // Drops a call that follows the previous one too quickly, so a double tap does not open
        // two pickers.
        if (CommonUtils.isFastDoubleClick()) return;
        try {
            JSONObject json = new JSONObject(jsonStr);
            mTagID = json.optString("tagID");
            final String sCallback = json.optString("sCallback");
            String fCallback = json.optString("fCallback");
            // Colons and slashes become dashes so getDateType only has to match one spelling, e.g.
            // "HH:mm" becomes "HH-mm" (type 4) and "yyyy/MM/dd" becomes "yyyy-MM-dd" (type 1).
            final String format = json.optString("format").replaceAll(":", "-").replaceAll("/", "-");
            String initDTime = json.optString("initDTime").replaceAll(":", "-").replaceAll("/", "-");
            String kndMaxTime = json.optString("kndMaxTime").replaceAll(":", "-").replaceAll("/", "-");
            String kndMinTime = json.optString("kndMinTime").replaceAll(":", "-").replaceAll("/", "-");
            int minInterval = json.optInt("minInterval", 0);
            if (!TextUtils.isEmpty(kndMaxTime) && !TextUtils.isEmpty(kndMinTime)) {
                // Stripping dashes, spaces and colons leaves only the digits, so two "yyyy-MM-dd
                // HH-mm" values compare as 12-digit numbers; the comparison is meaningful only
                // when both bounds use the same layout.
                long max = Long.valueOf(kndMaxTime.replaceAll("[-\\s:]", ""));
                long min = Long.valueOf(kndMinTime.replaceAll("[-\\s:]", ""));
                if (max < min) {
                    ToastUtil.showToast(mContext, "格式错误,时间最大值小于最小值,已取消最大最小限制!");
                    // Both bounds are cleared together, so the picker opens with no limits at all
                    // rather than with one side only.
                    kndMaxTime = null;
                    kndMinTime = null;
                }
            }
            DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, format, initDTime, kndMaxTime, kndMinTime, minInterval, new DateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                    String str = "";
                    String s_year = year + "";
                    // Pads single-digit fields to two characters, e.g. 7 becomes "07" while 12
                    // stays "12".
                    String s_monthOfYear = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";
                    String s_dayOfMonth = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
                    String s_hourOfDay = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                    String s_minute = minute < 10 ? "0" + minute : minute + "";
                    int type = getDateType(format);
                    switch (type) {
                        // Type 0 is also the fallback for any unrecognized format and returns date
                        // and time; the time part uses ":" even though the incoming format had its
                        // colons turned into dashes.
                        case 0:
                            str = s_year + "-" + s_monthOfYear + "-" + s_dayOfMonth + " " + s_hourOfDay + ":" + s_minute;
                            break;
                        case 1:
                            str = s_year + "-" + s_monthOfYear + "-" + s_dayOfMonth;
                            break;
                        case 2:
                            str = s_year + "-" + s_monthOfYear;
                            break;
                        case 3:
                            str = s_monthOfYear + "-" + s_dayOfMonth;
                            break;
                        case 4:
                            str = s_hourOfDay + ":" + s_minute;
                            break;
                        case 5:
                            str = s_year;
                            break;
                    }
                    JSONObject backJson = new JSONObject();
                    try {
                        backJson.put("result", str);
                        backJson.put("tagID", mTagID);
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }
                    // Both values are strings, so the page receives an object shaped like
                    // {"result":"...","tagID":"..."}.
                    callBackHtml(sCallback, backJson.toString());
                }
            });
            dialog.show();
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * Posting through mHandler moves loadUrl off the JavaScript bridge thread; the JSON is inlined
     * as the call's object argument, with each escaped "\/" turned back into "/".
     */
    private void callBackHtml(final String sCallback, final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    String url = "javascript:" + sCallback + "(" + result.replaceAll("\\\\/", "/") + ")";
                    mWebView.loadUrl(url);
                    LogUtil.d("HTML5", url);
                }
            }
        });
    }

    /**
     * Matches the normalized format case-insensitively; anything else, including an empty format,
     * maps to 0.
     */
    private int getDateType(String formatTime) {
        int result;
        if ("yyyy-MM-dd".equalsIgnoreCase(formatTime)) {
            result = 1;
        } else if ("yyyy-MM".equalsIgnoreCase(formatTime)) {
            result = 2;
        } else if ("MM-dd".equalsIgnoreCase(formatTime)) {
            result = 3;
        } else if ("HH-mm".equalsIgnoreCase(formatTime)) {
            result = 4;
        } else if ("yyyy".equalsIgnoreCase(formatTime)) {
            result = 5;
        } else {
            result = 0;
        }
        return result;
    }

}
