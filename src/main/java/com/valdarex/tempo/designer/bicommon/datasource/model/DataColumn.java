package com.valdarex.tempo.designer.bicommon.datasource.model;

import java.io.Serializable;

/**
 * 数据集表中的字段: alias 为字段在数据集中的名称(场景字段以它引用), name 为数据库中的字段名, title 为标题,
 * type 为字段类型(STRING、INT、DOUBLE、DATE...), digits 为小数位数. expression 不为空时字段是计算字段,
 * 取值为以数据集字段写出的表达式.
 */
public class DataColumn implements Serializable {

	private static final long serialVersionUID = 5530760003460426283L;

	private String alias;
	private String name;
	private String title;
	private String type;
	private int digits;
	private String expression;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDigits() {
		return digits;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
