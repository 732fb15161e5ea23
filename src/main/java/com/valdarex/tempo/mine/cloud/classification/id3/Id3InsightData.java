package com.valdarex.tempo.mine.cloud.classification.id3;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.Map;

/**
 * ID3 决策树的模型洞察：树结构文本与变量重要性
 */
public class Id3InsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private String treeString;
    private Map<String, ?> var2Importance;

    public Id3InsightData() {
        super();
    }

    public Id3InsightData(String port) {
        super(port);
    }

    public String getTreeString() {
        return treeString;
    }

    public void setTreeString(String treeString) {
        this.treeString = treeString;
    }

    public Map<String, ?> getVar2Importance() {
        return var2Importance;
    }

    public void setVar2Importance(Map<String, ?> var2Importance) {
        this.var2Importance = var2Importance;
    }
}
