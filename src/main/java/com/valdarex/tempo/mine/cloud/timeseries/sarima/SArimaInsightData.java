/*
 * Holds the results of a time-series fit and forecast for one data column. These are the original
 * series, the predicted values with lower and upper bands, ACF and PACF lists with single-valued
 * band limits, time labels, the fitted order parameters and an index map. Each setter that takes a
 * list of Double routes its argument through the inherited checkArrayDoubleValidity and casts the
 * result back to ArrayList. The other setters store their arguments unchanged. Getters hand back
 * the stored references, so callers and this object share the same list and map instances.
 */
package com.valdarex.tempo.mine.cloud.timeseries.sarima;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.Map;

/**
 * 输出类
 *
 */
public class SArimaInsightData extends InsightData {
	/**
	 * Fixed serialVersionUID, because deserialization rejects a stream whose recorded value
	 * differs from this one.
	 */
	private static final long serialVersionUID = 967435687219455621L;
	
	//预测数据的下置信域
	private ArrayList<Double> predictsDown;
	
	//预测数据的上置信域
	private ArrayList<Double> predictsUp;
	
	//预测出的序列
	private ArrayList<Double> predicts;
	
	//原始序列
	private ArrayList<Double> oriData;
	
	//acf 
	private ArrayList<Double> acf;
	
	//acf 下置信域
	private Double acfDownHat;
	
	//acf 上置信域
	private Double acfUpHat;
	
	//pacf 
	private ArrayList<Double> pacf;
	
	//pacf 下置信域
	private Double pacfDownHat;
	
	//pacf 上置信域
	private Double pacfUpHat;
	
	/**
	 * 时间序列
	 */
	private ArrayList<String> timesArray;
	/**
	 * 数据列名
	 */
	private String featuresCol;
	/**
	 * 算法给出的 p/d/q P/D/Q
	 */
	private Map<String, Integer> autofitParamMap;
	/**
	 * 保存历史点和预测点的Index 属于每一个表的每一个属性
	 */
	private Map<String, Double> indexMap;
	
	public ArrayList<Double> getPredictsDown() {
		return predictsDown;
	}
	public void setPredictsDown(ArrayList<Double> predictsDown) {
		// The value stored is whatever the inherited check returns, not the argument itself. The
		// cast throws ClassCastException if that value is a non-null object that is not an
		// ArrayList.
		this.predictsDown = (ArrayList<Double>) checkArrayDoubleValidity(predictsDown);
	}
	public ArrayList<Double> getPredictsUp() {
		return predictsUp;
	}
	public void setPredictsUp(ArrayList<Double> predictsUp) {
		this.predictsUp = (ArrayList<Double>) checkArrayDoubleValidity(predictsUp);
	}
	public ArrayList<Double> getPredicts() {
		return predicts;
	}
	public void setPredicts(ArrayList<Double> predicts) {
		this.predicts = (ArrayList<Double>) checkArrayDoubleValidity(predicts);
	}
	public ArrayList<Double> getOriData() {
		return oriData;
	}
	public void setOriData(ArrayList<Double> oriData) {
		this.oriData = (ArrayList<Double>) checkArrayDoubleValidity(oriData);
	}
	public ArrayList<Double> getAcf() {
		return acf;
	}
	public void setAcf(ArrayList<Double> acf) {
		this.acf = (ArrayList<Double>) checkArrayDoubleValidity(acf);
	}
	public Double getAcfDownHat() {
		return acfDownHat;
	}
	public void setAcfDownHat(Double acfDownHat) {
		// The scalar band limits skip the validity check that the list fields get, so null or any
		// Double is kept as given.
		this.acfDownHat = acfDownHat;
	}
	public Double getAcfUpHat() {
		return acfUpHat;
	}
	public void setAcfUpHat(Double acfUpHat) {
		this.acfUpHat = acfUpHat;
	}
	public ArrayList<Double> getPacf() {
		return pacf;
	}
	public void setPacf(ArrayList<Double> pacf) {
		this.pacf = (ArrayList<Double>) checkArrayDoubleValidity(pacf);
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
	public SArimaInsightData() {}
	public SArimaInsightData(String port) {
		super(port);
	}
	public ArrayList<String> getTimesArray() {
		return timesArray;
	}
	public void setTimesArray(ArrayList<String> timesArray) {
		// Time labels are kept without any check, so their length is not tied to oriData or
		// predicts here.
		this.timesArray = timesArray;
	}
	public String getFeaturesCol() {
		return featuresCol;
	}
	public void setFeaturesCol(String featuresCol) {
		this.featuresCol = featuresCol;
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
		// The map reference is stored directly, so later changes by the caller show through
		// getIndexMap.
		this.indexMap = indexMap;
	}
}
