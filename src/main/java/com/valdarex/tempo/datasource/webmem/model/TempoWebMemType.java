package com.valdarex.tempo.datasource.webmem.model;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * WEB数据源的分类，按 pid 成树(根的 pid 为 "-1")，按租户分开。
 */
@Entity
@Table(name = "PF_TEMPO_WEBAPI_TYPE")
public class TempoWebMemType implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "PID")
	private String pid;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TENANTID")
	private String tenantId;

	/** 下级分类，只在列出时填 */
	@Transient
	private List<TempoWebMemType> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public List<TempoWebMemType> getChildren() {
		return children;
	}

	public void setChildren(List<TempoWebMemType> children) {
		this.children = children;
	}
}
