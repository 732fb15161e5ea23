package com.valdarex.tempo.bi.report.core.builder.expr.parse.builder;

import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.exception.ReportParseException;

import java.util.List;

/**
 * 一个函数：由名称(不分大小写)和参数建出其表达式
 */
public interface IExpressionBuilder {

	String getName();

	IExpression build(List<IExpression> args) throws ReportParseException;
}
