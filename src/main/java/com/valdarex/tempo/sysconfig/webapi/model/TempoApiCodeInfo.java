/*
 * JPA entity for one row of PF_TEMPO_APICODE_INFO, linking a client code and an sk code to an API
 * id, with a status string and a description. The mapping annotations sit on the getters, so the
 * persistence provider reads and writes through the properties. A new instance starts with status
 * "1". The enabled query and the cache availability check treat "1" as the only enabled value.
 */
package com.valdarex.tempo.sysconfig.webapi.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PF_TEMPO_APICODE_INFO")
public class TempoApiCodeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	
	private String apiId;
	
	private String clientCode;

	private String skCode;

	public TempoApiCodeInfo() {
		super();
	}

	public TempoApiCodeInfo(String id, String apiId, String clientCode, String skCode, String status, String desc) {
		super();
		this.id = id;
		this.apiId = apiId;
		this.clientCode = clientCode;
		this.skCode = skCode;
		this.status = status;
		this.desc = desc;
	}
	
	
	
	/**
	 * Set at declaration, so the no-arg constructor yields "1". The full constructor then
	 * overwrites it with whatever status it is given, null included.
	 */
	private String status="1";
	
	private String desc;


	@Id
	@Column(name ="ID")
	public String getId() {
		return id;
	}
	@Column(name ="API_ID")
	public String getApiId() {
		return apiId;
	}
	@Column(name ="CLIENT_CODE")
	public String getClientCode() {
		return clientCode;
	}
	@Column(name ="SK_CODE")
	public String getSkCode() {
		return skCode;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public void setSkCode(String skCode) {
		this.skCode = skCode;
	}
	/**
	 * Maps to the DESCRITION column exactly as spelled.
	 */
	@Column(name ="DESCRITION")
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	@Column(name ="STATUS")
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
}
