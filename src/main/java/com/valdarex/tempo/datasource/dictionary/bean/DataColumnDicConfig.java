package com.valdarex.tempo.datasource.dictionary.bean;

import java.io.Serializable;

/**
 * 要翻译的一个数据字段: 数据源、catalog、schema、表与字段, 以及它在查询结果中的别名(翻译结果以别名为键).
 */
public class DataColumnDicConfig implements Serializable {

	private static final long serialVersionUID = -3526802395830441766L;

	private String srcDataSourceId;
	private String srcCatalogName;
	private String srcSchemaName;
	private String srcTableName;
	private String srcColName;
	private String srcAliasName;

	public String getSrcDataSourceId() {
		return srcDataSourceId;
	}

	public void setSrcDataSourceId(String srcDataSourceId) {
		this.srcDataSourceId = srcDataSourceId;
	}

	public String getSrcCatalogName() {
		return srcCatalogName;
	}

	public void setSrcCatalogName(String srcCatalogName) {
		this.srcCatalogName = srcCatalogName;
	}

	public String getSrcSchemaName() {
		return srcSchemaName;
	}

	public void setSrcSchemaName(String srcSchemaName) {
		this.srcSchemaName = srcSchemaName;
	}

	public String getSrcTableName() {
		return srcTableName;
	}

	public void setSrcTableName(String srcTableName) {
		this.srcTableName = srcTableName;
	}

	public String getSrcColName() {
		return srcColName;
	}

	public void setSrcColName(String srcColName) {
		this.srcColName = srcColName;
	}

	public String getSrcAliasName() {
		return srcAliasName;
	}

	public void setSrcAliasName(String srcAliasName) {
		this.srcAliasName = srcAliasName;
	}
}
