/*
 * Small helpers that treat null strings as empty.
 */
package com.selvono.im.util;

/**
 * 字符串空值处理
 */
public class StringUtil {

	/** null 转为 "" */
	public static String doEmpty(String str) {
		return str == null ? "" : str;
	}

	/** null 或 "" */
	public static boolean empty(String str) {
		return str == null || str.length() == 0;
	}
}
