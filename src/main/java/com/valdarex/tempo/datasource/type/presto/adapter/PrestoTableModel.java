package com.valdarex.tempo.datasource.type.presto.adapter;

/**
 * Presto 的一个 catalog.schema(.table), 由 PrestoAdapter 逐级 SHOW 出来.
 */
public class PrestoTableModel {

	private String catalog;
	private String schema_name;
	private String table_name;

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema_name() {
		return schema_name;
	}

	public void setSchema_name(String schema_name) {
		this.schema_name = schema_name;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}
}
