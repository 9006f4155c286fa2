/*
 * Converts Chinese characters to pinyin through pinyin4j, using one shared output format set once
 * in the static block: lowercase, no tones, ü written as v. toPinyin handles a single char and
 * returns null when it has no reading. getAlpha keeps each reading's first letter and getPingYin
 * the whole reading, and both copy other chars unchanged.
 */
package com.garderex.PenPen.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、不带声调），非汉字原样保留
 */
public class PinyinUtils {

	private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With WITH_V, ü is written as v, e.g. lü becomes lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 一个字的拼音（多音字取第一个），不是汉字返回 null
	 */
	private static String toPinyin(char c) {
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pinyins != null && pinyins.length > 0) {
				return pinyins[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 每个字的首字母，如 "张三abc" 得到 "zsabc"
	 */
	public static String getAlpha(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String pinyin = toPinyin(c);
			// Characters without a reading are appended as they are, case kept, so "张A" gives
			// "zA".
			sb.append(pinyin != null ? pinyin.charAt(0) : c);
		}
		return sb.toString();
	}

	/**
	 * 全拼，如 "张三" 得到 "zhangsan"；null 得到 ""
	 */
	public static String getPingYin(String str) {
		StringBuilder sb = new StringBuilder();
		if (str != null) {
			for (char c : str.toCharArray()) {
				String pinyin = toPinyin(c);
				if (pinyin != null) {
					sb.append(pinyin);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
