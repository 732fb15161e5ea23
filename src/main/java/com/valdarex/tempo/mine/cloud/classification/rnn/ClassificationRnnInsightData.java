/*
 * Holds settings for a recurrent classification model on top of the shared classification insight
 * data: a hidden layer count and two per-layer lists, all plain mutable fields with no validation.
 */
package com.valdarex.tempo.mine.cloud.classification.rnn;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.List;

public class ClassificationRnnInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks this count against the sizes of numsHiddenNeuros or typesActives.
	 */
	private int numsHiddenLayers;
	private List<Integer> numsHiddenNeuros;
	private List<String> typesActives;

	public ClassificationRnnInsightData() {
		super();
		 
	}

	public ClassificationRnnInsightData(String port) {
		super(port);		 
	}

	 

	public List<Integer> getNumsHiddenNeuros() {
		return numsHiddenNeuros;
	}

	public int getNumsHiddenLayers() {
		return numsHiddenLayers;
	}

	public void setNumsHiddenLayers(int numsHiddenLayers) {
		this.numsHiddenLayers = numsHiddenLayers;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later edits to that list show up
	 * here.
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
