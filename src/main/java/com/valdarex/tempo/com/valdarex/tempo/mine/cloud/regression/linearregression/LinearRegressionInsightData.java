/*
 * Holds linear-regression insight results on top of RegressionInsightData: column names, a list of
 * doubles for display, and the dependent variable's name. Values arrive through setters, and
 * showInfo passes through the inherited checkArrayDoubleValidity before it is stored.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.regression.linearregression;

import com.valdarex.tempo.mine.cloud.regression.insight.RegressionInsightData;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LinearRegressionInsightData extends
		RegressionInsightData {
	private static final Logger LOG = Logger
			.getLogger(LinearRegressionInsightData.class);
	private static final long serialVersionUID = 5988352623054062413L;

	private ArrayList<String> colNames;
	private ArrayList<Double> showInfo;
	private String dependentVariable;

	public ArrayList<String> getColNames() {
		return colNames;
	}

	public void setColNames(ArrayList<String> colNames) {
		this.colNames = colNames;
	}

	public ArrayList<Double> getShowInfo() {
		return showInfo;
	}

	public void setShowInfo(ArrayList<?> showInfo) {
		// The wildcard list is cast to ArrayList<Double>, and the field keeps whatever the
		// inherited check returns.
		this.showInfo = (ArrayList<Double>) checkArrayDoubleValidity((ArrayList<Double>) showInfo);
	}

	/**
	 * Leaves all three fields null until their setters run.
	 */
	public LinearRegressionInsightData() {
	}

	public LinearRegressionInsightData(String port) {
		super(port);
	}

	public String getDependentVariable() {
		return dependentVariable;
	}

	public void setDependentVariable(String dependentVariable) {
		this.dependentVariable = dependentVariable;
	}
}
