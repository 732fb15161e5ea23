/*
 * Holds the output of a model fit so it can be passed around and serialized as an InsightData. It
 * stores equation text, coefficient and equation statistic tables, model-level statistics and a
 * residual correlation matrix. It also keeps per-variable series of predicted, true, lower and
 * upper values, keyed by variable name, with a list of time labels. Each setter stores the
 * caller's reference as-is and each getter returns it, so both sides share the same collections.
 * Every field stays null until its setter is called.
 */
package com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.HashMap;

public class VectorautoregInsightData extends InsightData {

	/**
	 * Fixed serial version so serialized instances stay readable; changing it makes previously
	 * serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 9064839209426709790L;
	
	//回归方程
	private ArrayList<String> equationStringList;
	/**
	 * No code here ties this name list to the width of coefStatList rows; callers must keep them
	 * aligned.
	 */
	private ArrayList<String> coefStatNameList;
	private ArrayList<String> endoVarList;
	/**
	 * A nested list with no enforced shape, so rows may differ in length.
	 */
	private ArrayList<ArrayList<Double>> coefStatList ;
	//回归方程统计量
	private ArrayList<String> eqStatNameList;	
	private ArrayList<ArrayList<Double>> equationStatsList ;	
	//融合模型统计量
	private HashMap<String,Double> modelStatMap;
	//残差相关
	private ArrayList<ArrayList<Double>> resCorrList;
	
	//预测残差图及表格
	private HashMap<String,ArrayList<Double>> endovar2Predicts;
	/**
	 * These four maps are independent; nothing checks that they share the same keys or
	 * equal-length value lists.
	 */
	private HashMap<String,ArrayList<Double>> endovar2Trues;
	private HashMap<String,ArrayList<Double>> endovar2PredictsDown;
	private HashMap<String,ArrayList<Double>> endovar2PredictsUp;
	
	//时间序列参数
	private ArrayList<String> timeList;

	/**
	 * Only the superclass is initialised; all fields here remain null.
	 */
	public VectorautoregInsightData() {
		super();
	}

	public VectorautoregInsightData(String port, String portLabel) {
		super(port, portLabel);
	}

	public VectorautoregInsightData(String port) {
		super(port);
	}

	public HashMap<String, ArrayList<Double>> getEndovar2Predicts() {
		return endovar2Predicts;
	}

	/**
	 * Keeps the passed map itself, so later edits by the caller show through the getter.
	 */
	public void setEndovar2Predicts(HashMap<String, ArrayList<Double>> endovar2Predicts) {
		this.endovar2Predicts = endovar2Predicts;
	}

	public HashMap<String, ArrayList<Double>> getEndovar2Trues() {
		return endovar2Trues;
	}

	public void setEndovar2Trues(HashMap<String, ArrayList<Double>> endovar2Trues) {
		this.endovar2Trues = endovar2Trues;
	}


	public HashMap<String, ArrayList<Double>> getEndovar2PredictsDown() {
		return endovar2PredictsDown;
	}


	public void setEndovar2PredictsDown(HashMap<String, ArrayList<Double>> endovar2PredictsDown) {
		this.endovar2PredictsDown = endovar2PredictsDown;
	}


	public HashMap<String, ArrayList<Double>> getEndovar2PredictsUp() {
		return endovar2PredictsUp;
	}


	public void setEndovar2PredictsUp(HashMap<String, ArrayList<Double>> endovar2PredictsUp) {
		this.endovar2PredictsUp = endovar2PredictsUp;
	}

	/**
	 * Returns the live list, or null if never set, so callers should check before iterating.
	 */
	public ArrayList<String> getEquationStringList() {
		return equationStringList;
	}

	public void setEquationStringList(ArrayList<String> equationStringList) {
		this.equationStringList = equationStringList;
	}

	public ArrayList<String> getCoefStatNameList() {
		return coefStatNameList;
	}

	public void setCoefStatNameList(ArrayList<String> coefStatNameList) {
		this.coefStatNameList = coefStatNameList;
	}

	public ArrayList<String> getEndoVarList() {
		return endoVarList;
	}

	public void setEndoVarList(ArrayList<String> endoVarList) {
		this.endoVarList = endoVarList;
	}

	public ArrayList<ArrayList<Double>> getCoefStatList() {
		return coefStatList;
	}

	public void setCoefStatList(ArrayList<ArrayList<Double>> coefStatList) {
		this.coefStatList = coefStatList;
	}

	public ArrayList<String> getEqStatNameList() {
		return eqStatNameList;
	}

	public void setEqStatNameList(ArrayList<String> eqStatNameList) {
		this.eqStatNameList = eqStatNameList;
	}

	public ArrayList<ArrayList<Double>> getEquationStatsList() {
		return equationStatsList;
	}

	public void setEquationStatsList(ArrayList<ArrayList<Double>> equationStatsList) {
		this.equationStatsList = equationStatsList;
	}

	public HashMap<String, Double> getModelStatMap() {
		return modelStatMap;
	}

	public void setModelStatMap(HashMap<String, Double> modelStatMap) {
		this.modelStatMap = modelStatMap;
	}

	public ArrayList<ArrayList<Double>> getResCorrList() {
		return resCorrList;
	}

	public void setResCorrList(ArrayList<ArrayList<Double>> resCorrList) {
		this.resCorrList = resCorrList;
	}

	public ArrayList<String> getTimeList() {
		return timeList;
	}

	/**
	 * Nothing checks that this length matches the lengths of the series in the maps above.
	 */
	public void setTimeList(ArrayList<String> timeList) {
		this.timeList = timeList;
	}

}
