package com.valdarex.tempo.designer.bicommon.datasource.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 一个场景的数据源(以数据源编码为键).
 */
public class DataSourceSet implements Serializable {

	private static final long serialVersionUID = 3215939394950123826L;

	private Map<String, DataSourceInfo> dataSources;

	public Map<String, DataSourceInfo> getDataSources() {
		return dataSources;
	}

	public void setDataSources(Map<String, DataSourceInfo> dataSources) {
		this.dataSources = dataSources;
	}
}
