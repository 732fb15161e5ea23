/*
 * JPA entity for PF_ORG_DEPARTMENT, holding one organization or department, which points to its
 * parent by parentId. children, icon and parentName are not persisted. InitOrgCache sets children
 * on these same objects when it builds the cached tree, so one instance carries both the row data
 * and the tree links. copyFromMap and copyFromOrg fill the fields from id through dLevelCode on an
 * existing instance.
 */
package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 
 * @类功能说明：组织机构,包括机构和部门
 */
@Entity
@Table(name = "PF_ORG_DEPARTMENT")
public class Organization implements Serializable{
	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class strings for organization, department and user entries. This class never assigns them
	 * to icon itself.
	 */
	public static final String ORG_ICON_CLASS = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization";
	public static final String DEPT_ICON_CLASS = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-deptartment";
	public static final String USER_ICON_CLASS = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user";
	
	/**
	 * Used as the key of the cache map and matched against parentId when the tree is built.
	 */
	@Id
	@Column(name = "ID")
	private String id;
	/**
	 * 机构名称
	 */
	@Column(name = "NAME")
	private String name;
	/**
	 * 机构简称
	 */
	@Column(name = "SIMPLENAME")
	private String simpleName;
	/**
	 * 是否启用 0为不启用 1为启用
	 */
	@Column(name = "IS_ABLE")
	private String isAble;
	/**
	 * 部门级别
	 */
	@Column(name = "DLEVEL")
	private String dLevel;
	/**
	 * 父节点id
	 */
	@Column(name = "PARENT_ID")
	private String parentId;
	/**
	 * 部门代码
	 */
	@Column(name = "DEPTCODE")
	private String deptCode;
	/**
	 * 备注
	 */
	@Column(name = "REMARK", length = 2000)
	private String remark;
	/**
	 * 排序号
	 */
	@Column(name = "SORT")
	private BigDecimal sort;
	/**
	 * 机构类型 （0 机构 1 部门  2 团队  3 其它）
	 */
	@Column(name = "TYPE")
	private String type;
	@Column(name = "DLEVELCODE")
	private String dLevelCode;
	
	/**
	 * Set by each tree rebuild in InitOrgCache: an empty list for leaves, and null for objects not
	 * placed in the tree.
	 */
	@Transient
	private List<Organization> children;
	
	/**
	 * Set only through setIcon.
	 */
	@Transient
	private String icon;
	/**
	 * Set only by the constructors or setParentName.
	 */
	@Transient
	private String parentName;
	
	@Column(name = "NOT_SHOW_TYPE")
	private String notShowType;

	/**
	 * No-argument constructor that JPA needs to create instances.
	 */
	public Organization() {

	}

	/**
	 * Sets all columns except notShowType, which stays null. children and icon stay null as well.
	 */
	public Organization(String id, String name, String simpleName, String isAble, String dLevel, String parentId, String deptCode, String remark,
			BigDecimal sort, String type, String dLevelCode,String parentName) {
		super();
		this.id = id;
		this.name = name;
		this.simpleName = simpleName;
		this.isAble = isAble;
		this.dLevel = dLevel;
		this.parentId = parentId;
		this.deptCode = deptCode;
		this.remark = remark;
		this.sort = sort;
		this.type = type;
		this.dLevelCode = dLevelCode;
		this.parentName = parentName;
	}

	/**
	 * Same as the previous constructor, but it also sets notShowType.
	 */
	public Organization(String id, String name, String simpleName, String isAble, String dLevel, String parentId, String deptCode, String remark,
			BigDecimal sort, String type, String dLevelCode, String notShowType,String parentName) {
		super();
		this.id = id;
		this.name = name;
		this.simpleName = simpleName;
		this.isAble = isAble;
		this.dLevel = dLevel;
		this.parentId = parentId;
		this.deptCode = deptCode;
		this.remark = remark;
		this.sort = sort;
		this.type = type;
		this.dLevelCode = dLevelCode;
		this.notShowType = notShowType;
		this.parentName = parentName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getIsAble() {
		return isAble;
	}

	public void setIsAble(String isAble) {
		this.isAble = isAble;
	}

	public String getdLevel() {
		return dLevel;
	}

	public void setdLevel(String dLevel) {
		this.dLevel = dLevel;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
	
	public String getdLevelCode() {
		return dLevelCode;
	}

	public void setdLevelCode(String dLevelCode) {
		this.dLevelCode = dLevelCode;
	}

	public List<Organization> getChildren() {
		return children;
	}

	public void setChildren(List<Organization> children) {
		this.children = children;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Each string field is cast, so a non-String value throws ClassCastException and a missing key
	 * gives null. sort goes through String.valueOf: Integer 3 gives "3" and then BigDecimal 3, but
	 * a missing sort becomes "null" and throws NumberFormatException. notShowType, parentName,
	 * children and icon are left as they were.
	 */
	public void copyFromMap(Map<String, Object> map) {
		this.id = (String) map.get("id");
		this.name = (String) map.get("name");
		this.simpleName = (String) map.get("simpleName");
		this.isAble = (String) map.get("isAble");
		this.dLevel = (String) map.get("dLevel");
		this.parentId = (String) map.get("parentId");
		this.deptCode = (String) map.get("deptCode");
		this.remark = (String) map.get("remark");
		this.sort = new BigDecimal(String.valueOf(map.get("sort")));
		this.type = (String) map.get("type");
		this.dLevelCode = (String) map.get("dLevelCode");
	}
	
	/**
	 * Copies the same eleven fields as copyFromMap. notShowType, parentName, children and icon are
	 * not copied.
	 */
	public void copyFromOrg(Organization map) {
		this.id = map.id;
		this.name = map.name;
		this.simpleName = map.simpleName;
		this.isAble = map.isAble;
		this.dLevel = map.dLevel;
		this.parentId = map.parentId;
		this.deptCode = map.deptCode;
		this.remark = map.remark;
		this.sort = map.sort;
		this.type = map.type;
		this.dLevelCode = map.dLevelCode;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getNotShowType() {
		return notShowType;
	}

	public void setNotShowType(String notShowType) {
		this.notShowType = notShowType;
	}
	
	
}
