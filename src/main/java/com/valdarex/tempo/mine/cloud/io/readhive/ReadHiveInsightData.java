/*
 * Subclass of DataInputInsightData that adds no fields or behavior of its own.
 */
package com.valdarex.tempo.mine.cloud.io.readhive;

import com.valdarex.tempo.mine.cloud.io.input.insight.DataInputInsightData;

public class ReadHiveInsightData extends DataInputInsightData {
	/**
	 * A fixed ID keeps serialized instances readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 8334224205240969911L;

	public ReadHiveInsightData(String jobCode) {
		super(jobCode);
	}

	public ReadHiveInsightData() {
	}

}
