package com.valdarex.tempo.datasource.plugin.dataprivilege.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据权限规则可见的一列(子表): refId 为规则的 id.
 */
@Entity
@Table(name = "PF_TEMPO_DATA_PRIVILEGE_COL")
public class TempoDataPrivilegeCol implements Serializable {

	private static final long serialVersionUID = 296989636354702367L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "REFID")
	private String refId;

	@Column(name = "COLUMNNAME")
	private String columnName;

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

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
}
