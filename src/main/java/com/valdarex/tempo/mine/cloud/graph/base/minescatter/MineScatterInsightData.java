package com.valdarex.tempo.mine.cloud.graph.base.minescatter;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.ArrayList;

/**
 * 散点图的洞察数据
 */
public class MineScatterInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<Double>> dataset;
    private String symbolType;
    private String utfColor;
    private String xColumnName;
    private String yColumnName;
    private String seriesColumnName;

    public MineScatterInsightData() {
        super();
    }

    public MineScatterInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<Double>> getDataset() {
        return dataset;
    }

    public void setDataset(ArrayList<ArrayList<Double>> dataset) {
        this.dataset = dataset;
    }

    public String getSymbolType() {
        return symbolType;
    }

    public void setSymbolType(String symbolType) {
        this.symbolType = symbolType;
    }

    public String getUtfColor() {
        return utfColor;
    }

    public void setUtfColor(String utfColor) {
        this.utfColor = utfColor;
    }

    public String getxColumnName() {
        return xColumnName;
    }

    public void setxColumnName(String xColumnName) {
        this.xColumnName = xColumnName;
    }

    public String getyColumnName() {
        return yColumnName;
    }

    public void setyColumnName(String yColumnName) {
        this.yColumnName = yColumnName;
    }

    public String getSeriesColumnName() {
        return seriesColumnName;
    }

    public void setSeriesColumnName(String seriesColumnName) {
        this.seriesColumnName = seriesColumnName;
    }
}
