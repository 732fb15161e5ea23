package com.valdarex.tempo.organization.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 功能资源的授权，对应表PF_RESOURCE_ASSIGN；type：1账号，2用户，3部门，4角色，5工作组
 */
@Entity
@Table(name = "PF_RESOURCE_ASSIGN")
public class Assign implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "PRIV_ID")
	private String privId;
	@Column(name = "OBJ_ID")
	private String objId;
	@Column(name = "TYPE")
	private String type;

	public Assign() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrivId() {
		return privId;
	}

	public void setPrivId(String privId) {
		this.privId = privId;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
