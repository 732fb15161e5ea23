/*
 * Holds the named x and y series of a chart together with an x-axis type, a calculation type and a
 * column type value, as plain get/set pairs whose setters store exactly what they are given
 * without checks or copies.
 */
package com.valdarex.tempo.chart.algorithm.fitter.bean;

import java.util.List;

public class ChartFitterData {
    private String xName;
    private String yName;
    /**
     * The x values are untyped objects, unlike the numeric y array, and nothing in this class
     * converts between them.
     */
    private List<Object> xData;
    private double[] yData;
    private String xAxisType;
    private String calType;
    private int colTypeValue;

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

	public String getCalType() {
		return calType;
	}

	public void setCalType(String calType) {
		this.calType = calType;
	}

	public int getColTypeValue() {
		return colTypeValue;
	}

	public void setColTypeValue(int colTypeValue) {
		this.colTypeValue = colTypeValue;
	}

	public String getxAxisType() {
		return xAxisType;
	}

	public void setxAxisType(String xAxisType) {
		this.xAxisType = xAxisType;
	}

	public void setxData(List<Object> xData) {
		this.xData = xData;
	}

	public void setyData(double[] yData) {
		this.yData = yData;
	}

	public List<Object> getxData() {
		return xData;
	}

	public double[] getyData() {
		return yData;
	}
    
}
