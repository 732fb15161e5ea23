package com.valdarex.tempo.mine.cloud.regression.curveregression;

import com.valdarex.tempo.mine.cloud.regression.insight.RegressionInsightData;
import java.util.ArrayList;

/**
 * 曲线回归的模型洞察：多项式系数与特征的缩放参数
 */
public class CurveregressionInsightData extends RegressionInsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<?> coefficientList;
    private double mean;
    private double std;
    private double min;
    private double max;
    private double originalMin;
    private double originalMax;
    private String standardization;

    public CurveregressionInsightData() {
        super();
    }

    public CurveregressionInsightData(String port) {
        super(port);
    }

    public ArrayList<?> getCoefficientList() {
        return coefficientList;
    }

    public void setCoefficientList(ArrayList<?> coefficientList) {
        this.coefficientList = coefficientList;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getStd() {
        return std;
    }

    public void setStd(double std) {
        this.std = std;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getOriginalMin() {
        return originalMin;
    }

    public void setOriginalMin(double originalMin) {
        this.originalMin = originalMin;
    }

    public double getOriginalMax() {
        return originalMax;
    }

    public void setOriginalMax(double originalMax) {
        this.originalMax = originalMax;
    }

    public String getStandardization() {
        return standardization;
    }

    public void setStandardization(String standardization) {
        this.standardization = standardization;
    }
}
