/*
 * Concrete AutoBehavior that overrides execute and generateNodeInsightSummay and adds
 * generateInputProcessInsightData over a current and a total insight map. None of the three bodies
 * reads or changes its arguments, so each call returns at once.
 */
package com.valdarex.tempo.mine.cloud.io.input.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.Map;

/*
 *
 * functional: DataInputBehavior.java
 */
public class DataInputBehavior extends AutoBehavior {
	private static final long serialVersionUID = 1L;

	@Override
	public void execute(Execution execution) throws Exception {
		
		
		
	}
	@Override
	public void generateNodeInsightSummay(Execution execution,InsightData nodeDataInsight){
		
	}

	@SuppressWarnings("unchecked")
	public void generateInputProcessInsightData(Map<String, Object> currentInsightData, Map<String, Object> totalInsightData) {

	}

	

}
