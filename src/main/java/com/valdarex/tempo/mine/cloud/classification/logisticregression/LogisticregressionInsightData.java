/*
 * Holds logistic regression output for a classification insight as lists of strings, adding three
 * fields that are each set and read on their own beside the inherited insight data.
 */
package com.valdarex.tempo.mine.cloud.classification.logisticregression;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;

public class LogisticregressionInsightData extends ClassificationInsightData {
	
	/**
	 * Fixed version id checked on deserialization; changing it breaks reading previously
	 * serialized instances.
	 */
	private static final long serialVersionUID = -588120714953496569L;
	private ArrayList<String> equationList;
	/**
	 * Each table is a list of rows, each row a list of cell strings.
	 */
	private ArrayList<ArrayList<String>> coefsTable;
	private ArrayList<ArrayList<String>> coefsTable2;

	public LogisticregressionInsightData() {
		super();
	}
	
	/**
	 * The port string goes only to the superclass; the three fields stay null until their setters
	 * run.
	 */
	public LogisticregressionInsightData(String port) {
		super(port);
	}

	public ArrayList<ArrayList<String>> getCoefsTable2() {
		return coefsTable2;
	}


	/**
	 * The given list is stored by reference, so later caller edits show through the getter.
	 */
	public void setCoefsTable2(ArrayList<ArrayList<String>> coefsTable2) {
		this.coefsTable2 = coefsTable2;
	}


	public ArrayList<String> getEquationList() {
		return equationList;
	}
	public ArrayList<ArrayList<String>> getCoefsTable() {
		return coefsTable;
	}

	public void setCoefsTable(ArrayList<ArrayList<String>> coefsTable) {
		this.coefsTable = coefsTable;
	}

	public void setEquationList(ArrayList<String> equationList) {
		this.equationList = equationList;
	}


}
