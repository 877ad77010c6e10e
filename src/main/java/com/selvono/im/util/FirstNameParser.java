/*
 * Turns Chinese names into uppercase pinyin strings so contacts can be sorted and grouped by
 * initial.
 */
package com.selvono.im.util;

import com.selvono.utils.LogUtil;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * 姓名转拼音, 用于通讯录排序和首字母索引
 */
public class FirstNameParser {

	/**
	 * 姓名的全拼(大写), 汉字取第一个读音, 其它字符(及没有读音的汉字)原样保留; 如"张三" → "ZHANGSAN"。
	 * null 返回 ""
	 */
	public static String converFullName(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Uppercase, no tone marks, and ü written as V; for example, a name whose pinyin is lü
		// comes out as LV.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] pinyin = null;
			// Only characters in the basic CJK range U+4E00 to U+9FA5 are looked up; letters,
			// digits and rarer characters skip pinyin4j.
			if (c >= '\u4E00' && c <= '\u9FA5') {
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					LogUtil.exception(e);
				}
			}
			// Characters with several readings take the first one pinyin4j lists. Other characters
			// are uppercased as they are, so "Li李" becomes "LILI".
			sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c).toUpperCase(Locale.US));
		}
		return sb.toString();
	}
}
