package com.valdarex.tempo.designer.bicommon.parameter.model;

import java.io.Serializable;

/**
 * 场景参数: SQL 与表达式中以 @param[code] 引用. dataType 为 number 时取值不加引号; value 为默认值,
 * 日期参数(dataType 为 date)的默认值可写作 sysdate、sysdate-1、sysdate+7(以 unit 天、月或年计), 按 format 格式化.
 */
public class ParamInfo implements Serializable {

	private static final long serialVersionUID = 1590470566317101934L;

	private String code;
	private String name;
	private String dataType;
	private String value;
	private String format;
	private String unit;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
