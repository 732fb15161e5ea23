package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户与工作组的关系，对应表PF_ORG_USER_GROUP
 */
@Entity
@Table(name = "PF_ORG_USER_GROUP")
public class OrgUserWorkgroup implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "USER_ID")
	private String userId;
	@Column(name = "WORKGROUP_ID")
	private String workgroupId;
	@Column(name = "DEPT_ID")
	private String deptId;
	@Column(name = "OPERATE_TIME")
	private Date operateTime;
	@Column(name = "OPERATOR_ID")
	private String operatorId;

	public OrgUserWorkgroup() {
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

	public String getWorkgroupId() {
		return workgroupId;
	}

	public void setWorkgroupId(String workgroupId) {
		this.workgroupId = workgroupId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
}
