/*
 * Holds the parameters of a radial basis function network on top of the classification insight
 * data it extends: layer sizes, input and output field names, hidden-node centres and widths, and
 * the hidden-to-output weights and biases. Each accessor stores or returns the same list
 * reference, with no copying or checking.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.rbfnetwork;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;

public class RbfNetworkInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = 3311173409040044314L;

	/**
	 * Leaves every list field declared here null until its setter is called.
	 */
	public RbfNetworkInsightData(){

	}

	public RbfNetworkInsightData(String port) {
		super(port);
	}

	private ArrayList<Integer> layerList;

	// 输入输出特征
	private ArrayList<String> outputFiledArr;
	private ArrayList<String> inputFiledArr;

	//每个隐含层结点中的中心向量
	private ArrayList<ArrayList<Double>> rbfCenters;
	//隐含层高斯函数基宽度
	private ArrayList<ArrayList<Double>> rbfSigma;
	/** 从隐结点到输出层的权重 */
	private ArrayList<ArrayList<Double>> htOWeight;
	/** 从隐结点到输出层的偏置 */
	private ArrayList<Double> htOBias;


	public ArrayList<Integer> getLayerList() {
		return layerList;
	}

	public void setLayerList(ArrayList<Integer> layerList) {
		this.layerList = layerList;
	}

	public ArrayList<String> getOutputFiledArr() {
		return outputFiledArr;
	}

	public void setOutputFiledArr(ArrayList<String> outputFiledArr) {
		this.outputFiledArr = outputFiledArr;
	}

	public ArrayList<String> getInputFiledArr() {
		return inputFiledArr;
	}

	public void setInputFiledArr(ArrayList<String> inputFiledArr) {
		this.inputFiledArr = inputFiledArr;
	}

	public ArrayList<ArrayList<Double>> getRbfCenters() {
		return rbfCenters;
	}

	/**
	 * The cast is unchecked, so callers must pass lists whose inner elements are Doubles; a
	 * mismatch only fails later, when an element is read as Double.
	 */
	public void setRbfCenters(ArrayList<? extends ArrayList<?>> rbfCenters) {
		this.rbfCenters = (ArrayList<ArrayList<Double>>) rbfCenters;
	}

	public ArrayList<ArrayList<Double>> getRbfSigma() {
		return rbfSigma;
	}

	public void setRbfSigma(ArrayList<? extends ArrayList<?>> rbfSigma) {
		this.rbfSigma = (ArrayList<ArrayList<Double>>) rbfSigma;
	}

	public ArrayList<ArrayList<Double>> getHtOWeight() {
		return htOWeight;
	}

	public void setHtOWeight(ArrayList<? extends ArrayList<?>> htOWeight) {
		this.htOWeight = (ArrayList<ArrayList<Double>>) htOWeight;
	}

	public ArrayList<Double> getHtOBias() {
		return htOBias;
	}

	/**
	 * Same unchecked cast as the other setters; elements must be Doubles.
	 */
	public void setHtOBias(ArrayList<?> htOBias) {
		this.htOBias = (ArrayList<Double>) htOBias;
	}

}
