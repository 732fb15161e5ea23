package com.valdarex.tempo.bi.report.core.model.data;

import java.util.ArrayList;

/**
 * 数据集的一行：各列的值，与列同序
 */
public class Row extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
