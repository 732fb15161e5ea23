package com.valdarex.tempo.designer.mine.publish.model;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A service made of a published flow (flowid: the FlowPublishObject): "async" (each call runs the
 * flow with its parameters, flowParams: a JSON list of paramName/paramValue), "sync" or "stream"
 * (a running online service on serviceHost:servicePort). The creator's name, the flow's name, the
 * last logs, whether client codes are granted, and the live state and mode of a running service
 * are filled per request.
 */
@Entity
@Table(name = "PF_TEMPO_FLOWPUBLISH_SERVICE")
public class FlowPublishService {

	/**
	 * There is no generator: save sets a new id.
	 */
	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "THEMEID")
	private String themeId;

	@Column(name = "FLOWID")
	private String flowid;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "CREATOR")
	private String creator;

	@Column(name = "CREATE_TIME")
	private Date createTime;

	@Column(name = "APPROVESTATUS")
	private String approveStatus;

	@Lob
	@Column(name = "FLOWPARAMS")
	private String flowParams;

	@Column(name = "SERVICEHOST")
	private String serviceHost;

	@Column(name = "SERVICEPORT")
	private String servicePort;

	@Column(name = "RESULTTYPE")
	private String resultType;

	@Column(name = "SUCCESSCOUNT")
	private Integer successCount;

	@Column(name = "FAILEDCOUNT")
	private Integer failedCount;

	@Transient
	private String creatorName;

	@Transient
	private String flowName;

	@Transient
	private List<FlowPublishServiceLog> logs;

	@Transient
	private boolean auth;

	@Transient
	private String launchState;

	@Transient
	private String mode;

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

	public String getFlowid() {
		return flowid;
	}

	public void setFlowid(String flowid) {
		this.flowid = flowid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getApproveStatus() {
		return approveStatus;
	}

	public void setApproveStatus(String approveStatus) {
		this.approveStatus = approveStatus;
	}

	public String getFlowParams() {
		return flowParams;
	}

	public void setFlowParams(String flowParams) {
		this.flowParams = flowParams;
	}

	public String getServiceHost() {
		return serviceHost;
	}

	public void setServiceHost(String serviceHost) {
		this.serviceHost = serviceHost;
	}

	public String getServicePort() {
		return servicePort;
	}

	public void setServicePort(String servicePort) {
		this.servicePort = servicePort;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public Integer getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(Integer successCount) {
		this.successCount = successCount;
	}

	public Integer getFailedCount() {
		return failedCount;
	}

	public void setFailedCount(Integer failedCount) {
		this.failedCount = failedCount;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public List<FlowPublishServiceLog> getLogs() {
		return logs;
	}

	public void setLogs(List<FlowPublishServiceLog> logs) {
		this.logs = logs;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getLaunchState() {
		return launchState;
	}

	public void setLaunchState(String launchState) {
		this.launchState = launchState;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
