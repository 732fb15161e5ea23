package com.valdarex.tempo.designer.bicommon.common.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 离线文件的下载申请: 用户(userId)对文件(fileId)的下载权限 permission, 申请时间与审批号, 申请人的部门与文件所在的
 * 工程、场景名称; hasApproved 为 0 待审批、1 已批准、2 未批准.
 */
@Entity
@Table(name = "PF_TEMPO_OFFLINE_FILE_PERMISSION")
public class OffLineFilePermissionBean implements Serializable {

	private static final long serialVersionUID = 6385017284113702154L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "FILEID")
	private String fileId;

	@Column(name = "USERID")
	private String userId;

	@Column(name = "PERMISSION")
	private String permission;

	@Column(name = "APPLYTIME")
	private Date applyTime;

	@Column(name = "APPROVENUM")
	private int approveNum;

	@Column(name = "DEPTNAME")
	private String deptName;

	@Column(name = "PROJECTNAME")
	private String projectName;

	@Column(name = "THEMENAME")
	private String themeName;

	@Column(name = "HASAPPROVED")
	private String hasApproved;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public Date getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(Date applyTime) {
		this.applyTime = applyTime;
	}

	public int getApproveNum() {
		return approveNum;
	}

	public void setApproveNum(int approveNum) {
		this.approveNum = approveNum;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getHasApproved() {
		return hasApproved;
	}

	public void setHasApproved(String hasApproved) {
		this.hasApproved = hasApproved;
	}
}
