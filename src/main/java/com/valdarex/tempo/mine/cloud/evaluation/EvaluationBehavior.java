/*
 * Concrete AutoBehavior whose execute method and three process-insight generators take no action
 * in this class. The generators each take a current-node insight map and a process-level map, for
 * clustering, classification and regression evaluation, and return without reading or changing
 * either map.
 */
package com.valdarex.tempo.mine.cloud.evaluation;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;

import java.util.Map;

/*
 *
 * functional: EvaluationBehavior.java
 */
public class EvaluationBehavior extends AutoBehavior {
	private static final long serialVersionUID = 1L;

	public void execute(Execution execution) throws Exception {

	}

	@SuppressWarnings("unchecked")
	public void generateClusteringEvaluationResultProcessInsightData(Map<String, Object> currentInsightData,
			Map<String, Object> processInsightData) {

	}

	@SuppressWarnings("unchecked")
	public void generateClassificationEvaluationResultProcessInsightData(Map<String, Object> currentInsightData,
			Map<String, Object> processInsightData) {

	}

	public void generateRegressionEvaluationResultProcessInsightData(Map<String, Object> currentInsightData,
			Map<String, Object> processInsightData) {

	}

}
