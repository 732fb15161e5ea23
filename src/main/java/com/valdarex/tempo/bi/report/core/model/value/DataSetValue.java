package com.valdarex.tempo.bi.report.core.model.value;

/**
 * 数据集字段的值(字段见 DataSetCell 的列)
 */
public class DataSetValue implements CellValue {
}
