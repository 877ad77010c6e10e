/*
 * Produces a millisecond-resolution timestamp string used to build file names.
 */
package com.selvono.im.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 生成文件名用的时间串
 */
public class DateUtil {

	/** 当前时间, 如 20240102150405123 (到毫秒, 可用于文件名) */
	public static String CurTime2Str() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
}
