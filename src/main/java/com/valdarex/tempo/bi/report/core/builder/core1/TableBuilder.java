package com.valdarex.tempo.bi.report.core.builder.core1;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.model.Sheet;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;

/**
 * 由报表模板与数据集建出报表(扩展在 Table.extend 中进行)
 */
public class TableBuilder {

	public Table buildHtmlTable(DataSet dataSet, Sheet sheet) {
		return new Table(sheet.getId(), sheet, dataSet);
	}
}
