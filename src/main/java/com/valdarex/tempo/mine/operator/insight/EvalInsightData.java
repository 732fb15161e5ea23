/*
 * Marks an evaluation result whose kind is held in evalType as a free string. The constants name
 * the kinds, but setEvalType accepts any value, and the field starts null.
 */
package com.valdarex.tempo.mine.operator.insight;

public class EvalInsightData extends InsightData {
	private static final long serialVersionUID = -1356914528848979101L;
	public static final String DEFAULT_EVAL = "DEFAULT_EVAL";
	public static final String CLUSTER_EVAL = "CLUSTER_EVAL";
	public static final String CLASSIFICATION_EVAL = "CLASSIFICATION_EVAL";
	public static final String REGRESSION_EVAL = "REGRESSION_EVAL";
	public static final String TIMESERIES_EVAL = "TIMESERIES_EVAL";
	private String evalType;
	public String getEvalType() {
		return evalType;
	}

	public void setEvalType(String evalType) {
		this.evalType = evalType;
	}

	public EvalInsightData() {
		super();
	}

	public EvalInsightData(String port) {
		super(port);
	}
}
