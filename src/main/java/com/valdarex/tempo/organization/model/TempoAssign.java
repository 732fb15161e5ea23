package com.valdarex.tempo.organization.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 成果授权，对应表PF_TEMPO_ASSIGN；type：3部门，4角色，5工作组，其他为用户
 */
@Entity
@Table(name = "PF_TEMPO_ASSIGN")
public class TempoAssign implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "CODE")
	private String code;
	@Column(name = "OBJ_ID")
	private String objId;
	@Column(name = "TYPE")
	private String type;
	@Column(name = "URL", length = 2000)
	private String url;
	/** 1表示部门授权含下级部门 */
	@Column(name = "HASPROGENY")
	private String hasProgeny;
	@Column(name = "RESOURCEID")
	private String resourceId;
	@Column(name = "ENABLE_SAVEAS_MYANALYZE")
	private String enableSaveAsMyAnalyze;

	public TempoAssign() {
	}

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

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHasProgeny() {
		return hasProgeny;
	}

	public void setHasProgeny(String hasProgeny) {
		this.hasProgeny = hasProgeny;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getEnableSaveAsMyAnalyze() {
		return enableSaveAsMyAnalyze;
	}

	public void setEnableSaveAsMyAnalyze(String enableSaveAsMyAnalyze) {
		this.enableSaveAsMyAnalyze = enableSaveAsMyAnalyze;
	}
}
