/*
 * Carries an InsightData payload extended with two untyped lists and one nested InsightData, each
 * stored and returned as given through plain getters and setters; both constructors only delegate
 * to the matching parent constructor.
 */
package com.valdarex.tempo.mine.cloud.io.mergemodel;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

public class LdaInsightData extends InsightData {
	private static final long serialVersionUID = 1L;
	/**
	 * Raw List, so element types are not checked here; null until its setter is called.
	 */
	private List insightDataList;
	private List modelDataList;
	private InsightData  algNodeModelInsightInfo;
	public LdaInsightData(){
		super();
	}
	public LdaInsightData(String port) {
		super(port);
		
	}
	
	public List getInsightDataList() {
		return insightDataList;
	}
	
	public List getModelDataList() {
		return modelDataList;
	}
	public void setInsightDataList(List insightDataList) {
		this.insightDataList = insightDataList;
	}
	public void setModelDataList(List modelDataList) {
		this.modelDataList = modelDataList;
	}
	public InsightData getAlgNodeModelInsightInfo() {
		return algNodeModelInsightInfo;
	}
	public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
		this.algNodeModelInsightInfo = algNodeModelInsightInfo;
	}
	
}
