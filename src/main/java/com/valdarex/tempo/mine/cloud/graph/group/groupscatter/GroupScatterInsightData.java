package com.valdarex.tempo.mine.cloud.graph.group.groupscatter;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分组散点图的洞察数据
 */
public class GroupScatterInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private HashMap<String, ArrayList<ArrayList<Double>>> dataset;
    private ArrayList<String> seriesNames;
    private String colorGroupIndex;
    private String xColumnName;
    private String yColumnName;
    private String seriesColumnName;

    public GroupScatterInsightData() {
        super();
    }

    public GroupScatterInsightData(String port) {
        super(port);
    }

    public HashMap<String, ArrayList<ArrayList<Double>>> getDataset() {
        return dataset;
    }

    public void setDataset(HashMap<String, ArrayList<ArrayList<Double>>> dataset) {
        this.dataset = dataset;
    }

    public ArrayList<String> getSeriesNames() {
        return seriesNames;
    }

    public void setSeriesNames(ArrayList<String> seriesNames) {
        this.seriesNames = seriesNames;
    }

    public String getColorGroupIndex() {
        return colorGroupIndex;
    }

    public void setColorGroupIndex(String colorGroupIndex) {
        this.colorGroupIndex = colorGroupIndex;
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
