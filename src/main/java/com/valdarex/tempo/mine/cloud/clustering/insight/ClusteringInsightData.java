package com.valdarex.tempo.mine.cloud.clustering.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 聚类算法节点的模型洞察：中心表、距离表、各类样本数、聚类图与变量重要性
 */
public class ClusteringInsightData extends InsightData {
    private static final long serialVersionUID = 1L;

    private ArrayList<Map<String, Object>> centerTable;
    private ArrayList<Map<String, Object>> distanceTable;
    private ArrayList<Map<String, Object>> classNum;
    private ArrayList<Map<String, Object>> clusterPicDataList;
    private String clusterPicType;
    private HashMap<String, String> xyTitles;
    private Map<String, ?> var2Importance;

    public ClusteringInsightData() {
        super();
    }

    public ClusteringInsightData(String port) {
        super(port);
    }

    public ArrayList<Map<String, Object>> getCenterTable() {
        return centerTable;
    }

    public void setCenterTable(ArrayList<Map<String, Object>> centerTable) {
        this.centerTable = centerTable;
    }

    public ArrayList<Map<String, Object>> getDistanceTable() {
        return distanceTable;
    }

    public void setDistanceTable(ArrayList<Map<String, Object>> distanceTable) {
        this.distanceTable = distanceTable;
    }

    public ArrayList<Map<String, Object>> getClassNum() {
        return classNum;
    }

    public void setClassNum(ArrayList<Map<String, Object>> classNum) {
        this.classNum = classNum;
    }

    public ArrayList<Map<String, Object>> getClusterPicDataList() {
        return clusterPicDataList;
    }

    public void setClusterPicDataList(ArrayList<Map<String, Object>> clusterPicDataList) {
        this.clusterPicDataList = clusterPicDataList;
    }

    public String getClusterPicType() {
        return clusterPicType;
    }

    public void setClusterPicType(String clusterPicType) {
        this.clusterPicType = clusterPicType;
    }

    public HashMap<String, String> getXyTitles() {
        return xyTitles;
    }

    public void setXyTitles(HashMap<String, String> xyTitles) {
        this.xyTitles = xyTitles;
    }

    public Map<String, ?> getVar2Importance() {
        return var2Importance;
    }

    public void setVar2Importance(Map<String, ?> var2Importance) {
        this.var2Importance = var2Importance;
    }
}
