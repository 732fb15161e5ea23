package com.valdarex.tempo.designer.bicommon.datasource.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 场景中的一个数据源: id 为数据源编码, recordId 为它的数据模型记录, tables 为场景用到的表(以表名为键).
 */
public class DataSourceInfo implements Serializable {

	private static final long serialVersionUID = -7045417795712069417L;

	private String id;
	private String recordId;
	private Map<String, DataTable> tables;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public Map<String, DataTable> getTables() {
		return tables;
	}

	public void setTables(Map<String, DataTable> tables) {
		this.tables = tables;
	}
}
