/*
 * Builds one random test value, as a string, for a column described by a ReadSyncParam.
 * getRandomValue tries the sources in a fixed order: a fixed default value first, then a regex
 * sample, then a generator chosen by column type. Any other column type gets an empty string. The
 * type-specific helpers draw from the Random held by the parameter object, so results depend on
 * that generator's state.
 */
package com.valdarex.tempo.mine.cloud.io.readsync.util;

import com.valdarex.tempo.utils.IDGenerator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import nl.flotsam.xeger.Xeger;

public class ReadSyncUtil {
	public static String getRandomValue(ReadSyncParam rsp) {

		String colType = rsp.getColumnType();

		// 判断是否为固定值
		if(rsp.getSetting().equals("uniqueValue")){ 
			 // 当为timestamp类型数据
			String suffix="";
			// A default of 10 characters or fewer is treated as date-only and gets a midnight time
			// appended.
			if(colType.equals("TIMESTAMP") && rsp.getDefaultValue().length()<11) {
				suffix=" 00:00:00";
			}
			return rsp.getDefaultValue()+suffix;
		}
		// 判断是否为正则表达式
		if (rsp.getValueType().equals("reg")) {
			String regex = rsp.getReg();
			// 处理正则表达式中的unicode编码 ”\\u“
			while (regex.indexOf("\\u") > -1) {
				int index = regex.indexOf("\\u");
				String unicodeStr = regex.substring(index, index + 6);
				Integer unicodeInt = Integer.parseInt(unicodeStr.substring(2, 6), 16);
				Character uc = (char) unicodeInt.intValue();
				regex = regex.replace(unicodeStr, uc + "");
			}

			Xeger generator = new Xeger(regex);
			String value = generator.generate();
			return value;
		}
		// 判断是否为字符串类型
		if (colType.equals("STRING") || colType.equals("TEXT")) {
			return getCharRandomValue(rsp);
		}
		// 判断是否为数字类型
		if (colType.equals("DOUBLE") || colType.equals("FLOAT") || colType.equals("INT") 
				|| colType.equals("LONG")) {
			return getNumberRandomValue(rsp);
		}
		// 判断是否为日期类型
		if (colType.equals("TIMESTAMP")) {
			return getDateRandomValue(rsp);
		}
		return "";
	}

	public static String getCharRandomValue(ReadSyncParam rsp) {
		// 判断是否为UUID
		if (rsp.getValueType().equals("idCol")) {
			return IDGenerator.getUUID();
		}
		List<String> charList = rsp.getCharList();
		if (charList == null || charList.size() == 0) {
			return "";
		}
		String value = charList.get(rsp.getRandom().nextInt(charList.size()));
		return value;
	}

	public static String getDateRandomValue(ReadSyncParam rsp) {
		// The bounds are built as yyyy/MM/dd strings for the Date(String) parser, with fillZero
		// padding each part.
		Date maxDate = new Date(fillZero(Integer.valueOf(rsp.getMaxYear()), 4) + "/"
				+ fillZero(Integer.valueOf(rsp.getMaxMonth()), 2) + "/" + fillZero(Integer.valueOf(rsp.getMaxDay()), 2));
		Date minDate = new Date(fillZero(Integer.valueOf(rsp.getMinYear()), 4) + "/"
				+ fillZero(Integer.valueOf(rsp.getMinMonth()), 2) + "/" + fillZero(Integer.valueOf(rsp.getMinDay()), 2));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = "";
		if (maxDate.getTime() == minDate.getTime()) {
			date = sdf.format(new Date(maxDate.getTime()));
		} else {
			// 通过随机数生成0到1之间的随机数，计算出随机时间距离minDate的时间差。
			date = sdf.format(new Date((long) (rsp.getRandom().nextDouble() * (maxDate.getTime() - minDate.getTime() + 24 * 60 * 60 * 1000)) + minDate.getTime()));
		}
		date += " 00:00:00";
		return date;
	}

	/**
	 * 填充字符串
	 * 
	 * @param val
	 * @param size
	 * @return
	 */
	public static String fillZero(Integer val, Integer size) {
		// Pads on the left with zeros up to size and returns longer values unchanged, so 7 with
		// size 2 gives 07.
		String res = val + "";
		while (res.length() < size) {
			res = 0+ res;
		}
		return res;
	}

	/**
	 * 获取范围内的随机数
	 * 
	 * @param size
	 * @param maxValue
	 * @param minValue
	 * @param random
	 * @param flag(是否填充字符串)
	 * @return
	 */
	public static String getRandomNumber(int size, int maxValue, int minValue, Random random, Boolean flag) {
		String value = "";
		if (maxValue == minValue) {
			value = maxValue + "";
		} else {
			// The range is inclusive: min 3 and max 5 give nextInt(3) + 3, which is 3 to 5.
			value = random.nextInt(maxValue - minValue + 1) + minValue + "";
		}
		if (flag) {
			while (value.length() < size) {
				value = 0 + value;
			}
		}

		return value;
	}

	/**
	 * 生产随机数
	 * 
	 * @param rsp
	 * @return
	 */
	public static String getNumberRandomValue(ReadSyncParam rsp) {
		String value = "";
		// 最大值和最小值相等
		if (Double.parseDouble(rsp.getMaxValue()) == Double.parseDouble(rsp.getMinValue()))
			return rsp.getMaxValue();
		// int 32位有符号整数
		if (rsp.getColumnType().equals("INT")) {
			int max = Integer.parseInt(rsp.getMaxValue());
			int min = Integer.parseInt(rsp.getMinValue());
			// Scaling by max - min + 1 and truncating gives min to max inclusive. For min 1 and
			// max 3, the scaled value is 0 to 2.99, then 1 is added.
			value += (int) (rsp.getRandom().nextDouble() * (max - min + 1)) + min;
		}
		// long 64位有符号整数
		else if (rsp.getColumnType().equals("LONG")) {
			long max = Long.parseLong(rsp.getMaxValue());
			long min = Long.parseLong(rsp.getMinValue());
			value += (long) (rsp.getRandom().nextDouble() * (max - min + 1)) + min;
		}
		// float 32位符合单浮点数
		else if (rsp.getColumnType().equals("FLOAT")) {

			float max = Float.parseFloat(rsp.getMaxValue());
			float min = Float.parseFloat(rsp.getMinValue());
			// The float range stops short of max. The sample is rounded half-up to getDicit()
			// decimal places before it is turned into a string.
			double val = (rsp.getRandom().nextDouble() * (max - min) + min);
			BigDecimal bd = new BigDecimal(val);
			value = bd.setScale(rsp.getDicit(), BigDecimal.ROUND_HALF_UP).floatValue() + "";
		}
		// double 64位符合双浮点数
		else if (rsp.getColumnType().equals("DOUBLE")) {
			double max = Double.parseDouble(rsp.getMaxValue());
			double min = Double.parseDouble(rsp.getMinValue());
			double val = (rsp.getRandom().nextDouble() * (max - min) + min);
			BigDecimal bd = new BigDecimal(val);
			value = bd.setScale(rsp.getDicit(), BigDecimal.ROUND_HALF_UP).doubleValue() + "";
		}
		return value;
	}
}
