/*
 * Builds two tables from raw row lists and holds caller-set column names and column-to-function
 * maps. Both builders use the second row as the header and put the first row plus every row after
 * the second into the body.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.subtotal;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.HashMap;

public class SubtotalInsightData extends PreprocessInsightData{

    private TitleTable titleTable;
    private TitleTable inputTable;
    private ArrayList<HashMap<String,String>> colAndFunc;
    private ArrayList<String> colNames;

    public SubtotalInsightData() {
    }

    public SubtotalInsightData(String port) {
        super(port);
    }

    /**
     * Replaces titleTable with a fresh table from the parent; for rows [r0, r1, r2, r3] the head
     * is r1 and the body is [r0, r2, r3].
     */
    public void createFactorTable(ArrayList<ArrayList<String>> tableData){
        titleTable = super.createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList();
        // With one row or none, the new table gets no head, body, title or description.
        if (tableData.size()>1) {
            // With exactly two rows the body stays empty and only the head is set.
            if (tableData.size()>2){
                body.add(tableData.get(0));
                for(int i=2;i<tableData.size();i++){
                    body.add(tableData.get(i));
                }
            }
            titleTable.setBody(body);
            titleTable.setHead(tableData.get(1));
            titleTable.setTitle("");
            titleTable.setDescrib("");
        }
    }

    /**
     * Splits rows the same way as createFactorTable, but fills inputTable and leaves titleTable
     * untouched.
     */
    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData){
        inputTable = super.createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList();
        if (tableData.size()>1) {
            if (tableData.size()>2){
                body.add(tableData.get(0));
                for(int i=2;i<tableData.size();i++){
                    body.add(tableData.get(i));
                }
            }
            inputTable.setBody(body);
            inputTable.setHead(tableData.get(1));
            inputTable.setTitle("");
            inputTable.setDescrib("");
        }
    }

    public TitleTable getTitleTable() {
        return titleTable;
    }

    public TitleTable getInputTable() {
        return inputTable;
    }
    public ArrayList<HashMap<String,String>> getColAndFunc() {
        return colAndFunc;
    }

    /**
     * Keeps the caller's list itself, so the caller's later changes show through getColAndFunc.
     */
    public void setColAndFunc(ArrayList<HashMap<String,String>> colAndFunc) {
        this.colAndFunc = colAndFunc;
    }

    public ArrayList<String> getColNames() {
        return colNames;
    }

    public void setColNames(ArrayList<String> colNames) {
        this.colNames = colNames;
    }
}
