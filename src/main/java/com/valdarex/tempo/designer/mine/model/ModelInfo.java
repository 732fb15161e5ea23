package com.valdarex.tempo.designer.mine.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A model a flow saved (the write-model operator posts it to /mineExecute/saveModel): which node
 * of which flow (pid) of which analysis produced it, its id and name, where it lies (modelInfo:
 * the model's JSON with modelSaveRootPath), its description and when it was made (createTime,
 * yyyy-MM-dd HH:mm:ss).
 */
@Entity
@Table(name = "PF_TEMPO_MINE_MODEL")
public class ModelInfo implements Cloneable {

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "PID")
	private String pid;

	@Column(name = "PRODUCERNODE_ID")
	private String producerNodeId;

	@Column(name = "MODELID")
	private String modelId;

	@Column(name = "NAME")
	private String name;

	@Column(name = "EVALUATION")
	private String evaluation;

	@Lob
	@Column(name = "MODELINFO")
	private String modelInfo;

	@Column(name = "PATH")
	private String path;

	@Lob
	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "ANALYSE_ID")
	private String analyseId;

	@Column(name = "CREATETIME")
	private String createTime;

	@Column(name = "SAVEMAXNUM")
	private String saveMaxNum;

	@Lob
	@Column(name = "VERSIONBACKUPINFO")
	private String versionBackupInfo;

	public ModelInfo() {
	}

	public ModelInfo(String type, String pid, String producerNodeId, String modelId, String name, String evaluation,
			String modelInfo, String path, String description, String analyseId, String createTime, String saveMaxNum) {
		this.type = type;
		this.pid = pid;
		this.producerNodeId = producerNodeId;
		this.modelId = modelId;
		this.name = name;
		this.evaluation = evaluation;
		this.modelInfo = modelInfo;
		this.path = path;
		this.description = description;
		this.analyseId = analyseId;
		this.createTime = createTime;
		this.saveMaxNum = saveMaxNum;
	}

	/** A copy of every field (the new version of a model starts from it). */
	@Override
	public ModelInfo clone() {
		try {
			return (ModelInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getProducerNodeId() {
		return producerNodeId;
	}

	public void setProducerNodeId(String producerNodeId) {
		this.producerNodeId = producerNodeId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}

	public String getModelInfo() {
		return modelInfo;
	}

	public void setModelInfo(String modelInfo) {
		this.modelInfo = modelInfo;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getSaveMaxNum() {
		return saveMaxNum;
	}

	public void setSaveMaxNum(String saveMaxNum) {
		this.saveMaxNum = saveMaxNum;
	}

	public String getVersionBackupInfo() {
		return versionBackupInfo;
	}

	public void setVersionBackupInfo(String versionBackupInfo) {
		this.versionBackupInfo = versionBackupInfo;
	}
}
