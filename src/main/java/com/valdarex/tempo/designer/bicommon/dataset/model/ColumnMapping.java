package com.valdarex.tempo.designer.bicommon.dataset.model;

/**
 * 字段别名的替换: 查询时字段使用别名 alias, 结果再换回原别名 name.
 */
public class ColumnMapping {

	private String alias;
	private String name;

	public ColumnMapping() {
	}

	public ColumnMapping(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
