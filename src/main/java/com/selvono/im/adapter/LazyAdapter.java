/*
 * Throttles list refreshes so that notifyDataSetChanged reaches the list at most once per 500 ms
 * of uptime. Calls that fall inside that window collapse into one delayed refresh.
 */
package com.selvono.im.adapter;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.BaseAdapter;

/**
 * 数据适配器, 延迟刷新
 */
public abstract class LazyAdapter extends BaseAdapter {

    private long lastNotifyTime;
    private Handler handler = new Handler();
    private boolean refresh;

    /** 多次刷新, 只显示最后一次 */
    @Override
    public void notifyDataSetChanged() {
        long cur = SystemClock.uptimeMillis();
        if(cur-lastNotifyTime>=500){
            refresh = false;
            lastNotifyTime = cur;
            super.notifyDataSetChanged();
        }else{
            // Only the first call in a window posts a refresh. For example, a refresh at 1000
            // followed by a call at 1200 posts for 300 ms, and the rerun at 1500 passes the check.
            if(!refresh){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, 500-(cur-lastNotifyTime));
            }
            refresh = true;
        }
    }
}
