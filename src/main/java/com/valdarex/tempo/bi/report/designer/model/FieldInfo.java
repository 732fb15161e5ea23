package com.valdarex.tempo.bi.report.designer.model;

/**
 * 单元格插入的字段：数据源、表、字段名、别名(数据集中的列名)、标题与类型
 */
public class FieldInfo {

	private String dsId;

	private String tableName;

	private String name;

	private String alias;

	private String title;

	private String type;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
