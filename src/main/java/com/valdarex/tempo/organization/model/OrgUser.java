package com.valdarex.tempo.organization.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 组织用户（员工），对应表PF_ORG_USER；部门名、登录账号等由查询填充，不存库
 */
@Entity
@Table(name = "PF_ORG_USER")
public class OrgUser implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "NAME")
	private String name;
	@Column(name = "CODE")
	private String code;
	@Column(name = "SEX")
	private BigDecimal sex;
	@Column(name = "BIRTHDAY")
	private Date birthday;
	@Column(name = "HANDSET")
	private String handPhoneNo;
	@Column(name = "FAMILY_PHONE")
	private String familyPhone;
	@Column(name = "EMAIL")
	private String email;
	@Column(name = "WEIXIN_NO")
	private String weixinNo;
	/** 1表示已开通登录账号 */
	@Column(name = "SYSTEM_USER")
	private BigDecimal systemUser;
	@Column(name = "SORTNO")
	private BigDecimal sortNo;
	@Column(name = "DEPT_ID")
	private String deptId;
	@Column(name = "DEPT_CODE")
	private String deptCode;
	@Column(name = "EDUCATION")
	private Integer education;
	@Column(name = "CREATETIME")
	private Date createtime;
	@Column(name = "LAST_UPDATE_TIME")
	private Date lastUpdatetime;
	@Transient
	private String deptName;
	/** 登录账号（PF_USER_INFO）的id */
	@Transient
	private String userId;
	@Transient
	private String userName;
	@Transient
	private String password;
	@Transient
	private String ipAddress;
	@Transient
	private String macAddress;
	@Transient
	private String roleCode;
	@Transient
	private BigDecimal userStatus;

	public OrgUser() {
	}

	public OrgUser(String id, String name, String code, BigDecimal sex, Date birthday, String handPhoneNo, String familyPhone, String email, String weixinNo, BigDecimal systemUser, BigDecimal sortNo, String deptId, String deptCode, String deptName) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.sex = sex;
		this.birthday = birthday;
		this.handPhoneNo = handPhoneNo;
		this.familyPhone = familyPhone;
		this.email = email;
		this.weixinNo = weixinNo;
		this.systemUser = systemUser;
		this.sortNo = sortNo;
		this.deptId = deptId;
		this.deptCode = deptCode;
		this.deptName = deptName;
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BigDecimal getSex() {
		return sex;
	}

	public void setSex(BigDecimal sex) {
		this.sex = sex;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getHandPhoneNo() {
		return handPhoneNo;
	}

	public void setHandPhoneNo(String handPhoneNo) {
		this.handPhoneNo = handPhoneNo;
	}

	public String getFamilyPhone() {
		return familyPhone;
	}

	public void setFamilyPhone(String familyPhone) {
		this.familyPhone = familyPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWeixinNo() {
		return weixinNo;
	}

	public void setWeixinNo(String weixinNo) {
		this.weixinNo = weixinNo;
	}

	public BigDecimal getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(BigDecimal systemUser) {
		this.systemUser = systemUser;
	}

	public BigDecimal getSortNo() {
		return sortNo;
	}

	public void setSortNo(BigDecimal sortNo) {
		this.sortNo = sortNo;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public Integer getEducation() {
		return education;
	}

	public void setEducation(Integer education) {
		this.education = education;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getLastUpdatetime() {
		return lastUpdatetime;
	}

	public void setLastUpdatetime(Date lastUpdatetime) {
		this.lastUpdatetime = lastUpdatetime;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public BigDecimal getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(BigDecimal userStatus) {
		this.userStatus = userStatus;
	}
}
