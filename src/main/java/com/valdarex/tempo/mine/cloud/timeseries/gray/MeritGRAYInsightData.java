/*
 * Carries the values for an insight: predicted values with lower and upper series, the original
 * series, its time labels, the feature column name, and two Double values c and p. Extends
 * InsightData; the Double list setters pass input through the inherited checkArrayDoubleValidity
 * before storing it.
 */
package com.valdarex.tempo.mine.cloud.timeseries.gray;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class MeritGRAYInsightData extends InsightData {

    private ArrayList<Double> predicts;
    private ArrayList<Double> predictsDown;
    private ArrayList<Double> predictsUp;
    private ArrayList<Double> oriData;
    private ArrayList<String> timesArray;
    private String featuresCol;
    private Double c;
    private Double p;

    public Double getC() {
        return c;
    }

    public void setC(Double c) {
        this.c = c;
    }

    public Double getP() {
        return p;
    }

    public void setP(Double p) {
        this.p = p;
    }

    public ArrayList<Double> getPredicts() {
        return this.predicts;
    }

    public void setPredicts(ArrayList<Double> predicts) {
        // The check's result is cast back to ArrayList, so it must return an ArrayList or the
        // setter throws ClassCastException; predictsDown, predictsUp and oriData are stored the
        // same way.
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

    public MeritGRAYInsightData() {
    }

    /**
     * The port goes only to the InsightData constructor; this class keeps no field for it.
     */
    public MeritGRAYInsightData(String port) {
        super(port);
    }

    public ArrayList<Double> getOriData() {
        return this.oriData;
    }

    public void setOriData(ArrayList<Double> oriData) {
        this.oriData = (ArrayList<Double>) checkArrayDoubleValidity(oriData);
    }

    public ArrayList<String> getTimesArray() {
        return this.timesArray;
    }

    public void setTimesArray(ArrayList<String> timesArray) {
        // Unlike the numeric lists, the time labels are stored as passed, with no validity check.
        this.timesArray = timesArray;
    }

    public String getFeaturesCol() {
        return featuresCol;
    }

    public void setFeaturesCol(String featuresCol) {
        this.featuresCol = featuresCol;
    }
}
