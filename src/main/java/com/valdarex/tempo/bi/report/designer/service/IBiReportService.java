/*
 * Declares the operations a BI sheet report needs, from preparing chart parameters and building
 * its table to producing a style string and the final script output, plus a check of value
 * expressions.
 */
package com.valdarex.tempo.bi.report.designer.service;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

import java.util.Map;

public interface IBiReportService {
	/**
	 * Returns nothing, so its effect must go into the passed result object; it may throw any
	 * checked exception.
	 */
	void paramPrepare(SheetConfig sc, ChartParams params, BiChartReportResult reportResult) throws Exception;

	Table buildTable(SheetConfig sc, ChartParams params) throws Exception;

	/**
	 * 构建style字符串
	 *
	 * @param sc
	 * @param table
	 */
	String buildTableStyle(SheetConfig sc, Table table);

	/**
	 * 报表最终脚本
	 *
	 * @param sc
	 * @param table
	 * @param reportResult
	 * @param chartData
	 * @param params
	 */
	void buildTableRes(SheetConfig sc, Table table, BiChartReportResult reportResult, Map<String, Object> chartData, ChartParams params) throws ReportException;

	/**
	 * 校验值表达式
	 *
	 * @param expressionMapForValid
	 * @return
	 */
	Map<String, Object> validExpression(Map<String, Object> expressionMapForValid);
}
