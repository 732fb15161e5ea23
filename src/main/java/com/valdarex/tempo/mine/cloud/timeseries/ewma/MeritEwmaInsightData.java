/*
 * Holds predicted values, their lower and upper series, the input series, string timestamps, a
 * column name and named numeric parameters as an InsightData subclass. Each Double list passes
 * through the inherited checkArrayDoubleValidity when set, while the other fields are stored as
 * given, and every getter returns the stored object itself.
 */
package com.valdarex.tempo.mine.cloud.timeseries.ewma;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.Map;

public class MeritEwmaInsightData extends InsightData {

	/**
	 * Fixed serialization version; changing it makes previously serialized instances of this class
	 * unreadable.
	 */
	private static final long serialVersionUID = -3086703778731284648L;
	
	
	private ArrayList<Double> predicts;
	private ArrayList<Double> predictsDown;
	private ArrayList<Double> predictsUp;
	private ArrayList<Double> oriData;
	private ArrayList<String> timesArray;
	private String featuresCol;
	private Map<String, Double> paramMap;
	
	public ArrayList<Double> getPredicts() {
		return predicts;
	}
	public void setPredicts(ArrayList<Double> predicts) {
		// The checked result is cast back to ArrayList, so a different List type returned by the
		// check would throw ClassCastException here.
		this.predicts = (ArrayList<Double>)checkArrayDoubleValidity(predicts);
	}
	public ArrayList<Double> getPredictsDown() {
		return predictsDown;
	}
	public void setPredictsDown(ArrayList<Double> predictsDown) {
		this.predictsDown = (ArrayList<Double>)checkArrayDoubleValidity(predictsDown);
	}
	public ArrayList<Double> getPredictsUp() {
		return predictsUp;
	}
	public void setPredictsUp(ArrayList<Double> predictsUp) {
		this.predictsUp = (ArrayList<Double>)checkArrayDoubleValidity(predictsUp);
	}
	public MeritEwmaInsightData() {
		super();
	}
	/**
	 * Passes the port string straight to the InsightData constructor.
	 */
	public MeritEwmaInsightData(String port) {
		super(port);
	}
	public ArrayList<Double> getOriData() {
		return oriData;
	}
	public void setOriData(ArrayList<Double> oriData) {
		this.oriData = (ArrayList<Double>)checkArrayDoubleValidity(oriData);;
	}
	public ArrayList<String> getTimesArray() {
		return timesArray;
	}
	public void setTimesArray(ArrayList<String> timesArray) {
		// Unlike the Double lists, the timestamps are stored without any validity check.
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
	
	
	
	

	
}
