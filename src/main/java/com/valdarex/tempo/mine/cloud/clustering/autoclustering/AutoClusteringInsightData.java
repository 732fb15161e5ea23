package com.valdarex.tempo.mine.cloud.clustering.autoclustering;

import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData;
import java.util.Map;

/**
 * 自动聚类的模型洞察：最优算法、其参数与聚类结果
 */
public class AutoClusteringInsightData extends ClusteringInsightData {
    private static final long serialVersionUID = 1L;
    private Map<String, String> params;
    private String bestModelName;

    public AutoClusteringInsightData() {
        super();
    }

    public AutoClusteringInsightData(String port) {
        super(port);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getBestModelName() {
        return bestModelName;
    }

    public void setBestModelName(String bestModelName) {
        this.bestModelName = bestModelName;
    }
}
