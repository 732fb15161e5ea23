package com.valdarex.tempo.bi.report.core.builder.agg;

/**
 * 字段单元格取值的方式：分组(各不同的值)、列出(每行的值)，或对值的汇总
 */
public enum EAGGTYPE {
	GROUP, LIST, SELECT, SUM, AVG, COUNT, MAX, MIN, UNIQUECOUNT
}
