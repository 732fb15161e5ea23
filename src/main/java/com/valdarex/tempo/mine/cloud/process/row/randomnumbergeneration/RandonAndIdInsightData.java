/*
 * Builds two tables from raw string rows on top of PreprocessInsightData, one for factors and one
 * for input factors, and stores a parameter map beside them. Each create method first swaps in a
 * new table from createTitleTable and fills it only when at least two rows arrive. Before any
 * create call, the getters return null.
 */
package com.valdarex.tempo.mine.cloud.process.row.randomnumbergeneration;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.HashMap;

public class RandonAndIdInsightData extends PreprocessInsightData {
    private  TitleTable titleTable;
    private  TitleTable inputTable;
    private HashMap<String, Object> paraMap;
    public RandonAndIdInsightData() {
    }

    public RandonAndIdInsightData(String port) {
        super(port);
    }

    // Row 1 becomes the head; row 0 and rows from 2 on form the body.
    public void createFactorTable(ArrayList<ArrayList<String>> tableData) {
        this.titleTable = this.createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList();
        // Zero or one row leaves the new table unfilled. Exactly two rows give head row 1 and an
        // empty body, dropping row 0. A null list throws NullPointerException here.
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));

                // With four rows, for example, the body becomes rows 0, 2, 3 in that order.
                for(int i = 2; i < tableData.size(); ++i) {
                    body.add(tableData.get(i));
                }
            }

            this.titleTable.setBody(body);
            this.titleTable.setHead(tableData.get(1));
            // A filled table always gets an empty title and description.
            this.titleTable.setTitle("");
            this.titleTable.setDescrib("");
        }
    }
    // Same layout as createFactorTable, stored in inputTable.
    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData) {
        this.inputTable = this.createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList();
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));

                for(int i = 2; i < tableData.size(); ++i) {
                    body.add(tableData.get(i));
                }
            }

            this.inputTable.setBody(body);
            this.inputTable.setHead(tableData.get(1));
            this.inputTable.setTitle("");
            this.inputTable.setDescrib("");
        }
    }
    public TitleTable getTitleTable() {
        return titleTable;
    }

    public TitleTable getInputTable() {
        return inputTable;
    }
    public HashMap<String, Object> getParaMap() {
        return paraMap;
    }

    /**
     * Stores the given map reference; no method here reads it.
     */
    public void setParaMap(HashMap<String, Object> paraMap) {
        this.paraMap = paraMap;
    }
}
