/*
 * Holds the results of an automatic time-series run as a mutable bean extending InsightData:
 * callers fill it through setters and read it back through getters. The fields form groups: one
 * forecast with lower and upper series beside the source values and time labels, the chosen model
 * name with its parameter maps, acf and pacf lists with their bounds, per-key prediction and
 * true-value maps, and statistics held as name lists beside nested value lists. No method
 * computes, copies or checks anything, and neither constructor here sets any of these fields, so
 * each stays null until its setter runs.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autotimeseries;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * @描述: AutoTimeSeries 封装数据
 */
public class AutoTimeSeriesInsightData extends InsightData {
	private String bestModelName;
	/**
	 * There are three parameter maps with different value types: String values here, Double in
	 * paramMap and Integer in autofitParamMap. Store each value in the map whose type fits it.
	 */
	private Map<String, String> params;

	/**
	 * The forecast and its down and up series are separate lists. Nothing here ties their lengths
	 * or index order to each other, to oriData or to timesArray, so any alignment comes from the
	 * code that fills them.
	 */
	private ArrayList<Double> predicts;
	private ArrayList<Double> predictsDown;
	private ArrayList<Double> predictsUp;
	private ArrayList<Double> oriData;
	private ArrayList<String> timesArray;

	private String featuresCol;

	private Map<String, Double> paramMap;
	private ArrayList<Double> acf;
	private ArrayList<Double> pacf;
	/**
	 * The four bounds are boxed Doubles, so each may be null; unboxing a null one into a double
	 * throws NullPointerException.
	 */
	private Double acfDownHat;
	private Double acfUpHat;
	private Double pacfDownHat;
	private Double pacfUpHat;

	private Map<String, Integer> autofitParamMap;

	private Map<String, Double> indexMap;
	/**
	 * These four maps and modelStatMap are declared as HashMap rather than Map, so their setters
	 * accept only a HashMap or a subclass.
	 */
	private HashMap<String, ArrayList<Double>> endovar2Predicts;
	private HashMap<String, ArrayList<Double>> endovar2Trues;
	private HashMap<String, ArrayList<Double>> endovar2PredictsDown;
	private HashMap<String, ArrayList<Double>> endovar2PredictsUp;

	private HashMap<String, Double> modelStatMap;
	private ArrayList<String> equationStringList;
	private ArrayList<String> coefStatNameList;
	private ArrayList<String> endoVarList;
	/**
	 * Nested lists are kept as given. The code does not check that inner lists have equal lengths
	 * or that they match the sizes of the name lists.
	 */
	private ArrayList<ArrayList<Double>> coefStatList;
	private ArrayList<String> eqStatNameList;
	private ArrayList<ArrayList<Double>> equationStatsList;
	private ArrayList<ArrayList<Double>> resCorrList;

	/**
	 * A second time-label list, separate from timesArray; setting one leaves the other unchanged.
	 */
	private ArrayList<String> timeList;

	/**
	 * The superclass's no-argument constructor decides how the inherited state starts.
	 */
	public AutoTimeSeriesInsightData() {
		super();
	}

	public AutoTimeSeriesInsightData(String port) {
		// The port goes only to the InsightData constructor; the fields of this class stay null,
		// as with the no-argument form.
		super(port);
	}

	public String getBestModelName() {
		return bestModelName;
	}

	public void setBestModelName(String bestModelName) {
		this.bestModelName = bestModelName;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public ArrayList<Double> getPredicts() {
		// Returns the stored list itself, not a copy, so changing the result changes this object.
		return predicts;
	}

	public void setPredicts(ArrayList<Double> predicts) {
		// Keeps the caller's reference, and null is accepted. If the caller edits the list after
		// this call, the edits show through getPredicts.
		this.predicts = predicts;
	}

	public ArrayList<Double> getPredictsDown() {
		return predictsDown;
	}

	public void setPredictsDown(ArrayList<Double> predictsDown) {
		this.predictsDown = predictsDown;
	}

	public ArrayList<Double> getPredictsUp() {
		return predictsUp;
	}

	public void setPredictsUp(ArrayList<Double> predictsUp) {
		this.predictsUp = predictsUp;
	}

	public ArrayList<Double> getOriData() {
		return oriData;
	}

	public void setOriData(ArrayList<Double> oriData) {
		this.oriData = oriData;
	}

	public ArrayList<String> getTimesArray() {
		return timesArray;
	}

	public void setTimesArray(ArrayList<String> timesArray) {
		this.timesArray = timesArray;
	}

	public String getFeaturesCol() {
		return featuresCol;
	}

	public void setFeaturesCol(String featuresCol) {
		this.featuresCol = featuresCol;
	}

	public Map<String, Double> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Double> paramMap) {
		this.paramMap = paramMap;
	}

	public ArrayList<Double> getAcf() {
		return acf;
	}

	public void setAcf(ArrayList<Double> acf) {
		this.acf = acf;
	}

	public ArrayList<Double> getPacf() {
		return pacf;
	}

	public void setPacf(ArrayList<Double> pacf) {
		this.pacf = pacf;
	}

	public Double getAcfDownHat() {
		return acfDownHat;
	}

	public void setAcfDownHat(Double acfDownHat) {
		this.acfDownHat = acfDownHat;
	}

	public Double getAcfUpHat() {
		return acfUpHat;
	}

	public void setAcfUpHat(Double acfUpHat) {
		this.acfUpHat = acfUpHat;
	}

	public Double getPacfDownHat() {
		return pacfDownHat;
	}

	public void setPacfDownHat(Double pacfDownHat) {
		this.pacfDownHat = pacfDownHat;
	}

	public Double getPacfUpHat() {
		return pacfUpHat;
	}

	public void setPacfUpHat(Double pacfUpHat) {
		this.pacfUpHat = pacfUpHat;
	}

	public Map<String, Integer> getAutofitParamMap() {
		return autofitParamMap;
	}

	public void setAutofitParamMap(Map<String, Integer> autofitParamMap) {
		this.autofitParamMap = autofitParamMap;
	}

	public Map<String, Double> getIndexMap() {
		return indexMap;
	}

	public void setIndexMap(Map<String, Double> indexMap) {
		this.indexMap = indexMap;
	}

	public HashMap<String, ArrayList<Double>> getEndovar2Predicts() {
		return endovar2Predicts;
	}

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

	public HashMap<String, Double> getModelStatMap() {
		return modelStatMap;
	}

	public void setModelStatMap(HashMap<String, Double> modelStatMap) {
		this.modelStatMap = modelStatMap;
	}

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
		// The outer and inner lists are both shared with the caller, so changing a row through the
		// result changes this object.
		return coefStatList;
	}

	public void setCoefStatList(ArrayList<ArrayList<Double>> coefStatList) {
		this.coefStatList = coefStatList;
	}

	public ArrayList<String> getEqStatNameList() {
		return eqStatNameList;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in eqStatNameList and
	 * read back by getEqStatNameList, so bean tools see the property as eqStatNameList.
	 */
	public void setEqStatNameList(ArrayList<String> equationStatNameList) {
		this.eqStatNameList = equationStatNameList;
	}

	public ArrayList<ArrayList<Double>> getEquationStatsList() {
		return equationStatsList;
	}

	public void setEquationStatsList(ArrayList<ArrayList<Double>> equationStatsList) {
		this.equationStatsList = equationStatsList;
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

	public void setTimeList(ArrayList<String> timeList) {
		this.timeList = timeList;
	}
}
