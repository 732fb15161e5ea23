/*
 * JPA entity for PF_ORG_ROLE, describing one role: its department, code, role type, member type
 * and sort numbers. Three constructors fill it from column values. Only the one that takes
 * cgglyType sets that field, and it derives a default from the role code. cgglyType and ROWNUM_
 * are not persisted.
 */
package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 
 * @类功能说明：角色实体类
 */
@Entity
@Table(name = "PF_ORG_ROLE")
public class Role implements Serializable {
	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "ID")
	private String id;
	/**
	 * 所属登录部门id
	 */
	@Column(name = "DEPARTMENT_ID")
	private String deptId;// 所属部门id
	/**
	 * 描述
	 */
	@Column(name = "DESCRIPTION", length = 2000)
	private String describe;
	/**
	 * 角色名称
	 */
	@Column(name = "NAME")
	private String name;
	/**
	 * 角色编码
	 */
	@Column(name = "ROLE_CODE")
	private String roleCode;
	/**
	 * 0为部门角色；1为操作角色；
	 */
	@Column(name = "ROLE_TYPE")
	private BigDecimal roleType;
	/**
	 * 排序号
	 */
	@Column(name = "SORT")
	private BigDecimal sort;
	/**
	 * 所属登陆部门 
	 */
	@Column(name = "DEPARTMENT_NAME")
	private String deptName;// 所属部门名称
	
	@Column(name = "CREATETIME")
	private Date createtime;// 创建时间 

	@Column(name = "SORTFORUSER")
	private BigDecimal sortForUser;
	/**
	 * 0 代表 管理员 1代表 成员 
	 */
	@Column(name = "TYPE")
	private BigDecimal type;// 0代表管理员；1代表成员；
	/**
	 * Not a column. It is set only by the constructor that takes it, or by setCgglyType.
	 */
	@Transient
	private BigDecimal cgglyType;
	/**
	 * Not a column. It holds a row number value through its getter and setter only.
	 */
	@Transient
	private Number ROWNUM_;
	
	
	/**
	 * Sets every column field. cgglyType stays null.
	 */
	public Role(String id, String deptId, String describe, String name, String roleCode, BigDecimal roleType, BigDecimal sort, String deptName,
			Date createtime, BigDecimal sortForUser, BigDecimal type) {
		super();
		this.id = id;
		this.deptId = deptId;
		this.describe = describe;
		this.name = name;
		this.roleCode = roleCode;
		this.roleType = roleType;
		this.sort = sort;
		this.deptName = deptName;
		this.createtime = createtime;
		this.sortForUser = sortForUser;
		this.type = type;
	}
	
	/**
	 * Leaves describe and cgglyType null.
	 */
	public Role(String id, String deptId, String name, 
			String roleCode, BigDecimal roleType, BigDecimal sort,
			String deptName, Date createtime, BigDecimal sortForUser, 
			BigDecimal type) {
		this.id = id;
		this.deptId = deptId;
		this.name = name;
		this.roleCode = roleCode;
		this.roleType = roleType;
		this.sort = sort;
		this.deptName = deptName;
		this.createtime = createtime;
		this.sortForUser = sortForUser;
		this.type = type;
	}
	
	/**
	 * Leaves describe null. A null cgglyType becomes 1 only when roleCode is "SYS_CGGLY". With any
	 * other code it stays null, and a non-null argument is always kept as given.
	 */
	public Role(String id, String deptId, String name, 
			String roleCode, BigDecimal roleType, BigDecimal sort,
			String deptName, Date createtime, BigDecimal sortForUser, 
			BigDecimal type, BigDecimal cgglyType) {
		this.id = id;
		this.deptId = deptId;
		this.name = name;
		this.roleCode = roleCode;
		this.roleType = roleType;
		this.sort = sort;
		this.deptName = deptName;
		this.createtime = createtime;
		this.sortForUser = sortForUser;
		this.type = type;
		// The constant comes first in equals, so a null roleCode just fails the test and throws
		// nothing.
		if (cgglyType == null && "SYS_CGGLY".equals(roleCode)) {
			cgglyType = new BigDecimal(1);
		}
		this.cgglyType = cgglyType;
	}

	/**
	 * No-argument constructor that JPA needs to create instances.
	 */
	public Role() {

	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getType() {
		return type;
	}

	public void setType(BigDecimal type) {
		this.type = type;
	}

	public BigDecimal getSort() {
		return sort;
	}
	
	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public BigDecimal getRoleType() {
		return roleType;
	}

	public void setRoleType(BigDecimal roleType) {
		this.roleType = roleType;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public BigDecimal getSortForUser() {
		return sortForUser;
	}

	public void setSortForUser(BigDecimal sortForUser) {
		this.sortForUser = sortForUser;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	public Number getROWNUM_() {
		return ROWNUM_;
	}

	public void setROWNUM_(Number rOWNUM_) {
		ROWNUM_ = rOWNUM_;
	}

	public BigDecimal getCgglyType() {
		return cgglyType;
	}

	public void setCgglyType(BigDecimal cgglyType) {
		this.cgglyType = cgglyType;
	}
	
}
