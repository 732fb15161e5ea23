/*
 * Carries two tables of strings, numStatisticsList and unNumStatisticsList, alongside the port
 * data handled by InsightData; callers fill them through setters and read them back through
 * getters.
 */
package com.valdarex.tempo.mine.cloud.statistics.descriptivestatistics;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

public class DescriptivestatisticsInsightData extends InsightData {
	private static final long serialVersionUID = 1L;
	/**
	 * Each inner list is one row of string cells; the field stays null until its setter is called.
	 */
	private ArrayList<ArrayList<String>> numStatisticsList;
	private ArrayList<ArrayList<String>> unNumStatisticsList;
	public DescriptivestatisticsInsightData() {
		super();
	}
	/**
	 * Port and label are handed unchanged to InsightData.
	 */
	public DescriptivestatisticsInsightData(String port, String portLabel) {
		super(port, portLabel);
	}
	public DescriptivestatisticsInsightData(String port) {
		super(port);
	}
	public ArrayList<ArrayList<String>> getNumStatisticsList() {
		return numStatisticsList;
	}
	/**
	 * Keeps the caller's list itself, so later edits to it show through the getter.
	 */
	public void setNumStatisticsList(ArrayList<ArrayList<String>> numStatisticsList) {
		this.numStatisticsList = numStatisticsList;
	}
	public ArrayList<ArrayList<String>> getUnNumStatisticsList() {
		return unNumStatisticsList;
	}
	public void setUnNumStatisticsList(ArrayList<ArrayList<String>> unNumStatisticsList) {
		this.unNumStatisticsList = unNumStatisticsList;
	}
	
}
