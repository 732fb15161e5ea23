package com.valdarex.tempo.bi.report.core.model;

import com.valdarex.tempo.bi.report.core.builder.agg.EAGGTYPE;
import com.valdarex.tempo.bi.report.core.model.data.Column;
import com.valdarex.tempo.bi.report.designer.model.drill.CellDrill;
import com.valdarex.tempo.bi.report.designer.model.link.CellLink;
import com.valdarex.tempo.bi.report.designer.model.order.SortOpt;

/**
 * 插入数据集字段的单元格：字段(数据集的列)、取值方式(分组、列出或汇总)、排序、链接与下钻
 */
public class DataSetCell extends Cell {

	private EAGGTYPE aggType = EAGGTYPE.GROUP;

	private Column dataColumn;

	private SortOpt sortOpt;

	private CellLink cellLink;

	private CellDrill cellDrill;

	public EAGGTYPE getAggType() {
		return aggType;
	}

	public void setAggType(EAGGTYPE aggType) {
		this.aggType = aggType;
	}

	public Column getDataColumn() {
		return dataColumn;
	}

	public void setDataColumn(Column dataColumn) {
		this.dataColumn = dataColumn;
	}

	public SortOpt getSortOpt() {
		return sortOpt;
	}

	public void setSortOpt(SortOpt sortOpt) {
		this.sortOpt = sortOpt;
	}

	public CellLink getCellLink() {
		return cellLink;
	}

	public void setCellLink(CellLink cellLink) {
		this.cellLink = cellLink;
	}

	public CellDrill getCellDrill() {
		return cellDrill;
	}

	public void setCellDrill(CellDrill cellDrill) {
		this.cellDrill = cellDrill;
	}
}
