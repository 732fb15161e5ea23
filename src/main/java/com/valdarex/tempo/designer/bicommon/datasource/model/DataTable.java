package com.valdarex.tempo.designer.bicommon.datasource.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 场景数据集中的一张表. name 在场景的数据源中唯一, originName 为数据库中的表名(schema、catalog 定位);
 * type 为 table、view, 或 sql、msql(由 SQL 得到的表: dataSqlSet 中的 sql, msql 没有 sql 时取同名的 SQL 数据集).
 * column 为表的字段(以字段别名为键), rules 为表上的规则(地图的位置层级等).
 */
public class DataTable implements Serializable {

	private static final long serialVersionUID = -1617306186129556317L;

	private String id;
	private String name;
	private String title;
	private String originName;
	private String type;
	private String schema;
	private String catalog;
	private Map<String, DataColumn> column;
	private Map<String, Object> dataSqlSet;
	private List<Rule> rules;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public Map<String, DataColumn> getColumn() {
		return column;
	}

	public void setColumn(Map<String, DataColumn> column) {
		this.column = column;
	}

	public Map<String, Object> getDataSqlSet() {
		return dataSqlSet;
	}

	public void setDataSqlSet(Map<String, Object> dataSqlSet) {
		this.dataSqlSet = dataSqlSet;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}
}
