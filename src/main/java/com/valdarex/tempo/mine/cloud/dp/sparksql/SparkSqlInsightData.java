/*
 * Holds a Spark SQL step's insight data: a factor table and an input table, both built from raw
 * row lists, plus an SQL expression string. Each builder replaces its field with a new table from
 * createTitleTable on every call, so the latest call wins. Getters return null until their builder
 * or setter has run.
 */
package com.valdarex.tempo.mine.cloud.dp.sparksql;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class SparkSqlInsightData extends PreprocessInsightData {
    private TitleTable titleTable;
    private TitleTable inputTable;
    private String sqlExpression;

    public SparkSqlInsightData(){
    }
    public SparkSqlInsightData(String port) {
        super(port);
    }

    public void createFactorTable(ArrayList<ArrayList<String>> tableData){
        // The table is replaced even when tableData has under two rows, leaving its head and body
        // unset.
        titleTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        // Row 1 is the header; row 0 and rows from index 2 onward form the body
        if (tableData.size() > 1){
            // With exactly two rows the body stays empty; four rows [a, h, c, d] give head h and
            // body [a, c, d].
            if (tableData.size() > 2){
                body.add(tableData.get(0));
                for (int i=2; i<tableData.size(); i++) {
                    body.add(tableData.get(i));
                }
            }
            titleTable.setBody(body);
            titleTable.setHead(tableData.get(1));
            titleTable.setTitle("");
            titleTable.setDescrib("");
        }
    }

    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData){
        // Applies the same row split and replacement rules as createFactorTable, but to
        // inputTable.
        inputTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        // Row 1 is the header; row 0 and rows from index 2 onward form the body
        if (tableData.size() > 1){
            if (tableData.size() > 2){
                body.add(tableData.get(0));
                for (int i=2; i<tableData.size(); i++) {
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
        return this.titleTable;
    }

    public TitleTable getInputTable() {
        return this.inputTable;
    }

    public String getSqlExpression() {
        return sqlExpression;
    }

    /**
     * Stored as given; nothing here checks or parses the expression.
     */
    public void setSqlExpression(String sqlExpression) {
        this.sqlExpression = sqlExpression;
    }
}
