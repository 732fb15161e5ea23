/*
 * Extends PreprocessInsightData with factor-analysis results: two titled tables built from raw row
 * lists, a string matrix of relations, and the run's settings (method, k, cols, ifDenfine).
 * createFactorTable fills titleTable and createInputFactorTable fills inputTable using the same
 * row layout, with the second row as header. The getters return what the builders last stored, so
 * they stay null until a builder has run.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.factor;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class FactorInsightData extends PreprocessInsightData {

    //因子分析表
    private TitleTable titleTable;

    public FactorInsightData() {
    }

    public FactorInsightData(String port) {
        super(port);
    }

    /**
     * Replaces titleTable on every call. The second row becomes the head, and the first row plus
     * every row from index 2 on forms the body, so [r0, r1, r2, r3] gives head r1 and body [r0,
     * r2, r3].
     */
    public void createFactorTable(ArrayList<ArrayList<String>> tableData) {
        titleTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        // With one row or none, the new table is left as createTitleTable() made it. With exactly
        // two rows, the body stays empty.
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));
                for (int i = 2; i < tableData.size(); i++) {
                    body.add(tableData.get(i));
                }
            }
            titleTable.setBody(body);
            titleTable.setHead(tableData.get(1));
            titleTable.setTitle("");
            titleTable.setDescrib("");
        }
    }

    private TitleTable inputTable;

    /**
     * Uses the same layout as createFactorTable but stores into inputTable, so either table can be
     * rebuilt without touching the other.
     */
    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData) {
        inputTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));
                for (int i = 2; i < tableData.size(); i++) {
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

    private String method;
    private Integer k;
    private String cols;
    private String ifDenfine;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Integer getK() {
        return k;
    }

    public void setK(Integer k) {
        this.k = k;
    }

    public String getCols() {
        return cols;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }

    public String getIfDenfine() {
        return ifDenfine;
    }

    public void setIfDenfine(String ifDenfine) {
        this.ifDenfine = ifDenfine;
    }

    /**
     * The getter and setter pass the same array reference through, so a caller's later edits to it
     * show up here.
     */
    private String[][] relationTable;

    public String[][] getRelationTable() {
        return relationTable;
    }

    public void setRelationTable(String[][] relationTable) {
        this.relationTable = relationTable;
    }
}
