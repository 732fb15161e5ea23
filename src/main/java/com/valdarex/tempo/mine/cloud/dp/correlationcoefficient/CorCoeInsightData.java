/*
 * Holds what a correlation coefficient matrix view needs, on top of the preprocessing insight data
 * it extends: the matrix rows as nested lists of doubles, the names of the fields that took part,
 * the colours for the smallest and largest values, and a set matrix size. Every property is a
 * plain getter and setter pair with no checks, so any of them can be null.
 */
package com.valdarex.tempo.mine.cloud.dp.correlationcoefficient;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class CorCoeInsightData extends PreprocessInsightData {

	// 相关矩阵的数据
	private ArrayList<ArrayList<Double>> corCoefMatrixArray;

	// 参与相关系数计算的字段名称
	private ArrayList<String> filedNames;

	// 相关系数显示中使用
	// 相关系数矩阵显示中，最小值对应的颜色
	private String beginColor;
	// 相关系数矩阵显示中，最大值对应的颜色
	private String endColor;

	// 相关系数矩阵显示中，规定的矩阵尺寸
	private Integer matrixActureSize;

	/**
	 * Leaves every field null until its setter is called.
	 */
	public CorCoeInsightData() {

	}

	/**
	 * Passes the port straight to the superclass constructor.
	 */
	public CorCoeInsightData(String port) {
		super(port);
	}

	public ArrayList<ArrayList<Double>> getCorCoefMatrixArray() {
		return corCoefMatrixArray;
	}
	/**
	 * Keeps the caller's list itself, so later changes to it show through the getter.
	 */
	public void setCorCoefMatrixArray(ArrayList<ArrayList<Double>> corCoefMatrixArray) {
		this.corCoefMatrixArray = corCoefMatrixArray;
	}
	public ArrayList<String> getFiledNames() {
		return filedNames;
	}
	public void setFiledNames(ArrayList<String> filedNames) {
		this.filedNames = filedNames;
	}
	public String getBeginColor() {
		return beginColor;
	}
	public void setBeginColor(String beginColor) {
		this.beginColor = beginColor;
	}
	public String getEndColor() {
		return endColor;
	}
	public void setEndColor(String endColor) {
		this.endColor = endColor;
	}
	public Integer getMatrixActureSize() {
		return matrixActureSize;
	}
	public void setMatrixActureSize(Integer matrixActureSize) {
		this.matrixActureSize = matrixActureSize;
	}
}
