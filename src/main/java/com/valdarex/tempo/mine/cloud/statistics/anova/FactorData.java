/*
 * Holds one row of six text values, each starting as an empty string and changed only through its
 * setter; nothing is parsed or computed here, so numbers arrive already formatted as text.
 */
package com.valdarex.tempo.mine.cloud.statistics.anova;

public class FactorData {
    
    private String factorA = "";;
    
    private String degree = "";
    
    private String squarePlus = "";
    
    private String squareAvg = "";
    
    private String fValue = "";
    
    private String pValue = "";

    public String getDegree() {
        return degree;
    }

    /**
     * Setters store whatever they receive, including null, which replaces the empty-string
     * default.
     */
    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getSquarePlus() {
        return squarePlus;
    }

    public void setSquarePlus(String squarePlus) {
        this.squarePlus = squarePlus;
    }

    public String getSquareAvg() {
        return squareAvg;
    }

    public void setSquareAvg(String squareAvg) {
        this.squareAvg = squareAvg;
    }

    /**
     * Accessors keep a lowercase letter after get and set, so callers must use the names getfValue
     * and setfValue.
     */
    public String getfValue() {
        return fValue;
    }

    public void setfValue(String fValue) {
        this.fValue = fValue;
    }

    public String getpValue() {
        return pValue;
    }

    public void setpValue(String pValue) {
        this.pValue = pValue;
    }

    public String getFactorA() {
        return factorA;
    }

    public void setFactorA(String factorA) {
        this.factorA = factorA;
    }
    
    
}
