package com.valdarex.tempo.datasource.plugin.dataprivilege.model;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 数据权限规则: 数据源一张表(或 SQL 数据集)上的行(priviItems)与列(priviColumns)的限制; tableId 为 数据源编码.catalog.schema.表 的 MD5.
 */
@Entity
@Table(name = "PF_TEMPO_DATA_PRIVILEGE")
public class TempoDataPrivilege implements Serializable {

	private static final long serialVersionUID = 587263389125787433L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TABLEID")
	private String tableId;

	@Column(name = "TABLENAME")
	private String tableName;

	@Column(name = "TABLETYPE")
	private String tableType;

	@Column(name = "SCHEMANAME")
	private String schema;

	@Column(name = "CATALOG")
	private String catalog;

	@Column(name = "DATASOURCECODE")
	private String dataSourceCode;

	@Column(name = "DATARANGE")
	private String dataRange;

	@Column(name = "FILTERTYPE")
	private String filterType;

	@Transient
	private List<String> priviColumns;

	@Transient
	private List<TempoDataPrivilegeItem> priviItems;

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

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableType() {
		return tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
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

	public String getDataSourceCode() {
		return dataSourceCode;
	}

	public void setDataSourceCode(String dataSourceCode) {
		this.dataSourceCode = dataSourceCode;
	}

	public String getDataRange() {
		return dataRange;
	}

	public void setDataRange(String dataRange) {
		this.dataRange = dataRange;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public List<String> getPriviColumns() {
		return priviColumns;
	}

	public void setPriviColumns(List<String> priviColumns) {
		this.priviColumns = priviColumns;
	}

	public List<TempoDataPrivilegeItem> getPriviItems() {
		return priviItems;
	}

	public void setPriviItems(List<TempoDataPrivilegeItem> priviItems) {
		this.priviItems = priviItems;
	}
}
