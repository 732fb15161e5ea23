/*
 * JPA entity for PF_ORG_GROUP, describing a work group: its department, code, sort number, creator
 * and creation date. Two copy methods fill an existing instance from a string-keyed map; only
 * copyFromMap also reads createtime.
 */
package com.valdarex.tempo.organization.model;

import com.valdarex.tempo.utils.DateUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 
 * @类功能说明：工作组实体类
 */
@Entity
@Table(name = "PF_ORG_GROUP")
public class Workgroup implements Serializable{
	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "ID")
	private String id;
	/**
	 * 部门id
	 */
	@Column(name = "DEPARTMENT_ID")
	private String deptId;// 所属部门id
	/**
	 * 描述（用户自己描述）
	 */
	@Column(name = "DESCRIPTION", length = 2000)
	private String describe;
	/**
	 * 工作组名称 （用户自己填写）
	 */
	@Column(name = "NAME")
	private String name;
	/**
	 * 工作组code
	 */
	@Column(name = "WORKGROUP_CODE")
	private String workgroupCode;
	/**
	 * 排序号
	 */
	@Column(name = "SORT")
	private BigDecimal sort;
	/**
	 * 部门name
	 */
	@Column(name = "DEPARTMENT_NAME")
	private String deptName;
	/**
	 * 工作组创建者id
	 */
	@Column(name = "CREATOR_ID")
	private String creatorId;
	/**
	 * 工作组创建时间
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "CREATETIME", length = 7)
	private Date createtime;

	/**
	 * Leaves creatorId null, since only setCreatorId sets it.
	 */
	public Workgroup(String id, String deptId, String describe, String name, String workgroupCode, BigDecimal sort, String deptName, Date createtime) {
		super();
		this.id = id;
		this.deptId = deptId;
		this.describe = describe;
		this.name = name;
		this.workgroupCode = workgroupCode;
		this.sort = sort;
		this.deptName = deptName;
		this.createtime = createtime;
	}

	/**
	 * No-argument constructor that JPA needs to create instances.
	 */
	public Workgroup() {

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

	public String getWorkgroupCode() {
		return workgroupCode;
	}

	public void setWorkgroupCode(String workgroupCode) {
		this.workgroupCode = workgroupCode;
	}

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * String.valueOf turns a missing or null entry into the text "null", not null; for example,
	 * with no describe key, describe becomes "null". sort must be present: a missing one throws
	 * NullPointerException, and non-numeric text throws NumberFormatException. createtime and
	 * creatorId stay unchanged.
	 */
	public void copyFromUpdateMap(Map<String, Object> map) {
		this.id = String.valueOf(map.get("id"));
		this.deptId = String.valueOf(map.get("deptId"));
		this.describe = String.valueOf(map.get("describe"));
		this.name = String.valueOf(map.get("name"));
		this.workgroupCode = String.valueOf(map.get("workgroupCode"));
		this.sort = new BigDecimal(map.get("sort").toString());
		this.deptName = String.valueOf(map.get("deptName"));
	}

	/**
	 * Copies the same fields as copyFromUpdateMap, plus createtime when the map has one. The value
	 * is parsed with pattern yyyy-MM-dd, and a missing entry keeps the old value. creatorId stays
	 * unchanged.
	 */
	public void copyFromMap(Map<String, Object> map) {
		this.id = String.valueOf(map.get("id"));
		this.deptId = String.valueOf(map.get("deptId"));
		this.describe = String.valueOf(map.get("describe"));
		this.name = String.valueOf(map.get("name"));
		this.workgroupCode = String.valueOf(map.get("workgroupCode"));
		this.sort = new BigDecimal(map.get("sort").toString());
		this.deptName = String.valueOf(map.get("deptName"));
		if (map.get("createtime") != null) {
			this.createtime = DateUtils.parse(String.valueOf(map.get("createtime")), "yyyy-MM-dd");
		}
	}
	
}
