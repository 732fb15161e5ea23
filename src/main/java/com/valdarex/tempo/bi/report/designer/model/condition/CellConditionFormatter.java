package com.valdarex.tempo.bi.report.designer.model.condition;

import java.util.List;

/**
 * 单元格的条件格式
 */
public class CellConditionFormatter {

	private List<ConditionFormatterItem> conditionFormatterItem;

	public List<ConditionFormatterItem> getConditionFormatterItem() {
		return conditionFormatterItem;
	}

	public void setConditionFormatterItem(List<ConditionFormatterItem> conditionFormatterItem) {
		this.conditionFormatterItem = conditionFormatterItem;
	}
}
