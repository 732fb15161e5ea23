package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 租户，对应表PF_TEMPO_TENANCY；orgId为租户的根组织
 */
@Entity
@Table(name = "PF_TEMPO_TENANCY")
public class Tenancy implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "ORG_ID")
	private String orgId;
	@Column(name = "CODE")
	private String code;
	@Column(name = "NAME")
	private String name;
	@Column(name = "IS_ABLE")
	private String isAble;
	@Column(name = "REMARK", length = 2000)
	private String remark;
	@Column(name = "CREATETIME")
	private Date createtime;

	public Tenancy() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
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

	public String getIsAble() {
		return isAble;
	}

	public void setIsAble(String isAble) {
		this.isAble = isAble;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
