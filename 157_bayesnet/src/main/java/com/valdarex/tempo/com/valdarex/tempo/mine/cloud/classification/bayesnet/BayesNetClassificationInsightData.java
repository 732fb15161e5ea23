package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.bayesnet;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

/**
 * 贝叶斯网络分类算法分类insight对应的实体类
 */
public class BayesNetClassificationInsightData extends ClassificationInsightData {


    /**
     * Null until setModelInfoXml is called; neither constructor sets it.
     */
    private String modelInfoXml; //模型信息

    /**
     * 构造函数
     */
    public BayesNetClassificationInsightData(String port) {
        super(port);
    }

    public BayesNetClassificationInsightData() {
        super();
    }
    public String getModelInfoXml() {
        return modelInfoXml;
    }

    /**
     * Stores the string unchanged; null and non-XML text are accepted.
     */
    public void setModelInfoXml(String modelInfo) {
        this.modelInfoXml = modelInfo;
    }
}
