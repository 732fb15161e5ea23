package com.valdarex.tempo.designer.bi.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 名称转成可作表名、字段名的拼音
 */
public class PinYinUtil {

	/**
	 * The name in upper-case pinyin without tones (Chinese characters become their syllables, letters and digits stay,
	 * anything else is dropped); when nothing is left, the index stands for it.
	 */
	public static String getPingYin(String name, int index) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String pinyin;
		try {
			pinyin = PinyinHelper.toHanYuPinyinString(name == null ? "" : name, format, "", true);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			pinyin = name;
		}
		pinyin = pinyin == null ? "" : pinyin.toUpperCase().replaceAll("[^A-Z0-9_]", "");
		return pinyin.isEmpty() ? String.valueOf(index) : pinyin;
	}
}
