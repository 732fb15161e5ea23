/*
 * Carries text-similarity results on top of the shared text-mining insight data: a result count
 * and a table of string rows, each stored and returned by plain accessors with no checks.
 */
package com.valdarex.tempo.mine.cloud.textmining.textsimilarity;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

import java.util.ArrayList;

public class TextSimilarityInsightData extends TextMiningInsightData {
    private static final long serialVersionUID = 1761781273020300636L;
    private int resultLength;
    /**
     * Stays null until setRsTableData is called.
     */
    private ArrayList<ArrayList<String>> rsTableData;

    public TextSimilarityInsightData() {
    }

    public TextSimilarityInsightData(String port) {
        super(port);
    }

    public int getResultLength() {
        return this.resultLength;
    }

    public void setResultLength(int resultLength) {
        this.resultLength = resultLength;
    }

    public ArrayList<ArrayList<String>> getRsTableData() {
        return this.rsTableData;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getRsTableData.
     */
    public void setRsTableData(ArrayList<ArrayList<String>> rsTableData) {
        this.rsTableData = rsTableData;
    }
}
