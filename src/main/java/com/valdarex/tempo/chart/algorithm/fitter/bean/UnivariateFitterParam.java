package com.valdarex.tempo.chart.algorithm.fitter.bean;

/**
 * @Description :一元拟合的输入: x、y 的数据与名称, times 为多项式拟合的次数
 */
public class UnivariateFitterParam {
    private double[] xData;
    private double[] yData;
    private String xName;
    private String yName;
    private int times;

    public double[] getxData() {
        return xData;
    }

    public void setxData(double[] xData) {
        this.xData = xData;
    }

    public double[] getyData() {
        return yData;
    }

    public void setyData(double[] yData) {
        this.yData = yData;
    }

    public String getxName() {
        return xName;
    }

    public void setxName(String xName) {
        this.xName = xName;
    }

    public String getyName() {
        return yName;
    }

    public void setyName(String yName) {
        this.yName = yName;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
