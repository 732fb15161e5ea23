/*
 * Holds the results of an algorithm run as a bean that extends InsightData, with every field set
 * and read through plain getters and setters. No setter checks or copies its input, so the holder
 * and its callers share the same list and map instances. The fields cover several model shapes at
 * once: equations and coefficient tables, a tree as text, layer sizes and weights, per-name weight
 * and theta maps, and a weight vector with an intercept. Any field that a run does not fill stays
 * null, or 0.0 for the intercept.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoreg;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutoRegInsightData extends InsightData {

	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	// 保存算法运行结果的变量；
	private String treeString;
	private String bestModelName;
	private ArrayList<String> equationList;
	/**
	 * Coefficients are kept as text, row by row, and nothing here checks that the rows share a
	 * length.
	 */
	private ArrayList<ArrayList<String>> coefsTable;
	private Map<String, String> params;// 算法参数map
	private Map<String, Double> var2Importance;// 特征属性重要性
	private List<Integer> lay;// 每一层节点个数
	private List<Double> weight;// 权重
	private List<String> outputLabelArr;// 输出层标签
	private List<String> inputLabelArr;

	/**
	 * Each key maps to a matrix given as a list of rows, and no shape is enforced.
	 */
	private Map<String, List<List<Double>>> weightMap;
	private Map<String, List<Double>> thetaMap;
	private ArrayList<Double> showInfo;
	private ArrayList<String> colNames;
	private String dependentVariable;
	private ArrayList<Double> weightsArray;
	/**
	 * Primitive, so it reads 0.0 until set instead of null like the other fields.
	 */
	private double intercept;
	private ArrayList<String> sample;

	/**
	 * Leaves every result field unset, so the setters must fill them in afterwards.
	 */
	public AutoRegInsightData() {
		super();
	}

	/**
	 * Passes the description string up to InsightData, and the result fields still start unset.
	 */
	public AutoRegInsightData(String algorithmInfo) {
		super(algorithmInfo);
	}

	/**
	 * Returns the stored map itself, so changes made by the caller alter this object.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public String getBestModelName() {
		return bestModelName;
	}

	public void setBestModelName(String bestModelName) {
		this.bestModelName = bestModelName;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, Double> getVar2Importance() {
		return var2Importance;
	}

	public void setVar2Importance(Map<String, Double> var2Importance) {
		this.var2Importance = var2Importance;
	}

	public String getTreeString() {
		return treeString;
	}

	public void setTreeString(String treeString) {
		this.treeString = treeString;
	}

	public List<Integer> getLay() {
		return lay;
	}

	public void setLay(List<Integer> lay) {
		this.lay = lay;
	}

	public List<Double> getWeight() {
		return weight;
	}

	public void setWeight(List<Double> weight) {
		this.weight = weight;
	}

	public List<String> getOutputLabelArr() {
		return outputLabelArr;
	}

	public void setOutputLabelArr(List<String> outputLabelArr) {
		this.outputLabelArr = outputLabelArr;
	}

	public Map<String, List<List<Double>>> getWeightMap() {
		return weightMap;
	}

	public void setWeightMap(Map<String, List<List<Double>>> weightMap) {
		this.weightMap = weightMap;
	}

	public Map<String, List<Double>> getThetaMap() {
		return thetaMap;
	}

	public void setThetaMap(Map<String, List<Double>> thetaMap) {
		this.thetaMap = thetaMap;
	}

	public List<String> getInputLabelArr() {
		return inputLabelArr;
	}

	public void setInputLabelArr(List<String> inputLabelArr) {
		this.inputLabelArr = inputLabelArr;
	}

	public ArrayList<String> getEquationList() {
		return equationList;
	}

	public void setEquationList(ArrayList<String> equationList) {
		this.equationList = equationList;
	}

	public ArrayList<ArrayList<String>> getCoefsTable() {
		return coefsTable;
	}

	public void setCoefsTable(ArrayList<ArrayList<String>> coefsTable) {
		this.coefsTable = coefsTable;
	}

	public ArrayList<Double> getShowInfo() {
		return showInfo;
	}

	public void setShowInfo(ArrayList<Double> showInfo) {
		this.showInfo = showInfo;
	}

	public ArrayList<String> getColNames() {
		return colNames;
	}

	public void setColNames(ArrayList<String> colNames) {
		this.colNames = colNames;
	}

	public String getDependentVariable() {
		return dependentVariable;
	}

	public void setDependentVariable(String dependentVariable) {
		this.dependentVariable = dependentVariable;
	}

	public ArrayList<Double> getWeightsArray() {
		return weightsArray;
	}

	public void setWeightsArray(ArrayList<Double> weightsArray) {
		this.weightsArray = weightsArray;
	}

	public double getIntercept() {
		return intercept;
	}

	public void setIntercept(double intercept) {
		this.intercept = intercept;
	}

	public ArrayList<String> getSample() {
		return sample;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getSample.
	 */
	public void setSample(ArrayList<String> sample) {
		this.sample = sample;
	}

}
