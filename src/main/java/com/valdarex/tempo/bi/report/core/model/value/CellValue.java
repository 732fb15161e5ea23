package com.valdarex.tempo.bi.report.core.model.value;

/**
 * 单元格的值：文本、表达式或数据集字段
 */
public interface CellValue {
}
