package com.valdarex.tempo.designer.bicommon.parameter.util;

import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 参数取值的处理.
 */
public class ParamUtil {

	private static final Pattern SYSDATE = Pattern.compile("(?i)^\\s*sysdate\\s*(?:([+-])\\s*(\\d+))?\\s*$");

	/**
	 * 系统时间参数的取值: value 为 sysdate、sysdate-N 或 sysdate+N 时返回当前时间加减 N 个单位后按格式写出的日期,
	 * 其余取值原样返回. format、unit(day、month、year)、offset(再加的单位数)为 null 时取参数的设置,
	 * 参数也没有设置时为 yyyy-MM-dd、day、0.
	 */
	public static String prepareDateValue(String value, ParamInfo param, String format, String unit, Integer offset,
			String appId) {
		Matcher m = value == null ? null : SYSDATE.matcher(value);
		if (m == null || !m.matches()) {
			return value;
		}
		int amount = m.group(1) == null ? 0 : Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
		if (offset != null) {
			amount += offset;
		}
		String u = unit != null ? unit : param != null && param.getUnit() != null ? param.getUnit() : "day";
		String f = format != null ? format : param != null && param.getFormat() != null ? param.getFormat() : "yyyy-MM-dd";
		Calendar cal = Calendar.getInstance();
		if ("year".equalsIgnoreCase(u)) {
			cal.add(Calendar.YEAR, amount);
		} else if ("month".equalsIgnoreCase(u)) {
			cal.add(Calendar.MONTH, amount);
		} else {
			cal.add(Calendar.DAY_OF_MONTH, amount);
		}
		return new SimpleDateFormat(f).format(cal.getTime());
	}
}
