/*
 * InsightData that keeps a map from feature name to importance value; the map stays null until
 * setVar2Importance is called.
 */
package com.valdarex.tempo.mine.cloud.regression.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.Map;

import org.apache.log4j.Logger;

/*
 *
 * functional: RegressionInsightData.java
 */
public class RegressionInsightData extends InsightData {
	private static final long serialVersionUID = 1L;
	private final static Logger LOG = Logger.getLogger(RegressionInsightData.class);
	private Map<String,Double> var2Importance;


	public RegressionInsightData() {
		super();
	}

	public RegressionInsightData(String port) {
		super(port);
	}

	//返回特征重要性系数
	public Map<String, Double> getVar2Importance() {
		return var2Importance;
	}

	public void setVar2Importance(Map<String, ?> var2Importance) {
		/**
		 * 此处需要进行校验,移除存在nan和Infinate的属性信息 var2Importance
		 */
		Map<String, Double> mapHasNodeInfinate = checkMapDoubleValidity((Map<String, Double>) var2Importance,RegressionInsightData.class.getCanonicalName() + "-> setVar2Importance");
		this.var2Importance = mapHasNodeInfinate;
	}

}
