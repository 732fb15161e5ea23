package com.valdarex.tempo.bi.report.core.model;

import com.valdarex.tempo.bi.report.core.Range;
import com.valdarex.tempo.bi.report.core.model.format.DecimalFormator;
import com.valdarex.tempo.bi.report.core.model.value.CellValue;
import com.valdarex.tempo.bi.report.designer.datafill.model.CellComponent;
import com.valdarex.tempo.bi.report.designer.model.condition.CellConditionFormatter;
import com.valdarex.tempo.bi.report.designer.model.page.PageOpt;

/**
 * 报表模板的一个单元格：名称(如 A1)、在模板中的行列(从1开始)、跨行跨列、值(文本、表达式或字段)、扩展方向，
 * 左父格与上父格(单元格按父格的每个值展开)，数值格式、条件格式、过滤条件、分页与填报组件。
 */
public class Cell {

	/** the way a cell expands: down (one row per value), right (one column per value) or not */
	public enum EDIRECTION {
		NONE, DOWN, RIGHT
	}

	private String name;

	private int sheetRowIdx;

	private int sheetColIdx;

	private int rowSpan = 1;

	private int cosSpan = 1;

	private CellValue value;

	private EDIRECTION direction = EDIRECTION.NONE;

	private Cell leftParentCell;

	private Cell topParentCell;

	/** 所在的模板行 */
	private Row row;

	private DecimalFormator formator;

	private CellConditionFormatter cellFormatter;

	/** 字段的过滤条件(表达式) */
	private String filterExpr;

	private PageOpt pageOpt;

	private Range range;

	private boolean useExtend = true;

	private boolean extendHori = true;

	private boolean extendVet = true;

	private CellComponent cellComponent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSheetRowIdx() {
		return sheetRowIdx;
	}

	public void setSheetRowIdx(int sheetRowIdx) {
		this.sheetRowIdx = sheetRowIdx;
	}

	public int getSheetColIdx() {
		return sheetColIdx;
	}

	public void setSheetColIdx(int sheetColIdx) {
		this.sheetColIdx = sheetColIdx;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getCosSpan() {
		return cosSpan;
	}

	public void setCosSpan(int cosSpan) {
		this.cosSpan = cosSpan;
	}

	public CellValue getValue() {
		return value;
	}

	public void setValue(CellValue value) {
		this.value = value;
	}

	public EDIRECTION getDirection() {
		return direction;
	}

	public void setDirection(EDIRECTION direction) {
		this.direction = direction;
	}

	public Cell getLeftParentCell() {
		return leftParentCell;
	}

	public void setLeftParentCell(Cell leftParentCell) {
		this.leftParentCell = leftParentCell;
	}

	public Cell getTopParentCell() {
		return topParentCell;
	}

	public void setTopParentCell(Cell topParentCell) {
		this.topParentCell = topParentCell;
	}

	public Row getRow() {
		return row;
	}

	public void setRow(Row row) {
		this.row = row;
	}

	public DecimalFormator getFormator() {
		return formator;
	}

	public void setFormator(DecimalFormator formator) {
		this.formator = formator;
	}

	public CellConditionFormatter getCellFormatter() {
		return cellFormatter;
	}

	public void setCellFormatter(CellConditionFormatter cellFormatter) {
		this.cellFormatter = cellFormatter;
	}

	public String getFilterExpr() {
		return filterExpr;
	}

	public void setFilterExpr(String filterExpr) {
		this.filterExpr = filterExpr;
	}

	public PageOpt getPageOpt() {
		return pageOpt;
	}

	public void setPageOpt(PageOpt pageOpt) {
		this.pageOpt = pageOpt;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public boolean getUseExtend() {
		return useExtend;
	}

	public void setUseExtend(boolean useExtend) {
		this.useExtend = useExtend;
	}

	public boolean getExtendHori() {
		return extendHori;
	}

	public void setExtendHori(boolean extendHori) {
		this.extendHori = extendHori;
	}

	public boolean getExtendVet() {
		return extendVet;
	}

	public void setExtendVet(boolean extendVet) {
		this.extendVet = extendVet;
	}

	public CellComponent getCellComponent() {
		return cellComponent;
	}

	public void setCellComponent(CellComponent cellComponent) {
		this.cellComponent = cellComponent;
	}
}
