/*
 * Extends PreprocessInsightData with two TitleTable fields, each built from a list of string rows,
 * plus four string settings held by plain getters and setters. createFactorTable fills titleTable
 * and createInputFactorTable fills inputTable by the same row split, and each call replaces the
 * table built before it. Both table getters return null until their create method has run.
 */
package com.valdarex.tempo.mine.cloud.timeseries.seasonresolve;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class SeasonResolveInsightData extends PreprocessInsightData {
    private TitleTable titleTable;
    private TitleTable inputTable;
    private String colName;
    private String startDate;
    private String resolveType;
    private String period;

    public SeasonResolveInsightData() {

    }

    /**
     * The argument is passed unchanged to the PreprocessInsightData constructor.
     */
    public SeasonResolveInsightData(String entracne) {
        super(entracne);
    }


	// Row 1 is the header; row 0 and rows from 2 onward form the body.
	public void createFactorTable(ArrayList<ArrayList<String>> table) {
		// A new table is created on every call, even when the input is too short to fill it, so
		// with 0 or 1 rows the stored table gets no head or body from this method.
		titleTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<ArrayList<String>>();
        // With exactly 2 rows the body stays empty and row 0 is dropped; with 4 rows the body is
        // rows 0, 2 and 3 and the head is row 1.
        if(table.size()>1) {
            if (table.size() > 2) {
                body.add(table.get(0));
                for (int i = 2; i < table.size(); i++) {
                    body.add(table.get(i));
                }
            }
            titleTable.setBody(body);
            titleTable.setHead(table.get(1));
            titleTable.setTitle("");
            titleTable.setDescrib("");
        }
	}

	// Row 1 is the header; row 0 and rows from 2 onward form the body.
	public void createInputFactorTable(ArrayList<ArrayList<String>> table) {
		// Same split as createFactorTable, but the result goes to inputTable and titleTable is
		// left as it was.
		inputTable=createTitleTable();

 		ArrayList<ArrayList<String>> body = new ArrayList<ArrayList<String>>();
        if(table.size()>1) {
            if (table.size() > 2) {
                body.add(table.get(0));
                for (int i = 2; i < table.size(); i++) {
                    body.add(table.get(i));
                }
            }
            inputTable.setBody(body);
            inputTable.setHead(table.get(1));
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

    /**
     * colName, startDate, resolveType and period are stored as given, with no parsing or checks
     * here.
     */
    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getResolveType() {
        return resolveType;
    }

    public void setResolveType(String resolveType) {
        this.resolveType = resolveType;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
