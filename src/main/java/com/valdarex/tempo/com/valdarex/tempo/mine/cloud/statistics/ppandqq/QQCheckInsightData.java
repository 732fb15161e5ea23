/*
 * Holds chart data on top of what PreprocessInsightData carries: a diagonal colour, a marker type,
 * rows of numeric values and their axis titles, each read and written through plain accessors.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppandqq;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class QQCheckInsightData extends PreprocessInsightData {
    /**
     * Fixed id for Java serialization; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 8548525199037617877L;

    public QQCheckInsightData() {
		super();
	}

	/**
	 * Passes port straight to the superclass; no field here is set.
	 */
	public QQCheckInsightData(String port) {
		super(port);
	}

	//对角线颜色
	private String utfColor;

	//标记类型
	private String symbolType;

	//数值集
	private ArrayList<ArrayList<Double>> dataSetList;

	//数值集二级标题
	private ArrayList<String> axisXY;

	public String getUtfColor() {
		return utfColor;
	}

	public void setUtfColor(String utfColor) {
		this.utfColor = utfColor;
	}

	public String getSymbolType() {
		return symbolType;
	}

	public void setSymbolType(String symbolType) {
		this.symbolType = symbolType;
	}

	/**
	 * Returns the stored list itself, not a copy, so edits by callers change this object; null
	 * until set.
	 */
	public ArrayList<ArrayList<Double>> getDataSetList() {
		return dataSetList;
	}

	public void setDataSetList(ArrayList<ArrayList<Double>> dataSetList) {
		this.dataSetList = dataSetList;
	}

	public ArrayList<String> getAxisXY() {
		return axisXY;
	}

	public void setAxisXY(ArrayList<String> axisXY) {
		this.axisXY = axisXY;
	}
}
