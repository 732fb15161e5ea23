/*
 * Concrete AutoBehavior overriding execute and generateNodeInsightSummay with bodies that return
 * without reading or changing their arguments, so a run sets no output port value and writes no
 * insight.
 */
package com.valdarex.tempo.mine.cloud.io.output.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.InsightData;

/*
 *
 * functional: DataOutputBehavior.java
 */
public class DataOutputBehavior extends AutoBehavior {
	private static final long serialVersionUID = 1L;

	@Override
	public void execute(Execution execution) throws Exception {
		
	}
	
	@Override
	public void generateNodeInsightSummay(Execution execution,InsightData nodeDataInsight){
		
	}

}
