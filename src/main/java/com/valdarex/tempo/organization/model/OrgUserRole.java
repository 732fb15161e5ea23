package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户与角色的关系，对应表PF_ORG_USER_ROLE
 */
@Entity
@Table(name = "PF_ORG_USER_ROLE")
public class OrgUserRole implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "USER_ID")
	private String userId;
	@Column(name = "ROLE_ID")
	private String roleId;
	@Column(name = "DEPT_ID")
	private String deptId;
	@Column(name = "TYPE")
	private BigDecimal type;

	public OrgUserRole() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public BigDecimal getType() {
		return type;
	}

	public void setType(BigDecimal type) {
		this.type = type;
	}
}
