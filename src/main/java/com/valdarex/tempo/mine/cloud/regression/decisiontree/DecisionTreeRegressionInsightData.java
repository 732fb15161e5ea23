/*
 * Adds one text field, the tree string, to the classification insight data through a plain getter
 * and setter; the port constructor hands its argument to the parent.
 */
package com.valdarex.tempo.mine.cloud.regression.decisiontree;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

public class DecisionTreeRegressionInsightData extends ClassificationInsightData {


    private static final long serialVersionUID = 8653731368310291411L;

    /**
     * Stays null until setTreeString is called; getTreeString returns it as stored.
     */
    private String treeString;

    public DecisionTreeRegressionInsightData() {
    }

    public DecisionTreeRegressionInsightData(String port) {
        super(port);
    }


    public String getTreeString() {
        return treeString;
    }

    public void setTreeString(String treeString) {
        this.treeString = treeString;
    }


}
