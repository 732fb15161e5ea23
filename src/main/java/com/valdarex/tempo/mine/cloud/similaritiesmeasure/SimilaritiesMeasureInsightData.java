/*
 * Holds a similarity measure's settings and data as plain mutable fields on top of the parent's
 * preprocessing insight data. Setters store the given references and getters return them, so
 * callers share the same lists.
 */
package com.valdarex.tempo.mine.cloud.similaritiesmeasure;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.List;

public class SimilaritiesMeasureInsightData extends PreprocessInsightData {
    private String idColumnName;
    private boolean onlyRightHalf;
    private List<String> selfVarColumnName;
    /**
     * Nested lists of string values; this stays null until setDataset is called.
     */
    private ArrayList<ArrayList<String>> dataset;

    /**
     * Passes the port to the parent constructor; in both constructors the fields here start as
     * null or false.
     */
    public SimilaritiesMeasureInsightData(String port) {
        super(port);
    }

    public SimilaritiesMeasureInsightData() {
        super();
    }

    public ArrayList<ArrayList<String>> getDataset() {
        return dataset;
    }

    public void setDataset(ArrayList<ArrayList<String>> dataset) {
        this.dataset = dataset;
    }


    public String getIdColumnName() {
        return idColumnName;
    }

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    public boolean isOnlyRightHalf() {
        return onlyRightHalf;
    }

    public void setOnlyRightHalf(boolean onlyRightHalf) {
        this.onlyRightHalf = onlyRightHalf;
    }

    public List<String> getSelfVarColumnName() {
        return selfVarColumnName;
    }

    public void setSelfVarColumnName(List<String> selfVarColumnName) {
        this.selfVarColumnName = selfVarColumnName;
    }
}
