package com.valdarex.tempo.designer.bicommon.runtime.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 发布(运行态)的资源: 设计态资源(TempoResource: 主题/可视化、场景、报告...)同步发布时的副本, 保留设计态的 id 与编码.
 * 同名属性与 TempoResource 相同(两者之间以 BeanUtils.copyProperties 复制); publishState 为发布状态("1" 已发布,
 * "0" 已撤销), enableComment 为是否允许评论, approveStatus 为审批状态("2" 已审批).
 */
@Entity
@Table(name = "PF_TEMPO_RUNTIME_RESOURCE")
public class RuntimeResource implements Serializable {

	private static final long serialVersionUID = 6211420983476152035L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TYPE")
	private String type;

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;

	@Column(name = "APPID")
	private String appId;

	@Column(name = "PARENT_ID")
	private String parentId;

	@Column(name = "SORT")
	private Integer sort;

	@Lob
	@Column(name = "THUMB")
	private byte[] thumb;

	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "AUTHOR")
	private String author;

	@Column(name = "CREATETIME")
	private Date createTime;

	@Column(name = "VISITTIME")
	private Date visitTime;

	@Column(name = "STATE")
	private Integer state;

	@Column(name = "PUBDATE")
	private String pubdate;

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "TABLES")
	private String tables;

	@Column(name = "VISITUSER")
	private String visitUser;

	@Column(name = "CODE")
	private String code;

	@Column(name = "DEVICE")
	private String device;

	@Column(name = "DSIDS")
	private String dsIds;

	@Column(name = "HAS_RESOURCETREE")
	private String hasResourceTree;

	@Column(name = "ENABLE_ES")
	private String enableES;

	@Column(name = "ROOTORGID")
	private String rootOrgId;

	@Column(name = "IS_MYANALYZE")
	private String isMyAnalyze;

	@Column(name = "PROVISIONAL")
	private String provisional;

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "RICH_DESCRIPTION")
	private String richDescription;

	@Column(name = "TARGETIDS")
	private String targetIds;

	@Column(name = "PUBLISHSTATE")
	private String publishState;

	@Column(name = "ENABLECOMMENT")
	private String enableComment;

	@Column(name = "APPROVESTATUS")
	private String approveStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public byte[] getThumb() {
		return thumb;
	}

	public void setThumb(byte[] thumb) {
		this.thumb = thumb;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(Date visitTime) {
		this.visitTime = visitTime;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getTables() {
		return tables;
	}

	public void setTables(String tables) {
		this.tables = tables;
	}

	public String getVisitUser() {
		return visitUser;
	}

	public void setVisitUser(String visitUser) {
		this.visitUser = visitUser;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getDsIds() {
		return dsIds;
	}

	public void setDsIds(String dsIds) {
		this.dsIds = dsIds;
	}

	public String getHasResourceTree() {
		return hasResourceTree;
	}

	public void setHasResourceTree(String hasResourceTree) {
		this.hasResourceTree = hasResourceTree;
	}

	public String getEnableES() {
		return enableES;
	}

	public void setEnableES(String enableES) {
		this.enableES = enableES;
	}

	public String getRootOrgId() {
		return rootOrgId;
	}

	public void setRootOrgId(String rootOrgId) {
		this.rootOrgId = rootOrgId;
	}

	public String getIsMyAnalyze() {
		return isMyAnalyze;
	}

	public void setIsMyAnalyze(String isMyAnalyze) {
		this.isMyAnalyze = isMyAnalyze;
	}

	public String getProvisional() {
		return provisional;
	}

	public void setProvisional(String provisional) {
		this.provisional = provisional;
	}

	public String getRichDescription() {
		return richDescription;
	}

	public void setRichDescription(String richDescription) {
		this.richDescription = richDescription;
	}

	public String getTargetIds() {
		return targetIds;
	}

	public void setTargetIds(String targetIds) {
		this.targetIds = targetIds;
	}

	public String getPublishState() {
		return publishState;
	}

	public void setPublishState(String publishState) {
		this.publishState = publishState;
	}

	public String getEnableComment() {
		return enableComment;
	}

	public void setEnableComment(String enableComment) {
		this.enableComment = enableComment;
	}

	public String getApproveStatus() {
		return approveStatus;
	}

	public void setApproveStatus(String approveStatus) {
		this.approveStatus = approveStatus;
	}
}
