package com.valdarex.tempo.bi.report.core.model.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 数值的显示格式：小数位数、千分位、前后缀；自定义单位时按刻度(如 1000、1000000)换成单位(K、M)显示
 */
public class DecimalFormator {

	private int digit = 2;

	private boolean thousandSeparator;

	private String prefix = "";

	private String suffix = "";

	private boolean udfEnable;

	private String udfScale;

	private String udfUnit;

	private boolean udfFormatValid;

	private List<String> udfUnitList;

	private List<Float> udfScaleList;

	/** the number in this format; other values as their text, null as "" */
	public String format(Object value) {
		if (value == null) {
			return "";
		}
		BigDecimal number;
		try {
			number = new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return value.toString();
		}
		String unit = "";
		if (udfEnable && udfFormatValid && udfScaleList != null) {
			for (int i = udfScaleList.size() - 1; i >= 0; i--) {
				if (number.abs().compareTo(BigDecimal.valueOf(udfScaleList.get(i))) >= 0) {
					number = number.divide(BigDecimal.valueOf(udfScaleList.get(i)), 10, RoundingMode.HALF_UP);
					unit = udfUnitList.get(i);
					break;
				}
			}
		}
		StringBuilder pattern = new StringBuilder(thousandSeparator ? "#,##0" : "0");
		if (digit > 0) {
			pattern.append('.');
			for (int i = 0; i < digit; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat format = new DecimalFormat(pattern.toString());
		format.setRoundingMode(RoundingMode.HALF_UP);
		return (prefix == null ? "" : prefix) + format.format(number) + unit + (suffix == null ? "" : suffix);
	}

	public int getDigit() {
		return digit;
	}

	public void setDigit(int digit) {
		this.digit = digit;
	}

	public boolean getThousandSeparator() {
		return thousandSeparator;
	}

	public void setThousandSeparator(boolean thousandSeparator) {
		this.thousandSeparator = thousandSeparator;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean getUdfEnable() {
		return udfEnable;
	}

	public void setUdfEnable(boolean udfEnable) {
		this.udfEnable = udfEnable;
	}

	public String getUdfScale() {
		return udfScale;
	}

	public void setUdfScale(String udfScale) {
		this.udfScale = udfScale;
	}

	public String getUdfUnit() {
		return udfUnit;
	}

	public void setUdfUnit(String udfUnit) {
		this.udfUnit = udfUnit;
	}

	public boolean getUdfFormatValid() {
		return udfFormatValid;
	}

	public void setUdfFormatValid(boolean udfFormatValid) {
		this.udfFormatValid = udfFormatValid;
	}

	public List<String> getUdfUnitList() {
		return udfUnitList;
	}

	public void setUdfUnitList(List<String> udfUnitList) {
		this.udfUnitList = udfUnitList;
	}

	public List<Float> getUdfScaleList() {
		return udfScaleList;
	}

	public void setUdfScaleList(List<Float> udfScaleList) {
		this.udfScaleList = udfScaleList;
	}
}
