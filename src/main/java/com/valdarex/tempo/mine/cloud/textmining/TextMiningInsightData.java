/*
 * Extends InsightData with a result dataset held as a list of string rows; both constructors only
 * delegate to the parent, and the dataset stays null until the setter is called.
 */
package com.valdarex.tempo.mine.cloud.textmining;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.List;

public class TextMiningInsightData extends InsightData {

    /**
     * rows of the result data
     */
    private List<ArrayList<String>> resultDataset;

    public TextMiningInsightData() {
        super();
    }

    public TextMiningInsightData(String port) {
        super(port);
    }

    public List<ArrayList<String>> getResultDataset() {
        return resultDataset;
    }

    /**
     * Keeps the passed list reference itself, so later changes to that list show through the
     * getter.
     */
    public void setResultDataset(List<ArrayList<String>> resultDataset) {
        this.resultDataset = resultDataset;
    }

}
