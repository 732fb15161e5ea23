package com.valdarex.tempo.bi.report.designer.model.condition;

import java.util.List;

/**
 * 字段单元格的过滤条件：各条件(表达式)按关系(and/or)相连，toString 为整个条件表达式
 */
public class CellConditionFilter {

	/** 条件表达式，如 TsalesT.region == 'north' */
	private List<String> conditions;

	private String relation = "and";

	public List<String> getConditions() {
		return conditions;
	}

	public void setConditions(List<String> conditions) {
		this.conditions = conditions;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (conditions != null) {
			for (String c : conditions) {
				if (s.length() > 0) {
					s.append(" ").append("or".equals(relation) ? "||" : "&&").append(" ");
				}
				s.append("(").append(c).append(")");
			}
		}
		return s.toString();
	}
}
