/*
 * Holds the chat panel's emoticon pages as four pairs of parallel arrays: the drawable id at index
 * i of an image array belongs to the bracketed name at index i of the matching name array. Each
 * page ends with the delete button drawable, paired with "[delete]". The arrays are public, static
 * and mutable, so a change made by any caller is seen by all the others. replaceStrings builds a
 * new name array from a second array and leaves out the last entry.
 */
package com.selvono.im.util;

import cn.jomoo.imobile.R;

public class Expressions {
	// 聊天界面显示自定义表情
	public static int[] functionImgs = {};
	/**
	 * First page, 24 entries: faces f000 to f022, then the delete icon. Its length and order must
	 * match expressionImgNames, because lookups go by index.
	 */
	public static int[] expressionImgs = { R.drawable.k_n_d_f000,
		R.drawable.k_n_d_f001, R.drawable.k_n_d_f002,
		R.drawable.k_n_d_f003, R.drawable.k_n_d_f004, R.drawable.k_n_d_f005,
		R.drawable.k_n_d_f006, R.drawable.k_n_d_f007, R.drawable.k_n_d_f008,
		R.drawable.k_n_d_f009, R.drawable.k_n_d_f010, R.drawable.k_n_d_f011,
		R.drawable.k_n_d_f012, R.drawable.k_n_d_f013, R.drawable.k_n_d_f014,
		R.drawable.k_n_d_f015, R.drawable.k_n_d_f016, R.drawable.k_n_d_f017,
		R.drawable.k_n_d_f018, R.drawable.k_n_d_f019, R.drawable.k_n_d_f020,
		R.drawable.k_n_d_f021, R.drawable.k_n_d_f022, R.drawable.btn_chat_delete_nomal};
	public static String[] expressionImgNames = { "[k_n_d_f000]",
		"[k_n_d_f001]", "[k_n_d_f002]",
		"[k_n_d_f003]", "[k_n_d_f004]", "[k_n_d_f005]", "[k_n_d_f006]",
		"[k_n_d_f007]", "[k_n_d_f008]", "[k_n_d_f009]", "[k_n_d_f010]",
		"[k_n_d_f011]", "[k_n_d_f012]", "[k_n_d_f013]", "[k_n_d_f014]",
		"[k_n_d_f015]", "[k_n_d_f016]", "[k_n_d_f017]", "[k_n_d_f018]",
		"[k_n_d_f019]", "[k_n_d_f020]", "[k_n_d_f021]", "[k_n_d_f022]",
		"[delete]"};

	/**
	 * Second page, 24 entries: f023 to f045 plus delete, paired index by index with
	 * expressionImgNames1.
	 */
	public static int[] expressionImgs1 = {R.drawable.k_n_d_f023,  R.drawable.k_n_d_f024, R.drawable.k_n_d_f025,
		R.drawable.k_n_d_f026,  R.drawable.k_n_d_f027, R.drawable.k_n_d_f028,
		R.drawable.k_n_d_f029,  R.drawable.k_n_d_f030, R.drawable.k_n_d_f031,
		R.drawable.k_n_d_f032,  R.drawable.k_n_d_f033, R.drawable.k_n_d_f034,
		R.drawable.k_n_d_f035,  R.drawable.k_n_d_f036, R.drawable.k_n_d_f037,
		R.drawable.k_n_d_f038,  R.drawable.k_n_d_f039, R.drawable.k_n_d_f040,
		R.drawable.k_n_d_f041,  R.drawable.k_n_d_f042, R.drawable.k_n_d_f043,
		R.drawable.k_n_d_f044,  R.drawable.k_n_d_f045, R.drawable.btn_chat_delete_nomal};
	public static String[] expressionImgNames1 ={"[k_n_d_f023]", "[k_n_d_f024]", "[k_n_d_f025]", "[k_n_d_f026]", "[k_n_d_f027]", "[k_n_d_f028]", "[k_n_d_f029]", "[k_n_d_f030]",
		"[k_n_d_f031]", "[k_n_d_f032]", "[k_n_d_f033]", "[k_n_d_f034]", "[k_n_d_f035]", "[k_n_d_f036]", "[k_n_d_f037]", "[k_n_d_f038]", "[k_n_d_f039]",
		"[k_n_d_f040]", "[k_n_d_f041]", "[k_n_d_f042]", "[k_n_d_f043]", "[k_n_d_f044]", "[k_n_d_f045]", "[delete]"};

