package com.valdarex.tempo.bi.report.core.builder.separatepage.factory;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.builder.separatepage.SeparateTable;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;

import java.util.Map;

/**
 * 分页报表的创建
 */
public class SeparatePageFactory {

	/** a paged table when there is a cell to page by, else null */
	public static SeparateTable buildPageTable(Cell separateCell, String id, Table table, BiChartReportResult result,
			Map<String, Object> params) {
		if (separateCell == null) {
			return null;
		}
		return new SeparateTable(id, table, result, params);
	}
}
