package com.valdarex.tempo.dataview.model;

/**
 * 数据查看中选中的表：所在数据源、名称、类型及其权限规则
 */
public class TableInfo {

	/** 主题(应用)id，编译SQL中的参数时用 */
	private String appId;

	/** 数据源编码 */
	private String dsId;

	/** 表在数据模型中的id */
	private String tableId;

	/** 表名(或数据集名) */
	private String name;

	/** 表的原名 */
	private String originName;

	private String schema;

	private String catalog;

	/** TABLE、VIEW 或 MSQL(SQL数据集) */
	private String type;

	/** MSQL 数据集的SQL */
	private String sql;

	/** 行级权限规则id */
	private String ruleId;

	/** 规则的类型，MSQL 为SQL数据集规则 */
	private String ruleType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}
}
