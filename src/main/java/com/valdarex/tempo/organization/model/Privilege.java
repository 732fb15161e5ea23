package com.valdarex.tempo.organization.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户对工程/资源的权限，对应表PF_TEMPO_PRIVILEGE；userCode为PF_USER_INFO的id，type：1可编辑，2只读
 */
@Entity
@Table(name = "PF_TEMPO_PRIVILEGE")
public class Privilege implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "USERCODE")
	private String userCode;
	@Column(name = "OBJID")
	private String objId;
	@Column(name = "TYPE")
	private String type;

	public Privilege() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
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

	/** A copy of the privilege (copying a scene copies its privileges). */
	@Override
	public Privilege clone() {
		try {
			return (Privilege) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
