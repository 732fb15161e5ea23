package com.valdarex.tempo.bi.report.designer.model;

/**
 * 报表用到的数据集：数据源与表
 */
public class DsInfo {

	private String dsId;

	private String tableName;

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
