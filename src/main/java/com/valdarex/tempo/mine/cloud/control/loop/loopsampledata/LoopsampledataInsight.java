/*
 * Holds a field name, a list of field class names and a cycle count on top of InsightData, set and
 * read through plain accessors; the port constructor hands its argument to the parent.
 */
package com.valdarex.tempo.mine.cloud.control.loop.loopsampledata;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

public class LoopsampledataInsight extends InsightData {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3217733482371144285L;

	
	private String filedName;
	
	private List<String> filedClasses;
	
	private int cycleNums;
	
	public LoopsampledataInsight() {
		super();
	}

	public LoopsampledataInsight(String port) {
		super(port);
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public List<String> getFiledClasses() {
		return filedClasses;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show through the getter.
	 */
	public void setFiledClasses(List<String> filedClasses) {
		this.filedClasses = filedClasses;
	}

	public int getCycleNums() {
		return cycleNums;
	}

	public void setCycleNums(int cycleNums) {
		this.cycleNums = cycleNums;
	}
	
	
}
