package com.valdarex.tempo.designer.bicommon.common.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 离线下载的数据文件: 文件存于 TEMPO_HOME/offlinedownload/id(数据分成多个文件时为同名文件夹);
 * fileName 为下载时的文件名, type 为扩展名(.csv、.xls), themeId 为场景, tableName 为数据的表标题.
 */
@Entity
@Table(name = "PF_TEMPO_OFFLINE_FILE")
public class OffLineFileBean implements Serializable {

	private static final long serialVersionUID = -5946380386224290135L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "FILENAME")
	private String fileName;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "USERID")
	private String userId;

	@Column(name = "THEMEID")
	private String themeId;

	@Column(name = "TABLENAME", length = 2000)
	private String tableName;

	@Column(name = "CREATETIME")
	private Date createTime = new Date();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
