package com.valdarex.tempo.mine.cloud.io.readsync.util;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

/**
 * How the sync input operator makes the random values of one column ("randomPrarseOpt"): a fixed
 * value, values matching a regular expression, an enumeration of strings, a number range with a
 * number of decimals, or a date range. Travels with the random data RDD to the executors.
 */
public class ReadSyncParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Setting: every row takes the default value. */
	public static final String SETTING_UNIQUE = "uniqueValue";

	/** Value type: values match the regular expression. */
	public static final String VALUE_TYPE_REG = "reg";

	/** useSeed when the column has no seed: a new random sequence each time. */
	public static final String NOT_USE_SEED = "-1";

	private String columnType;
	private String setting;
	private String valueType;
	private String useSeed = NOT_USE_SEED;
	private String defaultValue;
	private String reg;
	private List<String> charList;
	private String maxValue;
	private String minValue;
	private int dicit;
	private String dateMode;
	private Integer maxYear;
	private Integer maxMonth;
	private Integer maxDay;
	private Integer minYear;
	private Integer minMonth;
	private Integer minDay;
	private Random random;

	/**
	 * The column's random generator: seeded with useSeed when the column has a seed, so the same
	 * seed gives the same values.
	 */
	public Random getRandom() {
		if (random == null) {
			random = useSeed == null || NOT_USE_SEED.equals(useSeed) ? new Random()
					: new Random((long) Double.parseDouble(useSeed));
		}
		return random;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getUseSeed() {
		return useSeed;
	}

	public void setUseSeed(String useSeed) {
		this.useSeed = useSeed;
		this.random = null;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public List<String> getCharList() {
		return charList;
	}

	public void setCharList(List<String> charList) {
		this.charList = charList;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public int getDicit() {
		return dicit;
	}

	public void setDicit(int dicit) {
		this.dicit = dicit;
	}

	public String getDateMode() {
		return dateMode;
	}

	public void setDateMode(String dateMode) {
		this.dateMode = dateMode;
	}

	public Integer getMaxYear() {
		return maxYear;
	}

	public void setMaxYear(Integer maxYear) {
		this.maxYear = maxYear;
	}

	public Integer getMaxMonth() {
		return maxMonth;
	}

	public void setMaxMonth(Integer maxMonth) {
		this.maxMonth = maxMonth;
	}

	public Integer getMaxDay() {
		return maxDay;
	}

	public void setMaxDay(Integer maxDay) {
		this.maxDay = maxDay;
	}

	public Integer getMinYear() {
		return minYear;
	}

	public void setMinYear(Integer minYear) {
		this.minYear = minYear;
	}

	public Integer getMinMonth() {
		return minMonth;
	}

	public void setMinMonth(Integer minMonth) {
		this.minMonth = minMonth;
	}

	public Integer getMinDay() {
		return minDay;
	}

	public void setMinDay(Integer minDay) {
		this.minDay = minDay;
	}
}
