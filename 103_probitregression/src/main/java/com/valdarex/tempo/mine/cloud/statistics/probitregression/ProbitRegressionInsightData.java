package com.valdarex.tempo.mine.cloud.statistics.probitregression;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;

/**
 * Lombok generates getters and setters; each result table is stored as rows of string cells.
 */
@Getter
@Setter
public class ProbitRegressionInsightData extends PreprocessInsightData {

    /**
     * 系数估计
     */
    private ArrayList<ArrayList<String>> coefEstimate;
    /**
     * 计数和错误
     * df：自由度
     */
    private ArrayList<ArrayList<String>> countAndErrorDf;
    /**
     * 置信极限
     */
    private ArrayList<ArrayList<String>> confidenceLimit;

    /**
     * 概率变换响应
     */
    private ArrayList<ArrayList<String>> probitTransResponse;

    /**
     * Leaves every table null until a setter fills it.
     */
    public ProbitRegressionInsightData() {
    }
    public ProbitRegressionInsightData(String port) {
        super(port);
    }
}
