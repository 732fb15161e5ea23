/*
 * Carries the insight data for one model port: a structure tree naming an evaluated object and its
 * factors, the name of the score column, and a table of scores. Each of these stays null until its
 * setter runs, since the constructor fills in only the port.
 */
package com.valdarex.tempo.mine.cloud.evaluation.topsis;

import com.valdarex.tempo.mine.operator.insight.ModelInsightData;
import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.List;

public class TopsisModelInsightData extends ModelInsightData {
    private static final long serialVersionUID = -4663805911940529476L;
    private ModelStructTree modelStructTree;
    private String scoreColumnName;
    /**
     * Package-private, unlike the other fields, so code in this package can read or replace it
     * without the accessors.
     */
    PreprocessInsightData.TitleTable scoreTable;

    public PreprocessInsightData.TitleTable getScoreTable() {
        return scoreTable;
    }

    public void setScoreTable(PreprocessInsightData.TitleTable scoreTable) {
        this.scoreTable = scoreTable;
    }

    public TopsisModelInsightData(String port) {
        super(port);
    }

    public ModelStructTree getModelStructTree() {
        return modelStructTree;
    }

    public void setModelStructTree(ModelStructTree modelStructTree) {
        this.modelStructTree = modelStructTree;
    }

    public String getScoreColumnName() {
        return scoreColumnName;
    }

    public void setScoreColumnName(String scoreColumnName) {
        this.scoreColumnName = scoreColumnName;
    }

    /**
     * Pairs one evaluated object's name with the factors recorded for it, kept in the order they
     * were added.
     */
    public static class ModelStructTree {
        String evalObj;
        List<String> factors = new ArrayList<>();

        public ModelStructTree(String evalObj) {
            this.evalObj = evalObj;
        }

        public String getEvalObj() {
            return evalObj;
        }

        public void setEvalObj(String evalObj) {
            this.evalObj = evalObj;
        }

        /**
         * Hands back the live list, so changes made by a caller alter this tree.
         */
        public List<String> getFactors() {
            return factors;
        }

        /**
         * Appends with no checks, so duplicate and null entries are kept.
         */
        public void addFactor(String factor) {
            this.factors.add(factor);
        }
    }
}
