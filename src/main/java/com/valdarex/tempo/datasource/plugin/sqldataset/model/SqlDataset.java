package com.valdarex.tempo.datasource.plugin.sqldataset.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * SQL 数据集: 数据源(datasourceId 为其编码)上一段命名的查询, 以 [code] 写进其他 SQL 时换成子查询.
 */
@Entity
@Table(name = "PF_TEMPO_SQL_DATASET")
public class SqlDataset implements Serializable {

	private static final long serialVersionUID = 706577819974610442L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "CODE")
	private String code;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "DATASOURCEID")
	private String datasourceId;

	@Column(name = "SQLTEXT", length = 4000)
	private String sql;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
