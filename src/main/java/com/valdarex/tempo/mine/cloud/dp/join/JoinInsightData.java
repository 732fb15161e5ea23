/*
 * Subclasses the preprocess insight type without adding state; constructors only forward to the
 * parent.
 */
package com.valdarex.tempo.mine.cloud.dp.join;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * 数据连接算子
 */
public class JoinInsightData extends PreprocessInsightData {

    public JoinInsightData() {
        super();
    }

    /**
     * Passes the port unchanged to the parent.
     */
    public JoinInsightData(String port){
        super(port);
    }

}
