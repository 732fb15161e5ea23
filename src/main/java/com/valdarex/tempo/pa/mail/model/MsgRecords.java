package com.valdarex.tempo.pa.mail.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据表更新消息，对应表PF_TEMPO_TABLE_MSG；frequency为更新周期，updateTime、bsTime为yyyy-MM-dd[ HH:mm:ss]文本
 */
@Entity
@Table(name = "PF_TEMPO_TABLE_MSG")
public class MsgRecords implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "DS_NAME")
	private String dsName;
	@Column(name = "SCHEMA_NAME")
	private String schemaName;
	@Column(name = "TABLE_NAME")
	private String tableName;
	@Column(name = "FREQUENCY")
	private String frequency;
	@Column(name = "BS_TIME")
	private String bsTime;
	@Column(name = "UPDATE_TIME")
	private String updateTime;

	public MsgRecords() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getBsTime() {
		return bsTime;
	}

	public void setBsTime(String bsTime) {
		this.bsTime = bsTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
