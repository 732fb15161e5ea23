/*
 * Holds the output of one series prediction: predicted values, their lower and upper bounds, the
 * processed source values, the time labels for the predicted column and that column's first name.
 * It extends InsightData. The setters for the four Double lists store whatever the inherited
 * checkArrayDoubleValidity returns.
 */
package com.valdarex.tempo.mine.cloud.timeseries.lstmseries;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class LstmSeriesInsightData extends InsightData {
	
	/**
	 * Fixed serialization id; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = -3086703778731284648L;
	
	// lstm模型预测结果
	private ArrayList<Double> predicts;
	// 预测的下限
	private ArrayList<Double> predictsDown;
	// 预测的上限
	private ArrayList<Double> predictsUp;
	// 经过处理后，预测特征列的原始数据
	private ArrayList<Double> oriData;
	// 预测列数据所对应的时间特征值
	private ArrayList<String> timesArray;
	// 预测列的第一列名称
	private String featuresCol;
	
	public LstmSeriesInsightData()
	{
		super();
	}
	
	public LstmSeriesInsightData(String port)
	{
		super(port);
	}

	public ArrayList<Double> getPredicts() {
		return predicts;
	}

	public void setPredicts(ArrayList<Double> predicts) {
		// The stored list is the checker's result, which need not be the argument, and the cast
		// throws ClassCastException unless that result is an ArrayList.
		this.predicts = (ArrayList<Double>) checkArrayDoubleValidity(predicts);
	}

	public ArrayList<Double> getPredictsDown() {
		return predictsDown;
	}

	public void setPredictsDown(ArrayList<Double> predictsDown) {
		this.predictsDown = (ArrayList<Double>) checkArrayDoubleValidity(predictsDown);
	}

	public ArrayList<Double> getPredictsUp() {
		return predictsUp;
	}

	public void setPredictsUp(ArrayList<Double> predictsUp) {
		this.predictsUp = (ArrayList<Double>) checkArrayDoubleValidity(predictsUp);
	}

	public ArrayList<Double> getOriData() {
		return oriData;
	}

	public void setOriData(ArrayList<Double> originals) {
		this.oriData = (ArrayList<Double>) checkArrayDoubleValidity(originals);
	}

	public ArrayList<String> getTimesArray() {
		return timesArray;
	}

	public void setTimesArray(ArrayList<String> timesArray) {
		// Unlike the Double lists, the time labels are stored as given, with no check.
		this.timesArray = timesArray;
	}

	public String getFeaturesCol() {
		return featuresCol;
	}

	public void setFeaturesCol(String featuresCol) {
		// Stored as given, with no check.
		this.featuresCol = featuresCol;
	}

	
}
