/*
 * Insight node for an attribute filter that carries the field lists before filtering, the filtered
 * fields and the fields after filtering, each as one string, plus sample lists from before and
 * after the filter. All five values are public fields and are also reachable through getters and
 * setters, so callers may write them either way. The constructor sets none of them, so each stays
 * null until assigned.
 */
package com.valdarex.tempo.mine.cloud.dp.attributefilter;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.InsightNode;

import java.util.List;

public class AttributefilterInsightNode extends InsightNode {
    /**
     * Passes the behaviour, execution and port unchanged to the InsightNode constructor.
     */
    public AttributefilterInsightNode(AutoBehavior autoBehavior, Execution execution, String port) {
        super(autoBehavior, execution, port);
    }

    //过滤前字段
    public String filterPreFileds;
    //过滤字段
    public String filterFileds;
    //过滤后字段
    public String filterAfterFileds;
    //过滤前样本
    public List<String> filterPreDataSet;
    //过滤后样本
    public List<String> filterAfterDataSet;

    public String getFilterPreFileds() {
        return filterPreFileds;
    }

    public void setFilterPreFileds(String filterPreFileds) {
        this.filterPreFileds = filterPreFileds;
    }

    public String getFilterFileds() {
        return filterFileds;
    }

    public void setFilterFileds(String filterFileds) {
        this.filterFileds = filterFileds;
    }

    public String getFilterAfterFileds() {
        return filterAfterFileds;
    }

    public void setFilterAfterFileds(String filterAfterFileds) {
        this.filterAfterFileds = filterAfterFileds;
    }

    public List<String> getFilterPreDataSet() {
        return filterPreDataSet;
    }

    public void setFilterPreDataSet(List<String> filterPreDataSet) {
        this.filterPreDataSet = filterPreDataSet;
    }

    public List<String> getFilterAfterDataSet() {
        return filterAfterDataSet;
    }

    public void setFilterAfterDataSet(List<String> filterAfterDataSet) {
        this.filterAfterDataSet = filterAfterDataSet;
    }
}