	/**
	 * Third page, 24 entries: f046 to f068 plus delete, paired with expressionImgNames2.
	 */
	public static int[] expressionImgs2 = {R.drawable.k_n_d_f046,  R.drawable.k_n_d_f047, R.drawable.k_n_d_f048,
		R.drawable.k_n_d_f049,  R.drawable.k_n_d_f050, R.drawable.k_n_d_f051,
		R.drawable.k_n_d_f052,  R.drawable.k_n_d_f053, R.drawable.k_n_d_f054,
		R.drawable.k_n_d_f055,  R.drawable.k_n_d_f056, R.drawable.k_n_d_f057,
		R.drawable.k_n_d_f058,  R.drawable.k_n_d_f059, R.drawable.k_n_d_f060,
		R.drawable.k_n_d_f061,  R.drawable.k_n_d_f062, R.drawable.k_n_d_f063,
		R.drawable.k_n_d_f064,  R.drawable.k_n_d_f065, R.drawable.k_n_d_f066,
		R.drawable.k_n_d_f067,  R.drawable.k_n_d_f068, R.drawable.btn_chat_delete_nomal};
	public static String[] expressionImgNames2 ={"[k_n_d_f046]", "[k_n_d_f047]", "[k_n_d_f048]", "[k_n_d_f049]", "[k_n_d_f050]", "[k_n_d_f051]", "[k_n_d_f052]", "[k_n_d_f053]",
		"[k_n_d_f054]", "[k_n_d_f055]", "[k_n_d_f056]", "[k_n_d_f057]", "[k_n_d_f058]", "[k_n_d_f059]", "[k_n_d_f060]", "[k_n_d_f061]", "[k_n_d_f062]",
		"[k_n_d_f063]", "[k_n_d_f064]", "[k_n_d_f065]", "[k_n_d_f066]", "[k_n_d_f067]", "[k_n_d_f068]", "[delete]"};

	/**
	 * The last page is shorter, with 18 entries: f069 to f085 plus delete, so a grid built from it
	 * has 18 cells rather than 24.
	 */
	public static int[] expressionImgs3 = {R.drawable.k_n_d_f069,  R.drawable.k_n_d_f070, R.drawable.k_n_d_f071,
		R.drawable.k_n_d_f072,  R.drawable.k_n_d_f073, R.drawable.k_n_d_f074,
		R.drawable.k_n_d_f075,  R.drawable.k_n_d_f076, R.drawable.k_n_d_f077,
		R.drawable.k_n_d_f078,  R.drawable.k_n_d_f079, R.drawable.k_n_d_f080,
		R.drawable.k_n_d_f081,  R.drawable.k_n_d_f082, R.drawable.k_n_d_f083,
		R.drawable.k_n_d_f084,  R.drawable.k_n_d_f085,R.drawable.btn_chat_delete_nomal };
	public static String[] expressionImgNames3 ={"[k_n_d_f069]", "[k_n_d_f070]", "[k_n_d_f071]", "[k_n_d_f072]", "[k_n_d_f073]", "[k_n_d_f074]", "[k_n_d_f075]", "[k_n_d_f076]",
		"[k_n_d_f077]", "[k_n_d_f078]", "[k_n_d_f079]", "[k_n_d_f080]", "[k_n_d_f081]", "[k_n_d_f082]", "[k_n_d_f083]", "[k_n_d_f084]", "[k_n_d_f085]", "[delete]"};
	
	//对表情name进行替换
	public static String[] replaceStrings(String[] str, String[] str2) {
		// The result is one entry shorter than str, so the trailing entry is left out; on these
		// pages that is the delete item, and a 24-entry page gives 23. An empty str makes the size
		// -1 and throws NegativeArraySizeException, and str2 must hold at least str.length - 1
		// entries.
		String[] newStr = new String[str.length - 1];
		for (int i = 0; i < newStr.length; i++) {
			// Replacing a whole string with another always yields the replacement, so each slot
			// ends up as str2[i]. str[i] only has to be non-null.
			newStr[i] = str[i].replace(str[i], str2[i]);
		}
		return newStr;

	}
}
