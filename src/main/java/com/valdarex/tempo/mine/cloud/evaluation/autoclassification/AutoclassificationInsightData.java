/*
 * Holds the results of an automatic classification run as one insight object, with fields for
 * linear models, tree output, per-model weights and errors, and separate groups for neural network
 * and decision tree results. It has no logic of its own. Each field is written by its setter and
 * read back by its getter, and every field not set stays null except kernelType. Getters return
 * the stored references themselves, so a change a caller makes to a returned list or map is seen
 * by every later reader.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoclassification;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoclassificationInsightData extends InsightData {

	/**
	 * Version stamp Java serialization compares when an instance is read back; changing it makes
	 * previously written copies fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private String treeString;
	private String bestModelName;
	private ArrayList<String> equationList; // 线性模型方程式
	private ArrayList<ArrayList<String>> coefsTable; // 变量系数表
	
	private Map<String, String> params;
	private Map<String, Double> var2Importance;
	private Map<String, String> treeStringGDBT;
	/**
	 * Set independently of errorArr; nothing here checks that the two lists have the same length
	 * or order.
	 */
	private ArrayList<Double> modelWeights;
	private ArrayList<Double> errorArr;
	/**
	 * Values are lists of plain Object, so readers must cast each element to the type the writer
	 * stored.
	 */
	private HashMap<String, ArrayList<Object>> weightMap;
	/**
	 * Three nested levels of doubles, one deeper than interceptArray; this class does not check
	 * that their outer sizes agree.
	 */
	private ArrayList<ArrayList<ArrayList<Double>>> weightsArray;
	private ArrayList<ArrayList<Double>> interceptArray;
	/**
	 * Each String key maps to its own list of doubles; the lists may differ in length, since
	 * nothing here enforces a size.
	 */
	private Map<String,List<Double>> centerVectorM;
	private Map<String,List<Double>> bestProjectionVectorM;
	private List<Double> intercepts;
	private ArrayList<List<Double>> weights;
	private ArrayList<List<Double>> samples;
	private List<String> clsNames;
	/**
	 * Starts as "poly" rather than null, so getKernelType returns that value on any instance whose
	 * setter was never called.
	 */
	private String kernelType = "poly";
	/**
	 * Kept as raw text; nothing in this class parses or validates it.
	 */
	private String modelInfoXml;
	//神经网络算法相关参数
	private ArrayList<Integer> lay;
	/**
	 * Distinct from the weights field above, which holds one list per entry; the two are set and
	 * read separately.
	 */
	private ArrayList<Double> weight;
	private ArrayList<String> outputLabelArr;
	private ArrayList<String> inputLabelArr;
	private HashMap<String, ArrayList<ArrayList<Double>>> weightMapNeural;
	private HashMap<String, ArrayList<Double>> thetaMap;
    //决策树算法参数
	private ArrayList<ArrayList<String>> tableInfo;
	private ArrayList<String> classesArray;
	private String newNativeVersion;

	/**
	 * Leaves every field here unset except kernelType; data arrives later through the setters.
	 */
	public AutoclassificationInsightData() {
		super();
	}

	/**
	 * Returns the same map passed to setParams, not a copy, and null until that setter has run.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public ArrayList<Double> getModelWeights() {
		return modelWeights;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show through
	 * getModelWeights.
	 */
	public void setModelWeights(ArrayList<Double> modelWeights) {
		this.modelWeights = modelWeights;
	}

	public ArrayList<Double> getErrorArr() {
		return errorArr;
	}

	public void setErrorArr(ArrayList<Double> errorArr) {
		this.errorArr = errorArr;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getTreeString() {
		return treeString;
	}

	public void setTreeString(String treeString) {
		this.treeString = treeString;
	}

	public String getBestModelName() {
		return bestModelName;
	}

	public void setBestModelName(String bestModelName) {
		this.bestModelName = bestModelName;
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

	/**
	 * Hands port straight to the superclass constructor; this class keeps no copy of it.
	 */
	public AutoclassificationInsightData(String port) {
		super(port);
	}

	public Map<String, Double> getVar2Importance() {
		return var2Importance;
	}

	public void setVar2Importance(Map<String, Double> var2Importance) {
		this.var2Importance = var2Importance;
	}

	/**
	 * May return null when setWeightMap was never called, so callers should check before
	 * iterating.
	 */
	public HashMap<String, ArrayList<Object>> getWeightMap() {
		return weightMap;
	}

	public void setWeightMap(HashMap<String, ArrayList<Object>> weightMap) {
		this.weightMap = weightMap;
	}

	public ArrayList<ArrayList<ArrayList<Double>>> getWeightsArray() {
		return weightsArray;
	}

	public void setWeightsArray(ArrayList<ArrayList<ArrayList<Double>>> weightsArray) {
		this.weightsArray = weightsArray;
	}

	public ArrayList<ArrayList<Double>> getInterceptArray() {
		return interceptArray;
	}

	public void setInterceptArray(ArrayList<ArrayList<Double>> interceptArray) {
		this.interceptArray = interceptArray;
	}

	public Map<String,List<Double>> getCenterVectorM() {
		return centerVectorM;
	}

	public void setCenterVectorM(Map<String,List<Double>> centerVectorM) {
		this.centerVectorM = centerVectorM;
	}

	public Map<String,List<Double>> getBestProjectionVectorM() {
		return bestProjectionVectorM;
	}

	public void setBestProjectionVectorM(Map<String,List<Double>> bestProjectionVectorM) {
		this.bestProjectionVectorM = bestProjectionVectorM;
	}

	public List<Double> getIntercepts() {
		return intercepts;
	}

	public void setIntercepts(List<Double> intercepts) {
		this.intercepts = intercepts;
	}

	public ArrayList<List<Double>> getWeights() {
		return weights;
	}

	/**
	 * Replaces the whole outer list; the inner lists keep whatever sizes the caller built.
	 */
	public void setWeights(ArrayList<List<Double>> weights) {
		this.weights = weights;
	}

	public ArrayList<List<Double>> getSamples() {
		return samples;
	}

	public void setSamples(ArrayList<List<Double>> samples) {
		this.samples = samples;
	}

	public List<String> getClsNames() {
		return clsNames;
	}

	public void setClsNames(List<String> clsNames) {
		this.clsNames = clsNames;
	}

	public String getKernelType() {
		return kernelType;
	}

	public void setKernelType(String kernelType) {
		this.kernelType = kernelType;
	}

	public String getModelInfoXml() {
		return modelInfoXml;
	}

	public void setModelInfoXml(String modelInfoXml) {
		this.modelInfoXml = modelInfoXml;
	}

	public Map<String, String> getTreeStringGDBT() {
		return treeStringGDBT;
	}

	public void setTreeStringGDBT(Map<String, String> treeStringGDBT) {
		this.treeStringGDBT = treeStringGDBT;
	}

	public ArrayList<Integer> getLay() {
		return lay;
	}

	/**
	 * Stores the list as given; its values are not checked against the other neural network fields
	 * here.
	 */
	public void setLay(ArrayList<Integer> lay) {
		this.lay = lay;
	}

	public ArrayList<Double> getWeight() {
		return weight;
	}

	public void setWeight(ArrayList<Double> weight) {
		this.weight = weight;
	}

	public ArrayList<String> getOutputLabelArr() {
		return outputLabelArr;
	}

	public void setOutputLabelArr(ArrayList<String> outputLabelArr) {
		this.outputLabelArr = outputLabelArr;
	}

	public ArrayList<String> getInputLabelArr() {
		return inputLabelArr;
	}

	public void setInputLabelArr(ArrayList<String> inputLabelArr) {
		this.inputLabelArr = inputLabelArr;
	}

	public HashMap<String, ArrayList<ArrayList<Double>>> getWeightMapNeural() {
		return weightMapNeural;
	}

	/**
	 * Keys and nested lists are stored as passed; no link to thetaMap's keys is checked in this
	 * class.
	 */
	public void setWeightMapNeural(HashMap<String, ArrayList<ArrayList<Double>>> weightMapNeural) {
		this.weightMapNeural = weightMapNeural;
	}

	public HashMap<String, ArrayList<Double>> getThetaMap() {
		return thetaMap;
	}

	public void setThetaMap(HashMap<String, ArrayList<Double>> thetaMap) {
		this.thetaMap = thetaMap;
	}

	public ArrayList<ArrayList<String>> getTableInfo() {
		return tableInfo;
	}

	/**
	 * Each inner list is one row of strings; rows may differ in length because nothing here
	 * enforces a width.
	 */
	public void setTableInfo(ArrayList<ArrayList<String>> tableInfo) {
		this.tableInfo = tableInfo;
	}

	public ArrayList<String> getClassesArray() {
		return classesArray;
	}

	public void setClassesArray(ArrayList<String> classesArray) {
		this.classesArray = classesArray;
	}

	public String getNewNativeVersion() {
		return newNativeVersion;
	}

	/**
	 * Stored exactly as given, including null or an empty string.
	 */
	public void setNewNativeVersion(String newNativeVersion) {
		this.newNativeVersion = newNativeVersion;
	}
}
