/*
 * Detects rapid repeated clicks by comparing each call with the time of the previous one, held in
 * static, process-wide state.
 */
package com.selvono.utils;

/**
 * 描述：通用工具
 */
public class CommonUtils {

    //最后一次点击的时间
    private static long lastClickTime;

    /**
     * 描述：是否是快速连续点击.
     *
     * @return the boolean
     */
    public static boolean isFastDoubleClick() {
        boolean isFastDouleClick = true;
        long time = System.currentTimeMillis();
        long timeInteval = time - lastClickTime;
        // Every call updates the stamp, so clicks at 0, 250 and 500 ms return false, true, true.
        // The first call returns false because lastClickTime starts at 0.
        if (timeInteval < 300) {
            lastClickTime = time;
            isFastDouleClick = true;
        } else {
            lastClickTime = time;
            isFastDouleClick = false;
        }
        return isFastDouleClick;
    }


}
