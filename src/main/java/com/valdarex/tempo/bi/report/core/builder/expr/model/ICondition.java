package com.valdarex.tempo.bi.report.core.builder.expr.model;

import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.data.Row;

/**
 * 数据集行的条件，与下一条件都成立才成立
 */
public interface ICondition {

	boolean test(ExprContext context, Row row) throws ReportException;

	ICondition getNextCondition();
}
