package com.valdarex.tempo.jpa.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 系统日志，对应表PF_TEMPO_LOG
 */
@Entity
@Table(name = "PF_TEMPO_LOG")
public class Log implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 为空时保存时由uuid生成
	 */
	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	@Column(name = "ID")
	private String id;
	@Column(name = "FULLNAME")
	private String fullName;
	@Column(name = "USERCODE")
	private String userCode;
	@Column(name = "DEPTNAME")
	private String deptName;
	/** 日志模块，见LogServiceFacade.MODULE_TYPE_* */
	@Column(name = "MODULE")
	private String module;
	@Column(name = "FUNCMODULE")
	private String funcModule;
	@Column(name = "MESSAGE", length = 4000)
	private String message;
	@Column(name = "CREATETIME")
	private Date createTime;
	@Column(name = "IP")
	private String ip;
	@Column(name = "OPERATION")
	private String operation;
	@Column(name = "TYPE")
	private String type;
	@Column(name = "ROLECODE", length = 2000)
	private String roleCode;
	/** 1成功，0失败 */
	@Column(name = "STATUS")
	private String status;
	@Column(name = "COMMENTS", length = 2000)
	private String comment;
	@Column(name = "LOGLEVEL")
	private int level;
	@Column(name = "AGENT", length = 1000)
	private String agent;
	@Column(name = "BIZSYSTEM")
	private String bizSystem;
	@Column(name = "TENANTID")
	private String tenantId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getFuncModule() {
		return funcModule;
	}

	public void setFuncModule(String funcModule) {
		this.funcModule = funcModule;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getBizSystem() {
		return bizSystem;
	}

	public void setBizSystem(String bizSystem) {
		this.bizSystem = bizSystem;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
