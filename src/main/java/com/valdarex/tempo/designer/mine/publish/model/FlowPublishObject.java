package com.valdarex.tempo.designer.mine.publish.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * A published flow: the flow XML made from a run of the designer's flow (sourceFlowId) when it
 * was published (content), in its scene (themeId) and project, with its name, author and time.
 * The author's name and the counts of jobs and services that use it are filled per request.
 */
@Entity
@Table(name = "PF_TEMPO_FLOWPUBLISH_OBJECT")
public class FlowPublishObject {

	/**
	 * If left null, Hibernate's uuid generator fills the id when the entity is first saved.
	 */
	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	private String id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "THEMEID")
	private String themeId;

	@Column(name = "PROJECTID")
	private String projectId;

	@Column(name = "SOURCEFLOWID")
	private String sourceFlowId;

	@Column(name = "AUTHOR")
	private String author;

	@Column(name = "PUBLISHTIME")
	private Date publishTime;

	@Lob
	@Column(name = "CONTENT")
	private String content;

	@Transient
	private String authorName;

	@Transient
	private int relatedJobs;

	@Transient
	private int relatedServices;

	public FlowPublishObject() {
	}

	public FlowPublishObject(String id, String author, Date publishTime, String name) {
		this.id = id;
		this.author = author;
		this.publishTime = publishTime;
		this.name = name;
	}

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

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getSourceFlowId() {
		return sourceFlowId;
	}

	public void setSourceFlowId(String sourceFlowId) {
		this.sourceFlowId = sourceFlowId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public int getRelatedJobs() {
		return relatedJobs;
	}

	public void setRelatedJobs(int relatedJobs) {
		this.relatedJobs = relatedJobs;
	}

	public int getRelatedServices() {
		return relatedServices;
	}

	public void setRelatedServices(int relatedServices) {
		this.relatedServices = relatedServices;
	}
}
