/*
 * Holds k-means clustering insight results as string lists plus a chart type, extending the
 * generic insight data; callers fill it through setters and read it through getters, with no
 * checks, so any field stays null until set.
 */
package com.valdarex.tempo.mine.cloud.clustering.kmeans.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

public class KmeansInsightData extends InsightData{
	private List<String> centerTable;
	private List<String> distanceTable;
	private List<String> classNum;
	
	/**
	 * 聚类图数据
	 */
	private String clusterPicType;
	/**
	 * Chart data entries, read together with clusterPicType; the setter stores the caller's list
	 * itself, so later changes to that list show here.
	 */
	private List<String> clusterPicDataList;
	
	public List<String> getClassNum() {
		return classNum;
	}
	public void setClassNum(List<String> classNum) {
		this.classNum = classNum;
	}

	public KmeansInsightData() {
		super();
	}

	/**
	 * Passes the port straight to the parent constructor.
	 */
	public KmeansInsightData(String port) {
		super(port);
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

	public void setClusterPicDataList(List<String> clusterPicDataList) {
		this.clusterPicDataList = clusterPicDataList;
	}

	
	
}
