/*
 * Contract to start a job run from execution ids and flow XMLs under a log id, and to kill it by
 * job id.
 */
package com.valdarex.tempo.designer.mine.publish.service;

public interface IMineJobExecuteService {
	public boolean start(String logid, String jobId, String[] exids, String[] flowXMLs);
	public boolean kill(String jobId);
}
