/*
 * Holds boosting model weights and error values alongside the inherited classification insight
 * data, keeping each list by reference as given.
 */
package com.valdarex.tempo.mine.cloud.classification.adaboost;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;

public class AdaboostInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = 5885985928029496103L;
	/**
	 * Null until its setter is called.
	 */
	private ArrayList<Double> modelWeights;
	private ArrayList<Double> errorArr;


	public AdaboostInsightData() {
		super();
	}

	public AdaboostInsightData(String port) {
		super(port);
	}

	public ArrayList<Double> getModelWeights() {
		return modelWeights;
	}

	/**
	 * The unchecked cast stores the list as is; element types are checked only when an element is
	 * read as Double.
	 */
	public void setModelWeights(ArrayList<?> modelWeights) {
		this.modelWeights = (ArrayList<Double>) modelWeights;
	}

	public ArrayList<Double> getErrorArr() {
		return errorArr;
	}

	public void setErrorArr(ArrayList<?> errorArr) {
		this.errorArr = (ArrayList<Double>) errorArr;
	}
}
