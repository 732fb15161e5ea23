/*
 * Spring component that forwards job start and stop requests to the execute service bean qualified
 * as localMineExecuteService, and returns its boolean result unchanged.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MineExecuteJobManager {
	@Autowired
	@Qualifier("localMineExecuteService")
	private IMineJobExecuteService executeService;

	public boolean startExecute(String logid, String jobId, String[] exids,
			String[] flowXMLs) {
		return executeService.start(logid, jobId, exids, flowXMLs);
	}

	public boolean stopExecute(String jobId) {
		return executeService.kill(jobId);
	}
}
