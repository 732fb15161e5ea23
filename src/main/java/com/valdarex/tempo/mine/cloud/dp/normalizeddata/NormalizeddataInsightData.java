/*
 * Carries a field-to-method string map and two row tables, original and normalized, through plain
 * getters and setters that store and return the caller's references without copying.
 */
package com.valdarex.tempo.mine.cloud.dp.normalizeddata;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NormalizeddataInsightData extends PreprocessInsightData{

	private static final long serialVersionUID = -9206046301243796301L;
	
	/**
	 * Keys are field names and values are the method string for each; the field is null until its
	 * setter is called.
	 */
	private HashMap<String,String> filedName2Method;
	/**
	 * Each inner list is one row of string cells; the field is null until set.
	 */
	private List<ArrayList<String>> oriDataSet;
	private List<ArrayList<String>> normalizedDataSet;
	
	public NormalizeddataInsightData() {
		super();
	}
	
	public NormalizeddataInsightData(String port) {
		super(port);
	}
	
    public HashMap<String, String> getFiledName2Method() {
		return filedName2Method;
	}

	public void setFiledName2Method(HashMap<String, String> filedName2Method) {
		this.filedName2Method = filedName2Method;
	}

	public List<ArrayList<String>> getOriDataSet() {
		return oriDataSet;
	}

	public void setOriDataSet(List<ArrayList<String>> oriDataSet) {
		this.oriDataSet = oriDataSet;
	}

	public List<ArrayList<String>> getNormalizedDataSet() {
		return normalizedDataSet;
	}

	/**
	 * Stores the list itself, so later changes by the caller show through the getter.
	 */
	public void setNormalizedDataSet(List<ArrayList<String>> normalizedDataSet) {
		this.normalizedDataSet = normalizedDataSet;
	}

}
