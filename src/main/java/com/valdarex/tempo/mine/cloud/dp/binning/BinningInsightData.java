/*
 * Subclasses PreprocessInsightData without adding state or behavior; both constructors only
 * forward to the parent's matching constructor.
 */
package com.valdarex.tempo.mine.cloud.dp.binning;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * @desc  分箱insight数据
 */
public class BinningInsightData extends PreprocessInsightData {
	private static final long serialVersionUID = 1L;

	public BinningInsightData() {
		super();
	}
	public BinningInsightData(String port) {
		super(port);
	}
}
