package com.valdarex.tempo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 日期工具
 */
public class DateUtils {

	private static Logger logger = Logger.getLogger(DateUtils.class);

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** yyyy-MM-dd; null for null. */
	public static String format(Date date) {
		return format(date, DATE_PATTERN);
	}

	public static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/** null when the text is null or does not match the pattern. */
	public static Date parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			logger.error("日期格式错误: " + text + " (" + pattern + ")");
			return null;
		}
	}

	public static Date parseDate(String text) {
		return parse(text, DATE_PATTERN);
	}

	public static Date parseDateTime(String text) {
		return parse(text, DATETIME_PATTERN);
	}

	/** Today as yyyy-MM-dd. */
	public static String getCurrDateStr() {
		return format(new Date());
	}

	public static String getNow(String pattern) {
		return format(new Date(), pattern);
	}

	/** Monday 00:00 of the week (Monday to Sunday) holding the date. */
	public static Date getThisWeekMonday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int back = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -back);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The quarter, "1" to "4". */
	public static String getQuarter(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return String.valueOf(cal.get(Calendar.MONTH) / 3 + 1);
	}

	/** Year and quarter as "yyyy-q", e.g. "2018-3". */
	public static String getYearQuarter(Date date) {
		return format(date, "yyyy") + "-" + getQuarter(date);
	}

	public static String formatYQ(Date date) {
		return getYearQuarter(date);
	}

	/** "yyyy-q" to the first day of that quarter; null when the text is not of that form. */
	public static Date parseYQ(String text) {
		String[] yq = text == null ? new String[0] : text.trim().split("-");
		if (yq.length != 2) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		try {
			cal.set(Integer.parseInt(yq[0]), (Integer.parseInt(yq[1]) - 1) * 3, 1);
		} catch (NumberFormatException e) {
			return null;
		}
		return cal.getTime();
	}

	public static Date addYear(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}

	public static Date addMonth(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addDay(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
}
