package com.valdarex.tempo.bi.report.core.builder.expr.model;

import com.valdarex.tempo.bi.report.core.exception.ReportException;

/**
 * 解析后的表达式
 */
public interface IExpression {

	Object evaluate(ExprContext context) throws ReportException;
}
