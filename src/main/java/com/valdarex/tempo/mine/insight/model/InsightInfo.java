/*
 * Maps one row of PF_TEMPO_MINE_INSIGHT as a JPA entity, keyed by a string id and holding a node's
 * identity, port details and an info text body. Mapping annotations sit on the getters, so the
 * persistence provider reads and writes state through the getter and setter pairs instead of the
 * fields. The version property drives optimistic locking. The 14-argument constructor lets
 * projection queries build instances that leave info unset.
 */
package com.valdarex.tempo.mine.insight.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@Table(name = InsightInfo.TEMPO_MINE_INSIGHT_TABLE_NAME)
public class InsightInfo implements Serializable {

	private static final long serialVersionUID = -7528454272488392680L;

	public static final String TEMPO_MINE_INSIGHT_TABLE_NAME = "PF_TEMPO_MINE_INSIGHT";

	private String id;
	private String analyseId; // 分析项目id
	private String pid;
	private String type;
	private String nodeId;
	private String nodeType;
	private String nodeLabel; // 节点标签
	private String nodeConfigId;
	/**
	 * Free text stored in a long text column; the DAO parses it as JSON into a Map for some
	 * lookups.
	 */
	private String info;
	private String port;
	private String portType;
	private String portLabel;// 端口标签
	private String locType;
	private int version;
	private Date lastUpdated;

	public String getPortType() {
		return portType;
	}

	public void setPortType(String portType) {
		this.portType = portType;
	}

	/**
	 * JPA needs a no-argument constructor to instantiate entities loaded from the database.
	 */
	public InsightInfo() {
		super();
	}

	/**
	 * Parameter order matches NO_INFO_COLUMNS in the DAO's select new query, so reordering either
	 * one breaks that projection. info is not a parameter and stays null.
	 */
	public InsightInfo(String id, String analyseId, String pid, String type,
			String nodeId, String nodeType, String nodeLabel,
			String nodeConfigId, String port, String portType,
			String portLabel, String locType, int version, Date lastUpdated) {
		super();
		this.id = id;
		this.analyseId = analyseId;
		this.pid = pid;
		this.type = type;
		this.nodeId = nodeId;
		this.nodeType = nodeType;
		this.nodeLabel = nodeLabel;
		this.nodeConfigId = nodeConfigId;
		this.port = port;
		this.portType = portType;
		this.portLabel = portLabel;
		this.locType = locType;
		this.version = version;
		this.lastUpdated = lastUpdated;
	}

	@Id
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Ids are strings of up to 120 characters. No generator is declared, so a caller must set the
	 * id before saving.
	 */
	@Id
	@Column(name = "ID", length = 120)
	public String getId() {
		return id;
	}

	@Column(name = "ANALYSE_ID")
	@Index(name = "ANALYSE_ID_IDX")
	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	/**
	 * The DAO queries look for the values PROCESS and END in this column.
	 */
	@Column(name = "NODE_TYPE")
	@Index(name = "NODE_TYPE_IDX")
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	@Column(name = "PID")
	@Index(name = "PID_IDX")
	public String getPid() {
		return pid;
	}
	
	public void setPid(String pid) {
		this.pid = pid;
	}
	
	@Column(name = "NODE_ID")
	@Index(name = "NODE_ID_IDX")
	public String getNodeId() {
		return nodeId;
	}

	@Column(name = "LAST_UPDATED")
	public Date getLastUpdated() {
		return lastUpdated;
	}

	@Column(name = "NODE_LABEL")
	public String getNodeLabel() {
		return nodeLabel;
	}

	/**
	 * TextType maps the string to an unbounded character column instead of a binary blob.
	 */
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "INFO")
	public String getInfo() {
		return info;
	}

	@Index(name = "NODE_PORT_IDX")
	@Column(name = "PORT")
	public String getPort() {
		return port;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The property type is stored in the column CATE_TYPE, not TYPE.
	 */
	@Column(name = "CATE_TYPE")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "NODECONFIGID")
	public String getNodeConfigId() {
		return nodeConfigId;
	}

	public void setNodeConfigId(String nodeConfigId) {
		this.nodeConfigId = nodeConfigId;
	}

	@Column(name = "PORTLABEL")
	public String getPortLabel() {
		return portLabel;
	}

	public void setPortLabel(String portLabel) {
		this.portLabel = portLabel;
	}

	@Column(name = "LOCTYPE")
	public String getLocType() {
		return locType;
	}

	public void setLocType(String locType) {
		this.locType = locType;
	}

	@Override
	public String toString() {
		// Includes info, which may be long, and leaves out type, nodeConfigId, portType, portLabel
		// and locType.
		return "InsightInfo [id=" + id + ", analyseId=" + analyseId + ", pid="
				+ pid + ", nodeId=" + nodeId + ", nodeType=" + nodeType
				+ ", nodeLabel=" + nodeLabel + ", info=" + info + ", port="
				+ port + ", version=" + version + ", lastUpdated="
				+ lastUpdated + "]";
	}
}
