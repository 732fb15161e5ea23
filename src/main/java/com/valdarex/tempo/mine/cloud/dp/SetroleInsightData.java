/*
 * Holds the data for a role-setting step as a serializable subclass of PreprocessInsightData: two
 * string maps for the source and target roles, a node info string, and five lists of names. Each
 * setter stores the reference it is given, and each getter returns that same object, so callers
 * share one mutable instance. Every field stays null until its setter is called.
 */
package com.valdarex.tempo.mine.cloud.dp;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.Map;

public class SetroleInsightData extends PreprocessInsightData {

	/**
	 * Fixed so that serialized instances keep the same class identity.
	 */
	private static final long serialVersionUID = 2469152523722542588L;

	/**
	 * Null until setSourceRole is called.
	 */
	private Map<String, String> sourceRole;
	private String nodeExaInfo;
	private ArrayList<String> inputNameList;
	private ArrayList<String> outputNameList;
	private ArrayList<String> regularNameList;
	private ArrayList<String> idNameList;
	// 分词
	private ArrayList<String> wordsegNameList;

	private Map<String, String> targetRole;

	/**
	 * The port is passed on to the superclass constructor, and no field here is set.
	 */
	public SetroleInsightData(String port) {
		super(port);
	}

	/**
	 * Builds an instance with every field null, to be filled by the setters.
	 */
	public SetroleInsightData() {
	}

	public ArrayList<String> getWordsegNameList() {
		return wordsegNameList;
	}

	public void setWordsegNameList(ArrayList<String> wordsegNameList) {
		this.wordsegNameList = wordsegNameList;
	}

	public Map<String, String> getSourceRole() {
		return sourceRole;
	}

	public Map<String, String> getTargetRole() {
		return targetRole;
	}

	/**
	 * Keeps the caller's map itself, so later changes to it show through getSourceRole.
	 */
	public void setSourceRole(Map<String, String> source) {
		this.sourceRole = source;
	}

	public void setTargetRole(Map<String, String> target) {
		this.targetRole = target;
	}

	public String getNodeExaInfo() {
		return nodeExaInfo;
	}

	public void setNodeExaInfo(String nodeExaInfo) {
		this.nodeExaInfo = nodeExaInfo;
	}

	public ArrayList<String> getInputNameList() {
		return inputNameList;
	}

	public void setInputNameList(ArrayList<String> inputNameList) {
		this.inputNameList = inputNameList;
	}

	public ArrayList<String> getOutputNameList() {
		return outputNameList;
	}

	public void setOutputNameList(ArrayList<String> outputNameList) {
		this.outputNameList = outputNameList;
	}

	public ArrayList<String> getRegularNameList() {
		return regularNameList;
	}

	public void setRegularNameList(ArrayList<String> regularNameList) {
		this.regularNameList = regularNameList;
	}

	public ArrayList<String> getIdNameList() {
		return idNameList;
	}

	public void setIdNameList(ArrayList<String> idNameList) {
		this.idNameList = idNameList;
	}

}
