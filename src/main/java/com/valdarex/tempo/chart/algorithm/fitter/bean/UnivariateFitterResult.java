/*
 * Carries the output of one fit: a predicted y for each input x, the fitted equation as text, and
 * the R² and p-value that BaseUnivariateFitter.getStats computes.
 */
package com.valdarex.tempo.chart.algorithm.fitter.bean;

/**
 * @Description :拟合结果模型
 */
public class UnivariateFitterResult {
    private double[] yData;
    private String funExp;
    /**
     * R² and p-value are boxed, so they stay null until set; each fitter in this package sets both
     * before returning.
     */
    private Double r2;
    private Double pValue;

    public double[] getyData() {
        return yData;
    }

    public void setyData(double[] yData) {
        this.yData = yData;
    }

    public String getFunExp() {
        return funExp;
    }

    public void setFunExp(String funExp) {
        this.funExp = funExp;
    }

    public Double getR2() {
        return r2;
    }

    public void setR2(Double r2) {
        this.r2 = r2;
    }

    public Double getpValue() {
        return pValue;
    }

    public void setpValue(Double pValue) {
        this.pValue = pValue;
    }

}
