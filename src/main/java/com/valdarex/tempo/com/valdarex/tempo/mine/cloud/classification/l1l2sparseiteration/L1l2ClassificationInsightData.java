/*
 * Carries classification insight values on top of what the parent insight data holds: a list of
 * intercepts, lists of weight rows and sample rows, class names and a kernel type. Each setter
 * stores the given reference and each getter returns it unchanged, so callers share these lists
 * and see each other's changes; the list fields stay null until set.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.l1l2sparseiteration;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;
import java.util.List;

public class L1l2ClassificationInsightData extends ClassificationInsightData{

	private static final long serialVersionUID = 1L;

	private List<Double> intercepts;
	private ArrayList<List<Double>> weights;
	private ArrayList<List<Double>> samples;
	private List<String> clsNames;
	/**
	 * Starts as "poly" until setKernelType is called; the setter does no checking, so any string,
	 * or null, replaces it.
	 */
	private String kernelType="poly";
	public String getKernelType() {
		return kernelType;
	}

	public void setKernelType(String kernelType) {
		this.kernelType = kernelType;
	}

	public L1l2ClassificationInsightData() {
		super();
	}

	public L1l2ClassificationInsightData(String port) {
		super(port);
	}
	
	public ArrayList<List<Double>> getSamples() {
		return samples;
	}
	public void setSamples(ArrayList<List<Double>> samples) {
		this.samples = samples;
	}
	public List<Double> getIntercepts() {
		return intercepts;
	}

	public void setIntercepts(List<Double> intercepts) {
		this.intercepts = intercepts;
	}
	public ArrayList<List<Double>> getWeights() {
		return weights;
	}

	public void setWeights(ArrayList<List<Double>> weights) {
		this.weights = weights;
	}

	public List<String> getClsNames() {
		return clsNames;
	}

	public void setClsNames(List<String> clsNames) {
		this.clsNames = clsNames;
	}
}
