/*
 * Returns the uppercase initial of the first character's pinyin, or "#" for an empty string or
 * anything that isn't A–Z after conversion, such as a digit.
 */
package com.garderex.PenPen.utils;

/**
 * 取首字母（大写 A~Z），汉字取拼音首字母，其它字符为 "#"
 */
public class FirstLetterUtil {

	public static String getFirstLetter(String str) {
		if (str.length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(PinyinUtils.getAlpha(str.substring(0, 1)).charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}
}
