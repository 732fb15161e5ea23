package com.valdarex.tempo.designer.bicommon.dataset.model;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;

import java.io.Serializable;
import java.util.List;

/**
 * 图表的数据集: 数据源(dsId, 数据源编码)上场景(appId)中的表.
 */
public class Dataset implements Serializable {

	private static final long serialVersionUID = 7017645245916180539L;

	private String dsId;
	private String appId;
	private List<DataTable> tables;

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<DataTable> getTables() {
		return tables;
	}

	public void setTables(List<DataTable> tables) {
		this.tables = tables;
	}
}
