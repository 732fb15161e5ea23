/*
 * Data holder that adds a kernel type, an interp value, a coefficient list and a list of sample
 * value lists to the inherited insight data, using plain getters and setters.
 */
package com.valdarex.tempo.mine.cloud.regression.l1l2regularization;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;
import java.util.List;

public class L1l2RegressionInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = 1L;
	private String kernelType;
	/**
	 * Boxed Double, so it stays null until setInterp is called.
	 */
	private Double interp;
	private List<Double> coefs;
	/**
	 * The outer type is the concrete ArrayList, so setSamples and getSamples accept and return
	 * only that type, not any List.
	 */
	private ArrayList<List<Double>> samples;
	public L1l2RegressionInsightData() {
		super();
	}
	/**
	 * Hands port straight to the superclass constructor and does nothing else with it.
	 */
	public L1l2RegressionInsightData(String port) {
		super(port);
	}
	public String getKernelType() {
		return kernelType;
	}
	public void setKernelType(String kernelType) {
		this.kernelType = kernelType;
	}
	public Double getInterp() {return interp; }
	public void setInterp(Double interp) { this.interp = interp; }
	public List<Double> getCoefs() {
		return coefs;
	}
	/**
	 * Keeps a reference to the caller's list, not a copy, so later changes to it show through
	 * getCoefs.
	 */
	public void setCoefs(List<Double> coefs) {
		this.coefs = coefs;
	}
	public ArrayList<List<Double>> getSamples() {
		return samples;
	}
	/**
	 * Keeps the caller's list itself, so changes to it or its inner lists show through getSamples.
	 */
	public void setSamples(ArrayList<List<Double>> samples) {
		this.samples = samples;
	}
}
