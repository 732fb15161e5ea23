/*
 * Carries nested lists of Double values on top of the InsightData base, and can be built with or
 * without a port string.
 */
package com.valdarex.tempo.mine.cloud.regression.isotonicregression;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class IsotonicRegressionInsightData extends InsightData {
	private ArrayList<ArrayList<Double>> showInfo;
	
	public ArrayList<ArrayList<Double>> getShowInfo(){
		return showInfo;
	}
	
	public void setShowInfo(ArrayList<? extends ArrayList<?>> showInfo){
		// Unchecked cast: elements are stored unconverted.
		this.showInfo = (ArrayList<ArrayList<Double>>) showInfo;
	}

	public IsotonicRegressionInsightData(){
		super();
	}

	public IsotonicRegressionInsightData(String port){
		super(port);
	}

}
