package com.valdarex.tempo.datasource.plugin.permission.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据源的使用权限: 授予对象(objId: 部门、角色、工作组)可用数据源 priviId; hasProgeny '1' 时下级组织同享. content 为缓存的表权限(PermModel 的 JSON).
 */
@Entity
@Table(name = "PF_TEMPO_DS_PERMISSION")
public class DataSourcePermission implements Serializable {

	private static final long serialVersionUID = 293567790939405649L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "OBJID")
	private String objId;

	@Column(name = "PRIVIID")
	private String priviId;

	@Column(name = "PRIVITYPE")
	private String priviType;

	@Column(name = "HASPROGENY")
	private String hasProgeny;

	@Column(name = "CONTENT", length = 4000)
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getPriviId() {
		return priviId;
	}

	public void setPriviId(String priviId) {
		this.priviId = priviId;
	}

	public String getPriviType() {
		return priviType;
	}

	public void setPriviType(String priviType) {
		this.priviType = priviType;
	}

	public String getHasProgeny() {
		return hasProgeny;
	}

	public void setHasProgeny(String hasProgeny) {
		this.hasProgeny = hasProgeny;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
