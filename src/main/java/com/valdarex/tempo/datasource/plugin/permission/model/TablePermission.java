package com.valdarex.tempo.datasource.plugin.permission.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据源权限(refId)下可用的一张表, 或一个数据包(dataPackageId)的表; ruleIds 为该表适用的数据权限规则, 以逗号分隔.
 */
@Entity
@Table(name = "PF_TEMPO_TABLE_PERMISSION")
public class TablePermission implements Serializable {

	private static final long serialVersionUID = 853367409864086368L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "REFID")
	private String refId;

	@Column(name = "MODELID")
	private String modelId;

	@Column(name = "DATAPACKAGEID")
	private String dataPackageId;

	@Column(name = "CATALOG")
	private String catalog;

	@Column(name = "SCHEMANAME")
	private String schema;

	@Column(name = "TABLENAME")
	private String tableName;

	@Column(name = "RULEIDS", length = 4000)
	private String ruleIds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getDataPackageId() {
		return dataPackageId;
	}

	public void setDataPackageId(String dataPackageId) {
		this.dataPackageId = dataPackageId;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getRuleIds() {
		return ruleIds;
	}

	public void setRuleIds(String ruleIds) {
		this.ruleIds = ruleIds;
	}
}
