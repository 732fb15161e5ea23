package com.valdarex.tempo.datasource.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 数据源实体: 一个数据库连接的配置(类型、地址、账号、连接池参数).
 * <p>
 * type 为数据源插件的 id (mysql, oracle, gp ...), 由 DsAdapterFactory 找到其适配器. status '0' 为启用,
 * '1' 为停用; isLib '1' 为资料库. 连接池参数以文本保存, 由 ConnectionPool 解析.
 */
@Entity
@Table(name = "PF_TEMPO_DATASOURCE")
public class DataSourceModel implements Serializable, Cloneable {

	private static final long serialVersionUID = 2618846415232716253L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "CODE")
	private String code;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "URL", length = 2000)
	private String url;

	@Column(name = "HOST")
	private String host;

	@Column(name = "PORT")
	private String port;

	@Column(name = "SID")
	private String sid;

	@Column(name = "USER_NAME")
	private String userName;

	@Column(name = "PASSWORD", length = 2000)
	private String password;

	@Column(name = "STATUS")
	private String status;

	/** the list queries leave out isLib = '1' and compare with '0', so a new source is not a library */
	@Column(name = "ISLIB")
	private String isLib = "0";

	@Column(name = "ISSOURCE")
	private Integer isSource;

	@Column(name = "SOURCE_CODE")
	private String sourceCode;

	@Column(name = "TENANT_ID")
	private String tenantId;

	@Column(name = "DESCRIPTION", length = 2000)
	private String description;

	@Column(name = "INITIAL_SIZE")
	private String initialSize;

	@Column(name = "MAX_ACTIVE")
	private String maxActive;

	/** minutes */
	@Column(name = "MAX_WAIT")
	private String maxWait;

	@Column(name = "MIN_ACTIVE")
	private String minActive;

	@Column(name = "CREATE_TIME")
	private Date createTime;

	@Column(name = "CREATE_USER")
	private String createUser;

	@Column(name = "UPDATE_TIME")
	private Date updateTime;

	/** 1: a source pushed from the model centre (an mmodel url turned into its origin type) */
	@Column(name = "ISMODEL")
	private Integer isModel = 0;

	/** for the page: the password is given at run time rather than stored */
	@Transient
	private boolean dynimicPwd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIsLib() {
		return isLib;
	}

	public void setIsLib(String isLib) {
		this.isLib = isLib;
	}

	public Integer getIsSource() {
		return isSource;
	}

	public void setIsSource(Integer isSource) {
		this.isSource = isSource;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInitialSize() {
		return initialSize;
	}

	public void setInitialSize(String initialSize) {
		this.initialSize = initialSize;
	}

	public String getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(String maxActive) {
		this.maxActive = maxActive;
	}

	public String getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(String maxWait) {
		this.maxWait = maxWait;
	}

	public String getMinActive() {
		return minActive;
	}

	public void setMinActive(String minActive) {
		this.minActive = minActive;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isModel() {
		return isModel != null && isModel == 1;
	}

	public void setIsModel(Integer isModel) {
		this.isModel = isModel;
	}

	public boolean isDynimicPwd() {
		return dynimicPwd;
	}

	public void setDynimicPwd(boolean dynimicPwd) {
		this.dynimicPwd = dynimicPwd;
	}

	/** A field-by-field copy, detached from any persistence session. */
	@Override
	public DataSourceModel clone() {
		try {
			return (DataSourceModel) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
