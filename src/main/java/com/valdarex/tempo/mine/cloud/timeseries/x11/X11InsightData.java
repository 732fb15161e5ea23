/*
 * Holds four lists of doubles for an insight port on top of InsightData. Each setter passes its
 * list through the inherited checkArrayDoubleValidity and stores the returned value cast back to
 * ArrayList.
 */
package com.valdarex.tempo.mine.cloud.timeseries.x11;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class X11InsightData extends InsightData {
    
    private static final long serialVersionUID = -1035062431072204205L;
    private ArrayList<Double> acf;
    private ArrayList<Double> pcf;
    private ArrayList<Double> predicts;
    private ArrayList<Double> trueValues;
    
    /**
     * Leaves all four lists null until their setters run.
     */
    public X11InsightData() {
        
    }
    
    public X11InsightData(String port, String portLabel) {
        super(port, portLabel);
    }
    
    public X11InsightData(String port) {
        super(port);
    }
    
    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public ArrayList<Double> getAcf() {
        return acf;
    }
    
    public void setAcf(ArrayList<Double> acf) {
        // If the check returns something other than an ArrayList, this cast throws
        // ClassCastException.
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
