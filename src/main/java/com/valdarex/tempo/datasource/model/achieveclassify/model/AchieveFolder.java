package com.valdarex.tempo.datasource.model.achieveclassify.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 成果目录: 门户中成果(PF_TEMPO_ACHIEVE_RESOURCE, 以 FOLDERID 归入目录)的目录树, pid 为上级目录 id, 按 sort、名称排列;
 * tenantId 为所属租户(无租户时为空).
 */
@Entity
@Table(name = "PF_TEMPO_ACHIEVE_FOLDER")
public class AchieveFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "PID")
	private String pid;

	@Column(name = "NAME")
	private String name;

	@Column(name = "COVER")
	private String cover;

	@Column(name = "SORT")
	private BigDecimal sort;

	@Column(name = "CREATETIME")
	private Date createtime;

	@Column(name = "TENANTID")
	private String tenantId;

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

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
