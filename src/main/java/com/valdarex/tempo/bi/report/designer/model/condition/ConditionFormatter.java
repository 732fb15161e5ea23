package com.valdarex.tempo.bi.report.designer.model.condition;

/**
 * 条件格式的一个条件：表达式
 */
public class ConditionFormatter {

	private String expressionContent;

	public String getExpressionContent() {
		return expressionContent;
	}

	public void setExpressionContent(String expressionContent) {
		this.expressionContent = expressionContent;
	}
}
