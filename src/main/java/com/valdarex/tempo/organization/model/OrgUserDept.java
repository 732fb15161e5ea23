package com.valdarex.tempo.organization.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 用户的兼职部门，对应表PF_ORG_USER_DEPARTMENT；部门与用户的名称、编码由查询填充，不存库
 */
@Entity
@Table(name = "PF_ORG_USER_DEPARTMENT")
public class OrgUserDept implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "USER_ID")
	private String userId;
	@Column(name = "SORTNO")
	private Integer sortNo;
	@Column(name = "DEPT_ID")
	private String deptId;
	@Transient
	private String deptName;
	@Transient
	private String deptSimpleName;
	@Transient
	private String deptCode;
	@Transient
	private String dLevel;
	@Transient
	private String dLevelCode;
	@Transient
	private String userCode;
	@Transient
	private String userName;
	@Transient
	private String userDeptName;
	@Transient
	private String userDeptCode;

	public OrgUserDept() {
	}

	public OrgUserDept(String id, String userId, Integer sortNo, String deptId, String deptName, String deptSimpleName, String deptCode, String dLevel, String dLevelCode) {
		this.id = id;
		this.userId = userId;
		this.sortNo = sortNo;
		this.deptId = deptId;
		this.deptName = deptName;
		this.deptSimpleName = deptSimpleName;
		this.deptCode = deptCode;
		this.dLevel = dLevel;
		this.dLevelCode = dLevelCode;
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

	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getDeptSimpleName() {
		return deptSimpleName;
	}

	public void setDeptSimpleName(String deptSimpleName) {
		this.deptSimpleName = deptSimpleName;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getdLevel() {
		return dLevel;
	}

	public void setdLevel(String dLevel) {
		this.dLevel = dLevel;
	}

	public String getdLevelCode() {
		return dLevelCode;
	}

	public void setdLevelCode(String dLevelCode) {
		this.dLevelCode = dLevelCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDeptName() {
		return userDeptName;
	}

	public void setUserDeptName(String userDeptName) {
		this.userDeptName = userDeptName;
	}

	public String getUserDeptCode() {
		return userDeptCode;
	}

	public void setUserDeptCode(String userDeptCode) {
		this.userDeptCode = userDeptCode;
	}
}
