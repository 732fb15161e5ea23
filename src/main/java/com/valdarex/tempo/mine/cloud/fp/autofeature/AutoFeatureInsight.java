package com.valdarex.tempo.mine.cloud.fp.autofeature;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.List;

/**
 * 自动特征工程的模型洞察：特征向量列、维度与样例值
 */
public class AutoFeatureInsight extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private String vectorCol;
    private int dimension;
    private List<String> values;

    public AutoFeatureInsight() {
        super();
    }

    public AutoFeatureInsight(String port) {
        super(port);
    }

    public String getVectorCol() {
        return vectorCol;
    }

    public void setVectorCol(String vectorCol) {
        this.vectorCol = vectorCol;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
