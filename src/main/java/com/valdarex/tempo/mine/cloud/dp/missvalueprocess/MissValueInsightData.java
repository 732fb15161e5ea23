/*
 * Stores a preprocessing step's string settings plus an input table and an output table, extending
 * PreprocessInsightData. The two table setters take raw rows as nested string lists and convert
 * them at once through createInsightTable, so the getters return built TitleTable objects, never
 * the raw rows.
 */
package com.valdarex.tempo.mine.cloud.dp.missvalueprocess;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class MissValueInsightData  extends PreprocessInsightData {
	private String filedNames;
	private String filedTypes;
	private String processMethods;
	private String selfValue;
	private TitleTable inputData;
	private TitleTable outData;
	private static final long serialVersionUID = 2971921351604191831L;
	
	public MissValueInsightData() {}
	
	public MissValueInsightData(String port) {
		super(port);
	}
	
	public String getFiledNames() {
		return filedNames;
	}

	public void setFiledNames(String filedNames) {
		this.filedNames = filedNames;
	}

	public String getFiledTypes() {
		return filedTypes;
	}

	public void setFiledTypes(String filedTypes) {
		this.filedTypes = filedTypes;
	}

	public String getProcessMethods() {
		return processMethods;
	}

	public void setProcessMethods(String processMethods) {
		this.processMethods = processMethods;
	}

	public String getSelfValue() {
		return selfValue;
	}

	public void setSelfValue(String selfValue) {
		this.selfValue = selfValue;
	}

	public TitleTable getInputData() {
		return inputData;
	}

	/**
	 * Conversion happens here, so the row at index 1 must be the column header.
	 */
	public void setInputData(ArrayList<ArrayList<String>> inputData) {
		this.inputData = createInsightTable(inputData);
	}

	public TitleTable getOutData() {
		return outData;
	}

	public void setOutData(ArrayList<ArrayList<String>> outData) {
		this.outData = createInsightTable(outData);
	}
	
	//构建insightData表格：第二行作为列名，其余行作为数据
    public  TitleTable createInsightTable(ArrayList<ArrayList<String>> tableData) {
        //初始化
    	TitleTable inputTable = createTitleTable();
    	ArrayList<ArrayList<String>> body = new ArrayList<ArrayList<String>>(); 
        // With zero or one row nothing is set and the table stays as createTitleTable returned it;
        // a null list throws NullPointerException here.
        if(tableData.size()>1){
        	int i = 0;
            // Row 0 stays in the data, ahead of rows 2 onward: for rows r0..r3 the body is [r0,
            // r2, r3] and the head is r1. With exactly two rows the body stays empty.
            if(tableData.size()>2){
            	//添加内容
                body.add(tableData.get(0));
                // Starting at 2 skips the header row.
                for(i = 2;i < tableData.size();i++){
                    body.add(tableData.get(i));
                }
            }
            //数据
            inputTable.setBody(body);
            //列名称
            inputTable.setHead(tableData.get(1));
            //标题
            inputTable.setTitle("");
            //描述
            inputTable.setDescrib("");
        }

        return inputTable;
}
}
