/*
 * Adds prediction series with lower and upper companion series, the original data series, time
 * labels and a feature column name to the inherited InsightData state. Each Double list goes
 * through the inherited checkArrayDoubleValidity before it is stored. Time labels and the column
 * name are stored as given. No setter order is required, and any field left unset stays null.
 */
package com.valdarex.tempo.mine.cloud.timeseries.ma;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class MeritMaInsightData extends InsightData {
    
    private ArrayList<Double> predicts;
    private ArrayList<Double> predictsDown;
    private ArrayList<Double> predictsUp;
    private ArrayList<Double> oriData;
    private ArrayList<String> timesArray;
    private String featuresCol;
    
    public ArrayList<Double> getPredicts() {
        // Returns the held list itself, so edits made by the caller change this object's state.
        return predicts;
    }
    
    public void setPredicts(ArrayList<Double> predicts) {
        // The inherited check's result is cast back to ArrayList, so a result of any other list
        // type throws ClassCastException, while a null result is stored as null.
        this.predicts = (ArrayList<Double>) checkArrayDoubleValidity(predicts);
    }
    
    public ArrayList<Double> getPredictsDown() {
        return predictsDown;
    }
    
    public void setPredictsDown(ArrayList<Double> predictsDown) {
        this.predictsDown = (ArrayList<Double>) checkArrayDoubleValidity(predictsDown);
    }
    
    public ArrayList<Double> getPredictsUp() {
        return predictsUp;
    }
    
    public void setPredictsUp(ArrayList<Double> predictsUp) {
        this.predictsUp = (ArrayList<Double>) checkArrayDoubleValidity(predictsUp);
    }
    
    public MeritMaInsightData(){
        super();
    }
    
    /**
     * Hands the port to the InsightData constructor unchanged.
     */
    public MeritMaInsightData(String port) {
        super(port);
    }
    
    public ArrayList<Double> getOriData() {
        return oriData;
    }
    
    public void setOriData(ArrayList<Double> oriData) {
        this.oriData = (ArrayList<Double>) checkArrayDoubleValidity(oriData);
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
    
}
