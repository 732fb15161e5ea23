/*
 * Extends the inherited preprocessing insight data with two string lists, bins and score weights;
 * getters and setters pass the list references through without copying, so callers share them.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.rfm;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class RFMInsightData extends PreprocessInsightData {
	
	private static final long serialVersionUID = -1948316721715378730L;
	
	private ArrayList<String> binList; // 分段列表
	private ArrayList<String> weightList; //score 权重列表
	
	public ArrayList<String> getBinList() {
		return binList;
	}

	public void setBinList(ArrayList<String> binList) {
		this.binList = binList;
	}

	public ArrayList<String> getWeightList() {
		return weightList;
	}

	public void setWeightList(ArrayList<String> weightList) {
		this.weightList = weightList;
	}
	
	public RFMInsightData(){
		super();
	}
	
	/**
	 * Hands port to the parent constructor; with either constructor both lists stay null until
	 * their setters run.
	 */
	public RFMInsightData(String port) {
		super(port);
	}

}
