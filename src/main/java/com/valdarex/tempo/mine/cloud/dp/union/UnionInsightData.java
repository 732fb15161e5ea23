package com.valdarex.tempo.mine.cloud.dp.union;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * 合并数据集的节点洞察：两个输入与合并后的行数
 */
public class UnionInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private long topNum;
    private long bottomNum;
    private long unionNum;

    public UnionInsightData() {
        super();
    }

    public UnionInsightData(String port) {
        super(port);
    }

    public long getTopNum() {
        return topNum;
    }

    public void setTopNum(long topNum) {
        this.topNum = topNum;
    }

    public long getBottomNum() {
        return bottomNum;
    }

    public void setBottomNum(long bottomNum) {
        this.bottomNum = bottomNum;
    }

    public long getUnionNum() {
        return unionNum;
    }

    public void setUnionNum(long unionNum) {
        this.unionNum = unionNum;
    }
}
