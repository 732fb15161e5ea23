package com.valdarex.tempo.bi.report.core.model.value;

/**
 * 表达式值：生成报表时按单元格所在的分组求值
 */
public class ExpressionValue implements CellValue {

	private final String expression;

	public ExpressionValue(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}
