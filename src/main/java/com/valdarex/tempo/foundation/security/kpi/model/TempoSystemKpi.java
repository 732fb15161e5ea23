package com.valdarex.tempo.foundation.security.kpi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One day's logins, table PF_TEMPO_SYSTEMKPI: the number of logins (TOTALNUM) and the users who
 * logged in (USERINFO: JSON object, user id -> {id, code, name, deptname, orgname}). Written at login.
 */
@Entity
@Table(name = "PF_TEMPO_SYSTEMKPI")
public class TempoSystemKpi implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "CREATETIME")
	private Date createTime;
	@Column(name = "TOTALNUM")
	private BigDecimal totalNum;
	@Column(name = "USERINFO")
	@Type(type = "org.hibernate.type.TextType")
	private String userInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public BigDecimal getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(BigDecimal totalNum) {
		this.totalNum = totalNum;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
