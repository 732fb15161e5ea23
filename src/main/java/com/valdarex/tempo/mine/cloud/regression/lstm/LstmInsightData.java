/*
 * Extends RegressionInsightData with three values, the count numsHiddenLayers and the lists
 * numsHiddenNeuros and typesActives, each read and written through plain getters and setters with
 * no checks.
 */
package com.valdarex.tempo.mine.cloud.regression.lstm;

import com.valdarex.tempo.mine.cloud.regression.insight.RegressionInsightData;

import java.util.List;

public class LstmInsightData extends RegressionInsightData {
	
	private static final long serialVersionUID = 4021148132605675138L;
	
	private int numsHiddenLayers;
	
	private List<Integer> numsHiddenNeuros;
	
	private List<String> typesActives;
	
	
	/**
	 * Leaves the three added fields at their defaults, zero and two null lists, as the port
	 * constructor below also does.
	 */
	public LstmInsightData(){
		super();
	}
	
	public LstmInsightData(String port){
		super(port);
	}

	public int getNumsHiddenLayers() {
		return numsHiddenLayers;
	}

	public void setNumsHiddenLayers(int numsHiddenLayers) {
		this.numsHiddenLayers = numsHiddenLayers;
	}

	public List<Integer> getNumsHiddenNeuros() {
		return numsHiddenNeuros;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes by the caller show through
	 * the getter.
	 */
	public void setNumsHiddenNeuros(List<Integer> numsHiddenNeuros) {
		this.numsHiddenNeuros = numsHiddenNeuros;
	}

	public List<String> getTypesActives() {
		return typesActives;
	}

	public void setTypesActives(List<String> typesActives) {
		this.typesActives = typesActives;
	}

}
