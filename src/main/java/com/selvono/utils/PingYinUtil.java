/*
 * Turns the first character of a string into an uppercase pinyin form, using pinyin4j. getPingYin
 * gives the whole toneless syllable of a leading Chinese character. converterToFirstSpell gives
 * only that syllable's first letter. Other characters pass through uppercased, and only the first
 * character of the input is ever looked at.
 */
package com.selvono.utils;

import android.annotation.SuppressLint;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@SuppressLint("DefaultLocale")
public class PingYinUtil {
	/**
	 * * 获取字符串首字的拼音（大写），非汉字字符不转换
	 * 
	 * @param inputString
	 *            汉字串
	 * @return 汉语拼音
	 */

	public static String getPingYin(String inputString) {

		// "#" is passed back as it is; any other input is cut to its first character, so an empty
		// string throws here.
		if ("#".equals(inputString)) {
			return "#";
		}
		inputString = inputString.substring(0, 1);
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, and the toneless lowercase result is uppercased at the end, so 张
		// gives ZHANG.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		char[] input = inputString.trim().toCharArray();
		String output = "";

		if (input != null && input.length > 0) {
			if (((input[0] > 'a') && (input[0] < 'z'))
					|| ((input[0] > 'A') && (input[0] < 'Z'))) {
				output = String.valueOf(input[0]).toLowerCase();
			} else {
				try {

					for (int i = 0; i < input.length; i++) {
						// Characters in the range U+4E00 to U+9FA5 take the first reading pinyin4j
						// returns, which matters for characters with several readings; other
						// characters are copied as they are.
						if (java.lang.Character.toString(input[i]).matches(
								"[\\u4E00-\\u9FA5]+")) {
							// 如果是中文
							String[] pinyins = PinyinHelper
									.toHanyuPinyinStringArray(input[i], format);
							output += pinyins[0];

						} else
							output += java.lang.Character.toString(input[i]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					LogUtil.exception(e);
				}
			}
		}

		return output.toUpperCase();
	}

	/**
	 * * 汉字转换为汉语拼音首字母，英文字符不变
	 * 
	 * @param chines
	 *            汉字
	 * @return 拼音
	 */
	public static String converterToFirstSpell(String chines) {
		String pinyinName = "";
		try {
			chines = chines.substring(0, 1);
			char[] nameChar = chines.toCharArray();
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();

			defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			for (int i = 0; i < nameChar.length; i++) {
				// 这里时为了区别非中文字符的
				if (nameChar[i] > 128) {
					if (nameChar == null) {
						return "";
					}
					try {
						if (nameChar.length == 0) {
							return "";
						}

						pinyinName += PinyinHelper
								.toHanyuPinyinStringArray(nameChar[i],
										defaultFormat)[0].charAt(0);
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						LogUtil.exception(e);
					}
				} else {
					pinyinName += nameChar[i];
				}
			}
			return pinyinName.toUpperCase();
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		System.out.println("返回数据有格式不符合:" + chines + " 应该是个汉字或拼音");

		return "#";
	}
}
