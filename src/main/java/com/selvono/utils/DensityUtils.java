/*
 * Converts dp to pixels by delegating to Util.dip2px, which rounds to the nearest pixel.
 */
package com.selvono.utils;

import android.content.Context;

public class DensityUtils {

	/**
	 * dp 转 px
	 */
	public static int dp2px(Context context, int dp) {
		return Util.dip2px(context, dp);
	}
}
