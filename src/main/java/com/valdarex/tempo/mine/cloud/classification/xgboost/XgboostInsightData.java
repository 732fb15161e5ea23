/*
 * Carries classification insight data plus a model attribute map and a tree string, both held as
 * plain fields behind getters and setters that do no checks.
 */
package com.valdarex.tempo.mine.cloud.classification.xgboost;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.Map;

public class XgboostInsightData extends ClassificationInsightData {

    private static final long serialVersionUID = -7043579365330224620L;
    private Map<String, String> modelAttrMap;
    private String tree;

    public XgboostInsightData() {
        super();
    }

    public XgboostInsightData(String port) {
        super(port);
    }

    public Map<String, String> getModelAttrMap() {
        return modelAttrMap;
    }

    /**
     * Stores the caller's map reference as given, so later changes to that map show through here,
     * and null is accepted.
     */
    public void setModelAttrMap(Map<String, String> modelAttrMap) {
        this.modelAttrMap = modelAttrMap;
    }

    public String getTree() {
        return tree;
    }

    public void setTree(String tree) {
        this.tree = tree;
    }
}
