/*
 * Insight data type for readrdbms input that takes all state and behaviour from
 * DataInputInsightData, adding only constructors that forward to the superclass.
 */
package com.valdarex.tempo.mine.cloud.io.readrdbms.insight;

import com.valdarex.tempo.mine.cloud.io.input.insight.DataInputInsightData;

public class ReadrdbmsInsightData extends DataInputInsightData
{
	private static final long serialVersionUID = 1L;

	/**
	 * @see DataInputInsightData#DataInputInsightData()
	 */

	public ReadrdbmsInsightData(){
		super();
	}
	/**
	 * @see DataInputInsightData#DataInputInsightData(String)
	 * @param port
	 */
	public ReadrdbmsInsightData(String port)
	{
		// The port is passed unchanged to the superclass constructor.
		super(port);
	}
}
