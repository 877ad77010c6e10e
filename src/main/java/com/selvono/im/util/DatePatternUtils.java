/*
 * Formats and compares chat timestamps that travel as "yyyy-MM-dd HH:mm:ss" strings. Every method
 * builds its own SimpleDateFormat on each call, so no formatter is shared between threads.
 * getFormatTime(String) parses the text and hands the Date to getFormatTime(Date), which picks a
 * label relative to the device's current time. The remaining methods parse the same pattern and
 * then reformat the text, compare calendar days or compare millisecond gaps, logging through
 * LogUtil and falling back to a default when parsing fails.
 */
package com.selvono.im.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.selvono.utils.LogUtil;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePatternUtils {
	/**
	 * 获取当前时间方法 Returns String
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate() {
		// Uses the device's default time zone and locale and the same pattern every parser here
		// expects, so the output can be passed back to them.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String temp = format.format(date);
		return temp;
	}

	// 对聊天内容时间格式做修饰
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTime(String time) {
		String nowTime;
		// Null and empty input both give an empty label.
		if (TextUtils.isEmpty(time)) {
			nowTime = "";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			ParsePosition pos = new ParsePosition(0);
			// The ParsePosition overload returns null instead of throwing when the text does not
			// match; such a time is shown as given.
			Date trialTime = formatter.parse(time, pos);
			nowTime = trialTime == null ? time : getFormatTime(trialTime);
		}
		return nowTime;
	}
	
	// 对聊天内容时间格式做修饰
		public static String getFormatTime(Date trialTime) {
			String nowTime;
			Calendar trial = Calendar.getInstance();
			trial.setTime(trialTime);
			Calendar now = Calendar.getInstance();
			Date nowDate = new Date();
			now.setTime(nowDate);
			// Labels get shorter as the time gets closer. A different year gives the full date
			// with minutes. The same year but a different month, or more than two days back within
			// the month, gives month-day and minutes. Example: now is the 20th and the message is
			// from the 17th, so 20 - 17 = 3 > 2 and the MM-dd HH:mm form is used.
			if (trial.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				nowTime = sdf.format(trialTime);
			} else if (trial.get(Calendar.MONTH) != now.get(Calendar.MONTH)
					|| now.get(Calendar.DAY_OF_MONTH)
							- trial.get(Calendar.DAY_OF_MONTH) > 2) {
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				nowTime = sdf.format(trialTime);
			} else {
				// A day difference of 2 or 1 gives the "前天" or "昨天" label, then a space and HH:mm.
				if (now.get(Calendar.DAY_OF_MONTH)
						- trial.get(Calendar.DAY_OF_MONTH) == 2) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					nowTime = "前天" + " " + sdf.format(trialTime);
				} else if (now.get(Calendar.DAY_OF_MONTH)
						- trial.get(Calendar.DAY_OF_MONTH) == 1) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					nowTime = "昨天" + " " + sdf.format(trialTime);
				} else {
					// On the same day and in the same hour the label is the minute gap. For
					// example, now 14:25 and message 14:10 give "15分前". A gap of 0 or less gives
					// "刚刚".
					if (now.get(Calendar.HOUR_OF_DAY) == trial
							.get(Calendar.HOUR_OF_DAY)) {
						int times = now.get(Calendar.MINUTE)
								- trial.get(Calendar.MINUTE);
						if (times <= 0) {
							nowTime = "刚刚";
						} else {
							nowTime = times + "分前";
						}
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						int nowMinute = now.get(Calendar.MINUTE);
						int trialMinute = trial.get(Calendar.MINUTE);
						int minuteDiff = nowMinute - trialMinute;
						int hour = now.get(Calendar.HOUR_OF_DAY)
								- trial.get(Calendar.HOUR_OF_DAY);
						// The borrow turns 10:50 to 12:10 into 1 hour 20 minutes, but hour and minuteDiff
						// are not used by the returned text.
						if (minuteDiff < 0) {
							hour = hour - 1;
							minuteDiff = minuteDiff + 60;
						}
						// On the same day but in another hour, "今天" is followed directly by HH:mm,
						// without the space the day labels use.
						nowTime = "今天" + sdf.format(trialTime);
					}

				}
			}
			return nowTime;
		}

	/**
	 * 将字符串转化为Date
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date parseDate(String time) {
		// The current time is returned for null or empty input, and it also stays the result when
		// parsing fails, because the catch leaves date unchanged.
		Date date = new Date(System.currentTimeMillis());
		if (time == null || "".equals(time)) {
			return date;
		}
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return date;
	}
	
	// 只保留聊天时间的日期部分
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTimeForDay(String time) {
		SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df_day = new SimpleDateFormat("yyyy-MM-dd");
		String nextDayStr = "";
		try {
			// Drops the time of day. A parse failure is logged and the empty string is returned.
			Date lastDay = df_date.parse(time);
			nextDayStr = df_day.format(lastDay);
			return nextDayStr;
		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return nextDayStr;
	}

	// 规范化日期时间格式
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTimeForAMPM(String time) {
		SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nextDayStr = "";
		try {
			// Parsing and then formatting with the same pattern rewrites the text in padded form;
			// for example, a time part of 9:3:7 comes back as 09:03:07. On failure the result is
			// empty.
			Date lastDay = df_date.parse(time);
			nextDayStr = df_date.format(lastDay);

		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return nextDayStr;
	}

	/**
	 * 判断两条聊天时间是否在同一天
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean isSameDay(String lastMsgTime,
			String thisMsgTime) {
		SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df_day = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date lastDay = df_date.parse(lastMsgTime);
			Date nextDay = df_date.parse(thisMsgTime);
			// Two times match when their yyyy-MM-dd text is equal, so 00:00:00 and 23:59:59 of one
			// day count as the same day. Any parse failure gives false.
			String lastDayStr = df_day.format(lastDay);
			String nextDayStr = df_day.format(nextDay);
			if (lastDayStr.equals(nextDayStr)) {
				return true;
			}
		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return false;
	}

	/**
	 * 判断两条聊天时间间隔是否在一分钟内
	 */
	public static boolean isWithinOneMinute(String lastMsgTime,
			String thisMsgTime) {
		Date lastTime = new Date();
		Date thisTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			long lastTimeL = formatter.parse(lastMsgTime).getTime();
			long thisTimeL = formatter.parse(thisMsgTime).getTime();

			lastTime.setTime(lastTimeL);
			thisTime.setTime(thisTimeL);
			// Only thisMsgTime minus lastMsgTime is compared with 60000 ms, inclusive. A gap of
			// exactly 60 s returns true, and a negative gap, where thisMsgTime is earlier, also
			// passes.
			long difference = 60 * 1000;
			if (thisTime.getTime() - lastTime.getTime() <= difference) {
				return true;
			}
			return false;
		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return false;

	}

}
