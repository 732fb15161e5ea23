package com.valdarex.tempo.designer.mine.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A user-defined algorithm: the jar a user uploaded (file) with its palette id (nodeId), sub type,
 * name, language, remark and icon; status "on" once published ("off" before), approve "yes" once
 * approved. createUserName is the creator's name, filled by the list queries.
 */
@Entity
@Table(name = "PF_TEMPO_MINE_USERDEFINED")
public class UserDefinedModel {

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "NODEID")
	private String nodeId;

	@Column(name = "SUBTYPE")
	private String subType;

	@Column(name = "NAME")
	private String name;

	@Column(name = "STATUS")
	private String status;

	@Column(name = "LANG")
	private String lang;

	@Column(name = "REMARK")
	private String remark;

	@Column(name = "CREATEUSER")
	private String createUser;

	@Column(name = "CREATEDATE")
	private Date createDate;

	@Column(name = "APPROVEUSER")
	private String approveUser;

	@Column(name = "APPROVEDATE")
	private Date approveDate;

	@Column(name = "APPROVE")
	private String approve;

	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "ICON")
	private byte[] icon;

	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "FILECONTENT")
	private byte[] file;

	@Transient
	private String createUserName;

	public UserDefinedModel() {
	}

	public UserDefinedModel(String id, String subType, String name, String status, String lang, String remark,
			String createUser, Date createDate, String approveUser, Date approveDate, String createUserName,
			String nodeId, byte[] icon, String approve) {
		this.id = id;
		this.subType = subType;
		this.name = name;
		this.status = status;
		this.lang = lang;
		this.remark = remark;
		this.createUser = createUser;
		this.createDate = createDate;
		this.approveUser = approveUser;
		this.approveDate = approveDate;
		this.createUserName = createUserName;
		this.nodeId = nodeId;
		this.icon = icon;
		this.approve = approve;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getApproveUser() {
		return approveUser;
	}

	public void setApproveUser(String approveUser) {
		this.approveUser = approveUser;
	}

	public Date getApproveDate() {
		return approveDate;
	}

	public void setApproveDate(Date approveDate) {
		this.approveDate = approveDate;
	}

	public String getApprove() {
		return approve;
	}

	public void setApprove(String approve) {
		this.approve = approve;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}
}
