/*
 * Holds four lists of doubles on top of the InsightData base: acf, pcf, predicts and trueValues.
 * Each setter passes its list through the inherited checkArrayDoubleValidity and stores the
 * returned value, cast back to ArrayList. Getters return that stored reference, so callers share
 * it.
 */
package com.valdarex.tempo.mine.cloud.timeseries.x12;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class X12InsightData extends InsightData {
    /**
     * Fixed serialization id; changing it stops older serialized instances from being read.
     */
    private static final long serialVersionUID = 746834643796745386L;

    private ArrayList<Double> acf;
    private ArrayList<Double> pcf;
    private ArrayList<Double> predicts;
    private ArrayList<Double> trueValues;


    /**
     * Leaves all four lists null until their setters are called.
     */
    public X12InsightData() {
    }

    public X12InsightData(String port, String portLabel) {
        super(port, portLabel);
    }

    public X12InsightData(String port) {
        super(port);
    }

    public ArrayList<Double> getAcf() {
        return acf;
    }

    public void setAcf(ArrayList<Double> acf) {
        // Stores the list returned by the validity check, which may not be the argument itself.
        this.acf = (ArrayList<Double>) checkArrayDoubleValidity(acf);
    }

    public ArrayList<Double> getPcf() {
        return pcf;
    }

    public void setPcf(ArrayList<Double> pcf) {
        this.pcf = (ArrayList<Double>) checkArrayDoubleValidity(pcf);
    }

    public ArrayList<Double> getPredicts() {
        return predicts;
    }

    public void setPredicts(ArrayList<Double> predicts) {
        this.predicts = (ArrayList<Double>) checkArrayDoubleValidity(predicts);
    }

    public ArrayList<Double> getTrueValues() {
        return trueValues;
    }

    public void setTrueValues(ArrayList<Double> trueValues) {
        this.trueValues = (ArrayList<Double>) checkArrayDoubleValidity(trueValues);
    }

}
