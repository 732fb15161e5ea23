/*
 * Groups the result objects one workflow node produces, together with identifying data about that
 * node. The public execution constructors copy the process definition id, node id, label, type,
 * category and config id from behavior.getNode(), and read the "analyseId" variable from the
 * execution. Results are then appended with push and found by port through getInsightDataByPort.
 */
package com.valdarex.tempo.mine.operator.insight;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 节点insight结果存储
 */
public class InsightNode implements Serializable {
	private static final long serialVersionUID = 6016902294793201444L;
	private Map<String, Object> varibles;
	private String analyseId;
	private String pid;
	private String id;
	private String nodeLabel;
	private String type;
	private String category;
	private String nodeConfigId;
	@Deprecated
	private String port;
	/**
	 * Starts empty so push works without setDatas; push needs this list to be non-null and
	 * modifiable.
	 */
	private List<InsightData> datas = new ArrayList<InsightData>();

	public List<InsightData> getDatas() {
		return datas;
	}

	public void setDatas(List<InsightData> datas) {
		this.datas = datas;
	}

	/**
	 * Appends without checking for duplicates, so two entries can share a port.
	 */
	public void push(InsightData data) {
		datas.add(data);
	}

	/**
	 * Scans in insertion order and returns the first entry whose port equals the argument. An
	 * empty or null port, a null list or no match returns null. Entries with a null port never
	 * match, because equals is called on the argument.
	 */
	public InsightData getInsightDataByPort(String port) {
		if (StringUtils.isNotEmpty(port) && datas != null) {
			for (InsightData data : datas) {
				if (port.equals(data.getPort())) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Both execution constructors funnel into this one; the node-level port goes through setPort.
	 */
	private InsightNode(String pid, String analyseId, String id, String nodeLabel, String type, String category,
			String nodeConfigId, String port) {
		this.analyseId = analyseId;
		this.pid = pid;
		this.id = id;
		this.nodeLabel = nodeLabel;
		this.type = type;
		this.category = category;
		this.nodeConfigId = nodeConfigId;
		this.setPort(port);
	}
	
	@Deprecated
	public InsightNode(AutoBehavior behavior, Execution execution, String port) {
		// Requires the execution to hold an "analyseId" variable, since toString is called on it
		// directly.
		this(behavior.getNode().getProcessDefinition().getId(), execution.getVariable("analyseId").toString(), behavior
				.getNode().getId(), behavior.getNode().getNodeLabel(), behavior.getNode().getNodeType(), behavior
				.getNode().getNodeCategory(), behavior.getNode().getNodeConfigId(), port);
	}

	public InsightNode(AutoBehavior behavior, Execution execution) {
		// Same as the deprecated constructor, but leaves the node-level port null.
		this(behavior.getNode().getProcessDefinition().getId(), execution.getVariable("analyseId").toString(), behavior
				.getNode().getId(), behavior.getNode().getNodeLabel(), behavior.getNode().getNodeType(), behavior
				.getNode().getNodeCategory(), behavior.getNode().getNodeConfigId(), null);
	}

	public Map<String, Object> getVaribles() {
		return varibles;
	}

	public void setVaribles(Map<String, Object> varibles) {
		this.varibles = varibles;
	}

	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeLabel() {
		return nodeLabel;
	}

	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getNodeConfigId() {
		return nodeConfigId;
	}

	public void setNodeConfigId(String nodeConfigId) {
		this.nodeConfigId = nodeConfigId;
	}

	public String zip() {
		return null;
	}

	public void unZip(String object) {

	}

	public InsightNode() {

	}

	@Deprecated
	public String getPort() {
		return port;
	}

	@Deprecated
	public void setPort(String port) {
		this.port = port;
	}

}
