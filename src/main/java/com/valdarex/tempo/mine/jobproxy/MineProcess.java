/*
 * Holds the record of one job run: who submitted it (user, project, analysis), its job kind and
 * status, its ids, the live OS process and its logger, the service request it came from, and when
 * it was submitted. The job process managers in this package fill one in on the job's background
 * thread and store it by execution id until the process exits. The OS process handle and the
 * service request carry both the codehaus and the fasterxml Jackson ignore annotations, so either
 * Jackson version leaves them out of JSON output.
 */
package com.valdarex.tempo.mine.jobproxy;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MineProcess {
	private YarnLogger logger;
	String userName;
	String userCode;
	String projectName;
	String projectId;
	String analyseId;
	String analyseName;
	
	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	public String getAnalyseName() {
		return analyseName;
	}

	public void setAnalyseName(String analyseName) {
		this.analyseName = analyseName;
	}

	/**
	 * The process manager sets SUBMITTED once the OS process has been started and registered.
	 */
	public enum EPROCESS_STATUS {
		SUBMITING, SUBMITTED, FINISHED
	}
	public enum EJOBTYPE{
		/**
		 * Each constant carries a lowercase hyphenated text form returned by getValue, e.g.
		 * YARN_CLUSTER gives "yarn-cluster"; the manager's job thread uses MERIT_PROCESS when it
		 * must create a record itself.
		 */
		MERIT_SERVER("merit-server"),YARN_CLUSTER("yarn-cluster"),YARN_CLIENT("yarn-client"),MERIT_PROCESS("merit-process"),MERIT_SCHEDULE_PROCESS("merit-schedule-process");

		private final String value;

		public String getValue() {
			return value;
		}

		EJOBTYPE(String value) {
			this.value = value;
		}
	}

	/**
	 * Defaults to the creation time, but putProcess overwrites it with the time the record is
	 * registered.
	 */
	private Date submitTime = new Date();
	private EJOBTYPE jobType;

	public EPROCESS_STATUS getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(EPROCESS_STATUS processStatus) {
		this.processStatus = processStatus;
	}

	private EPROCESS_STATUS processStatus;
	/**
	 * The live process handle cannot be serialized meaningfully, so both Jackson annotation
	 * families mark it to be skipped.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	Process processInOs;
	int processIdInOs;

	public EJOBTYPE getJobType() {
		return jobType;
	}

	public void setJobType(EJOBTYPE jobType) {
		this.jobType = jobType;
	}

	/**
	 * Stays "None name" until the manager copies the process name from the service request.
	 */
	String processName = "None name";
	String processFlowId;
	String exeId;

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private SparkSubmitterProxy.ServiceInfo serviceInfo;

	public SparkSubmitterProxy.ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(SparkSubmitterProxy.ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * Sets only the job kind; status stays null until setProcessStatus is called.
	 */
	public MineProcess(EJOBTYPE jobType) {
		this.jobType = jobType;
	}

	/**
	 * Sets only the status; jobType stays null here, unlike the other constructor.
	 */
	public MineProcess(EPROCESS_STATUS processStatus) {
		this.processStatus = processStatus;
	}

	public int getProcessIdInOs() {
		return processIdInOs;
	}

	public void setProcessIdInOs(int processIdInOs) {
		this.processIdInOs = processIdInOs;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getExeId() {
		return exeId;
	}

	public void setExeId(String exeId) {
		this.exeId = exeId;
	}

	public Process getProcessInOs() {
		return processInOs;
	}

	public void setProcessInOs(Process processInOs) {
		this.processInOs = processInOs;
	}

	public String getProcessFlowId() {
		return processFlowId;
	}

	public void setProcessFlowId(String processFlowId) {
		this.processFlowId = processFlowId;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public YarnLogger getLogger() {
		return logger;
	}

	public void setLogger(YarnLogger logger) {
		this.logger = logger;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

}
