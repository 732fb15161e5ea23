/*
 * Stores an intercept, a list of weights, column names, a dependent-variable name and string
 * sample values on top of the inherited insight data; setters keep the given list references and
 * getters return them unchanged, with nothing checking that the list sizes match.
 */
package com.valdarex.tempo.mine.cloud.regression.svmregression;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;

public class SvmRegressionInsightData extends ClassificationInsightData {
    /**
     * Stays 0.0 until setIntercept is called.
     */
    private double intercept;
    private ArrayList<Double> weightsArray;
    private  ArrayList<String>colNames;

    public ArrayList<String> getColNames() {
        return colNames;
    }

    public void setColNames(ArrayList<String> colNames) {
        this.colNames = colNames;
    }

    public SvmRegressionInsightData(){
    }
    public SvmRegressionInsightData(String port){
        super(port);
    }

    public double getIntercept() {
        return intercept;
    }

    public void setIntercept(double intercept) {
        this.intercept = intercept;
    }

    public ArrayList<Double> getWeightsArray() {
        return weightsArray;
    }

    /**
     * Takes a list of any element type, and the cast is unchecked, so callers must pass Double
     * elements or reads of getWeightsArray fail later.
     */
    public void setWeightsArray(ArrayList<?> weightsArray) {
        this.weightsArray = (ArrayList<Double>) weightsArray;
    }
 private  String dependentVariable;
    private  ArrayList<String> sample;

    public String getDependentVariable() {
        return dependentVariable;
    }

    public void setDependentVariable(String dependentVariable) {
        this.dependentVariable = dependentVariable;
    }

    public ArrayList<String> getSample() {
        return sample;
    }

    public void setSample(ArrayList<String> sample) {
        this.sample = sample;
    }
}
