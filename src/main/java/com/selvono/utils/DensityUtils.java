package com.selvono.utils;

import android.content.Context;

public class DensityUtils {

	/**
	 * dp 转 px
	 */
	public static int dp2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
