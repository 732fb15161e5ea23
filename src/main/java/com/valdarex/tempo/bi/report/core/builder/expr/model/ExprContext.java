package com.valdarex.tempo.bi.report.core.builder.expr.model;

import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.core.model.data.Row;

import java.util.List;

/**
 * 表达式求值的所在：当前分组下的数据集行，以及报表中单元格在此分组下的值
 */
public interface ExprContext {

	DataSet dataSet();

	/** the data set's rows of the current group */
	List<Row> rows();

	/** the value of this cell in the current group (B2) */
	Object cellValue(String cell) throws ReportException;

	/** the value of the expanding cell of this name for the current group ($A2) */
	Object groupValue(String cell) throws ReportException;

	/** the place, from 1, of the current group among the values of the expanding cell (&A2) */
	int position(String cell) throws ReportException;

	/** the value of the cell in the group offset places from the current one along the expanding cell (B2[A2:-1]), null outside */
	Object offsetValue(String cell, String over, int offset) throws ReportException;

	/** the same place, over these rows only */
	ExprContext withRows(List<Row> rows);
}
