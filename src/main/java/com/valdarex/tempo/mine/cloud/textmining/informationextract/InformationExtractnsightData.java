/*
 * Insight data type for information extraction that adds nothing to TextMiningInsightData except a
 * no-argument constructor and one passing a port to it.
 */
package com.valdarex.tempo.mine.cloud.textmining.informationextract;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

/**
 * 信息抽取数据
 *
 */
public class InformationExtractnsightData extends TextMiningInsightData {
	public InformationExtractnsightData() {
	
	}

	public InformationExtractnsightData(String port) {
		super(port);
	}

}
