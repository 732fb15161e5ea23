/*
 * Holds time-series result values under the names acf, pacf, predicts, predictsDown, predictsUp
 * and oriData, plus a String list of times and a features column name. Each Double list setter
 * passes its argument through the inherited checkArrayDoubleValidity before storing it. The String
 * list and the String are stored exactly as given. Getters return the stored list reference
 * itself, so callers share it with this object.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.timeseries.halfsparsear;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class HalfsparsearInsightData extends InsightData {

    private ArrayList<Double> acf;
    private ArrayList<Double> pacf;



    private ArrayList<Double> predicts;
    private ArrayList<Double> predictsDown;
    private ArrayList<Double> predictsUp;
    private ArrayList<Double> oriData;
    private ArrayList<String> timesArray;

    public ArrayList<Double> getPredicts() {
        return predicts;
    }

    public void setPredicts(ArrayList<Double> predicts) {
        // The cast throws ClassCastException at runtime if the checked result is not an ArrayList.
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


    private String featuresCol;

    public ArrayList<Double> getAcf() {
        return acf;
    }

    public void setAcf(ArrayList<Double> acf) {
        this.acf = (ArrayList<Double>) checkArrayDoubleValidity(acf);
    }

    public ArrayList<Double> getPacf() {
        return pacf;
    }

    public void setPacf(ArrayList<Double> pacf) {
        this.pacf = (ArrayList<Double>) checkArrayDoubleValidity(pacf);
    }


    /**
     * Fields declared here stay null until their setters are called.
     */
    public HalfsparsearInsightData() {
    }

    /**
     * The port is handed to the InsightData constructor and is not kept in this class.
     */
    public HalfsparsearInsightData(String port) {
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
        // Stored without the validity check, so its length need not match the Double lists.
        this.timesArray = timesArray;
    }

    public String getFeaturesCol() {
        return featuresCol;
    }

    public void setFeaturesCol(String featuresCol) {
        this.featuresCol = featuresCol;
    }



}
