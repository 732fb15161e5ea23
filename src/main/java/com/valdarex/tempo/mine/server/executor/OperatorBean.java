package com.valdarex.tempo.mine.server.executor;

import com.valdarex.tempo.mine.operator.Port;

import java.util.List;
import java.util.Map;

/**
 * One &lt;operator&gt; of a flow XML as the Executor reads it before building the process. Used
 * as a map key by identity.
 */
public class OperatorBean {

	private String id;
	private String operType;
	private String operCategory;
	private String operLabel;
	private String operConfigId;
	private String operClass;
	private Map<String, Object> properties;
	private String contentXML;
	private List<Port> inScope;
	private List<Port> outScope;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getOperCategory() {
		return operCategory;
	}

	public void setOperCategory(String operCategory) {
		this.operCategory = operCategory;
	}

	public String getOperLabel() {
		return operLabel;
	}

	public void setOperLabel(String operLabel) {
		this.operLabel = operLabel;
	}

	public String getOperConfigId() {
		return operConfigId;
	}

	public void setOperConfigId(String operConfigId) {
		this.operConfigId = operConfigId;
	}

	public String getOperClass() {
		return operClass;
	}

	public void setOperClass(String operClass) {
		this.operClass = operClass;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getContentXML() {
		return contentXML;
	}

	public void setContentXML(String contentXML) {
		this.contentXML = contentXML;
	}

	public List<Port> getInScope() {
		return inScope;
	}

	public List<Port> getOutScope() {
		return outScope;
	}

}
