package com.valdarex.tempo.bi.report.designer.model.condition;

import java.util.List;
import com.valdarex.tempo.bi.report.designer.model.CellStyle;

/**
 * 条件格式的一项：条件都成立时单元格取其样式
 */
public class ConditionFormatterItem {

	private List<ConditionFormatter> conditionFormatter;

	/** 条件之间：and 或 or */
	private String relation = "and";

	private CellStyle style;

	public List<ConditionFormatter> getConditionFormatter() {
		return conditionFormatter;
	}

	public void setConditionFormatter(List<ConditionFormatter> conditionFormatter) {
		this.conditionFormatter = conditionFormatter;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public CellStyle getStyle() {
		return style;
	}

	public void setStyle(CellStyle style) {
		this.style = style;
	}
}
