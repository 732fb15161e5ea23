/*
 * Holds the sort option constants compared against MetaDataModel settings, plus a helper that
 * turns text into a comparison key for name sorting.
 */
package com.valdarex.tempo.datasource.plugin.metadata.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 元数据工具类
 */
public class MetaDataUtil {

	/*排序方式*/
	public static final String SORT_TYPE_ASC = "asc";
	public static final String SORT_TYPE_DESC = "desc";
	
	/*排序方式，按字符顺序*/
	public static final String SORT_BY_ABC = "abc";
	/*排序方式，按数据库 只针对关系型数据库*/
	public static final String SORT_BY_DB = "db";
	
	/*目录优先*/
	public static final String SORT_BY_DIR = "dir";
	
	/**
	 * 汉字转拼音
	 * 
	 * @param title
	 *          待转换的中文
	 * @return String 转化后中文的拼音
	 */
	public static String getPinyin(String title) {
		// The format is lowercase and toneless, with ü written as v. Conversion uses an empty
		// separator and keeps characters that have no pinyin, so mixed text like "Ab1" ends as
		// "ab1".
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		//大小写
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		//音标
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü 输出为 v
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String pinyin = null;
		try {
			pinyin = PinyinHelper.toHanYuPinyinString(title, format, "", true);
			// A null or empty result falls back to the input itself, which is then lowercased.
			pinyin = (null == pinyin || "".equals(pinyin)? title : pinyin);
			pinyin = pinyin.toLowerCase();
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			// On a format error the input is returned as is, without lowercasing.
			pinyin = title;
		}

		return pinyin;
	}
	
}
