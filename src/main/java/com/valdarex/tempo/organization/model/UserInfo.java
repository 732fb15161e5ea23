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
 * 登录账号，对应表PF_USER_INFO；姓名、编码、部门等由查询填充，不存库
 */
@Entity
@Table(name = "PF_USER_INFO")
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	/** 组织用户（PF_ORG_USER）的id */
	@Column(name = "USER_ID")
	private String userId;
	@Column(name = "USER_NAME")
	private String userName;
	@Column(name = "PASSWORD")
	private String password;
	/** 1启用，0停用 */
	@Column(name = "STATUS")
	private BigDecimal status;
	@Column(name = "PASS_CHANGED")
	private Date passChanged;
	@Column(name = "IP_ADDRESS")
	private String ipAddress;
	@Column(name = "MAC_ADDRESS")
	private String macAddress;
	@Column(name = "ERR_TIMES")
	private BigDecimal errTimes;
	@Column(name = "PASS_LOCKED")
	private Date passLocked;
	@Column(name = "CREATETIME")
	private Date createtime;
	@Column(name = "SYNCSTATUS")
	private BigDecimal syncStatus;
	@Column(name = "LOCALE")
	private String locale;
	@Transient
	private String name;
	@Transient
	private String userCode;
	@Transient
	private String email;
	@Transient
	private String deptId;
	@Transient
	private String deptCode;
	@Transient
	private String deptName;

	public UserInfo() {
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

	public BigDecimal getStatus() {
		return status;
	}

	public void setStatus(BigDecimal status) {
		this.status = status;
	}

	public Date getPassChanged() {
		return passChanged;
	}

	public void setPassChanged(Date passChanged) {
		this.passChanged = passChanged;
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

	public BigDecimal getErrTimes() {
		return errTimes;
	}

	public void setErrTimes(BigDecimal errTimes) {
		this.errTimes = errTimes;
	}

	public Date getPassLocked() {
		return passLocked;
	}

	public void setPassLocked(Date passLocked) {
		this.passLocked = passLocked;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public BigDecimal getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(BigDecimal syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
}
