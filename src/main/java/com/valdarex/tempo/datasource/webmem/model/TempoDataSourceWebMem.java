package com.valdarex.tempo.datasource.webmem.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * WEB数据源(接口数据)：一个 HTTP 接口(或脚本)返回的 JSON、CSV、XML 数据，按字段映射成一张表，
 * 表名即编码(code)。
 */
@Entity
@Table(name = "PF_TEMPO_WEBAPI")
public class TempoDataSourceWebMem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;

	/** 所属分类(TempoWebMemType)的id */
	@Column(name = "PID")
	private String pid;

	/** 编码，即 SQL 中的表名 */
	@Column(name = "CODE")
	private String code;

	@Column(name = "NAME")
	private String name;

	/** 接口地址 */
	@Column(name = "URL")
	private String url;

	/** get 或 post */
	@Column(name = "REQUESTTYPE")
	private String requestType;

	/** POST 参数的传法："2" 为 JSON 体，其它为表单 */
	@Column(name = "REQUESTDATATYPE")
	private String requestDataType;

	/** 返回数据的格式：json、csv、xml */
	@Column(name = "DATATYPE")
	private String dataType;

	/** 取数方式：http 或 script */
	@Column(name = "SELECTTYPE")
	private String selecttype;

	/** 请求参数，JSON 数组 [{paramName, paramValue}] */
	@Column(name = "PARAMS", length = 4000)
	private String params;

	/** 请求头，JSON 数组 [{paramName, paramValue}] */
	@Column(name = "HEADERS", length = 4000)
	private String headers;

	/** 字段映射，JSON 数组 [{name, title, type, xpath}] */
	@Column(name = "MAPPINGS", columnDefinition = "LONGTEXT")
	private String mappings;

	/** 取数脚本(groovy)，selecttype 为 script 时用 */
	@Column(name = "EXECUTESCRIPT", columnDefinition = "LONGTEXT")
	private String executescript;

	/** 接口的登录用户 */
	@Column(name = "USERNAME")
	private String userName;

	/** 接口的登录密码 */
	@Column(name = "USERPASS")
	private String userPass;

	/** CSV 数据的编码 */
	@Column(name = "CSVCHARSET")
	private String csvCharSet;

	/** CSV 数据的第一行是否为标题行："1" 为是 */
	@Column(name = "CSVCONTAINSHEAD")
	private String csvContainsHead;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRequestDataType() {
		return requestDataType;
	}

	public void setRequestDataType(String requestDataType) {
		this.requestDataType = requestDataType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getSelecttype() {
		return selecttype;
	}

	public void setSelecttype(String selecttype) {
		this.selecttype = selecttype;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public String getMappings() {
		return mappings;
	}

	public void setMappings(String mappings) {
		this.mappings = mappings;
	}

	public String getExecutescript() {
		return executescript;
	}

	public void setExecutescript(String executescript) {
		this.executescript = executescript;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPass() {
		return userPass;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

	public String getCsvCharSet() {
		return csvCharSet;
	}

	public void setCsvCharSet(String csvCharSet) {
		this.csvCharSet = csvCharSet;
	}

	public String getCsvContainsHead() {
		return csvContainsHead;
	}

	public void setCsvContainsHead(String csvContainsHead) {
		this.csvContainsHead = csvContainsHead;
	}
}
