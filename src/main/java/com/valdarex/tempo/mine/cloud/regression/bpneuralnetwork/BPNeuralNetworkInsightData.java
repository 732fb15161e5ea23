/*
 * Extends the classification insight data with the list lay, a flat weight list, input and output
 * label lists, and two string-keyed maps: one holds nested lists of doubles and the other holds
 * lists of doubles. Except for setWeight, each setter stores the reference it receives and each
 * getter returns the stored reference, so callers share those lists and maps.
 */
package com.valdarex.tempo.mine.cloud.regression.bpneuralnetwork;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.List;
import java.util.Map;

public class BPNeuralNetworkInsightData extends ClassificationInsightData {

	private static final long serialVersionUID = 4542098725062025390L;
	private List<Integer> lay;
	private List<Double> weight;
	private List<String> outputLabelArr;
	private List<String> inputLabelArr;
	private Map<String, List<List<Double>>> weightMap;
	private Map<String, List<Double>> thetaMap;

	public List<Integer> getLay() {
		return lay;
	}

	public void setLay(List<Integer> lay) {
		this.lay = lay;
	}

	public List<Double> getWeight() {
		return weight;
	}

	public void setWeight(List<Double> weight) {
		// Only weight passes through the inherited checkArrayDoubleValidity, and the field keeps
		// whatever that call returns rather than the argument itself.
		this.weight = checkArrayDoubleValidity(weight);
	}

	public List<String> getOutputLabelArr() {
		return outputLabelArr;
	}

	public void setOutputLabelArr(List<String> outputLabelArr) {
		this.outputLabelArr = outputLabelArr;
	}

	public List<String> getInputLabelArr() {
		return inputLabelArr;
	}

	public void setInputLabelArr(List<String> inputLabelArr) {
		this.inputLabelArr = inputLabelArr;
	}

	public Map<String, List<List<Double>>> getWeightMap() {
		return weightMap;
	}

	public void setWeightMap(Map<String, List<List<Double>>> weightMap) {
		this.weightMap = weightMap;
	}

	public Map<String, List<Double>> getThetaMap() {
		return thetaMap;
	}

	public void setThetaMap(Map<String, List<Double>> thetaMap) {
		this.thetaMap = thetaMap;
	}

	/**
	 * All fields declared here stay null until their setters run, so getters may return null.
	 */
	public BPNeuralNetworkInsightData() {
		super();
	}

	/**
	 * The port goes straight to the parent constructor; fields declared here still start null.
	 */
	public BPNeuralNetworkInsightData(String port) {
		super(port);
	}
}
