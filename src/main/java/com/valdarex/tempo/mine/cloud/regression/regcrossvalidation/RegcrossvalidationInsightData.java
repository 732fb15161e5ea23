/*
 * Extends the classification insight data with two nested lists, error values as doubles and
 * counts as integers, which the setters store and the getters return as the same list references,
 * with no copying or null checks.
 */
package com.valdarex.tempo.mine.cloud.regression.regcrossvalidation;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.List;

public class RegcrossvalidationInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = -5012073711927436376L;
	private List<List<Double>> errorEvaluations;
	private List<List<Integer>> numTrainAndValition;
	
	public List<List<Integer>> getNumTrainAndValition() {
		return numTrainAndValition;
	}

	public void setNumTrainAndValition(List<List<Integer>> numTrainAndValition) {
		this.numTrainAndValition = numTrainAndValition;
	}

	public RegcrossvalidationInsightData() {
		super();
	}

	/**
	 * Hands the port string to the superclass constructor; both lists stay null until their
	 * setters are called.
	 */
	public RegcrossvalidationInsightData(String port) {
		super(port);
	}

	public List<List<Double>> getErrorEvaluations() {
		return errorEvaluations;
	}

	public void setErrorEvaluations(List<List<Double>> errorEvaluations) {
		this.errorEvaluations = errorEvaluations;
	}

}
