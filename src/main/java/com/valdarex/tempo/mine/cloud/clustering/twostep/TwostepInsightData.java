/*
 * Holds a two-step clustering node's result tables as string lists, plus a chart type and its
 * chart entries, on top of the state inherited from InsightData. Every field here starts null and
 * changes only through its setter, and each getter returns the stored reference itself, so callers
 * share one list.
 */
package com.valdarex.tempo.mine.cloud.clustering.twostep;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

/**
 * Twostep 节点解析类
 */
public class TwostepInsightData extends InsightData {
    // 聚类中心表
    private List<String> centerTable;
    // sse聚类距离表
    private List<String> distanceTable;
    // 类别频数表
    private List<String> classNum;

    //聚类图表型类型
    private String clusterPicType;
    //聚类图表型key和value值
    private List<String> clusterPicDataList;


    public TwostepInsightData() {
        super();
    }

    /**
     * Passes the port straight to the parent constructor and sets none of this class's fields.
     */
    public TwostepInsightData(String port) {
        super(port);
    }


    public List<String> getClassNum() {
        return classNum;
    }

    public void setClassNum(List<String> classNum) {
        this.classNum = classNum;
    }

    public List<String> getCenterTable() {
        return centerTable;
    }

    public void setCenterTable(List<String> centerTable) {
        this.centerTable = centerTable;
    }

    public List<String> getDistanceTable() {
        return distanceTable;
    }

    public void setDistanceTable(List<String> distanceTable) {
        this.distanceTable = distanceTable;
    }


    public String getClusterPicType() {
        return clusterPicType;
    }

    public void setClusterPicType(String clusterPicType) {
        this.clusterPicType = clusterPicType;
    }

    public List<String> getClusterPicDataList() {
        return clusterPicDataList;
    }

    /**
     * Stores the given reference as is, so a null list is accepted and later returned unchanged by
     * the getter.
     */
    public void setClusterPicDataList(List<String> clusterPicDataList) {
        this.clusterPicDataList = clusterPicDataList;
    }
}
