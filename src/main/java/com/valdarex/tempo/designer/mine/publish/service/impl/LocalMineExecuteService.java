/*
 * Runs mining jobs through SparkSubmitterProxy under the key jobid_logid. start submits the flow
 * XMLs, polls TempoJobProcessManager every five seconds until that process is gone, and then
 * reports success only if the process service returns FINISHED for the first execution id. kill
 * stops a tracked process whose key begins with the job id.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.designer.mine.publish.service.IMineJobExecuteService;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("localMineExecuteService")
public class LocalMineExecuteService implements IMineJobExecuteService {

    private static final Logger LOGGER = Logger.getLogger(LocalMineExecuteService.class);

    @Autowired
    private IMineProcessService proceesService;
    /**
     * 开始任务
     */
    @Override
    public boolean start(String logid, String jobid, String[] exids, String[] flowXMLs) {
    	// Returns false without submitting when there are no flow XMLs. exids must hold at least
    	// one entry.
    	if(flowXMLs == null||flowXMLs.length==0){
    		return false;
    	}
    	String exid = exids[0];
    	try {
			SparkSubmitterProxy.submit(flowXMLs, MinePathConstantsUtils.getExecute_way(),jobid+"_"+logid);
			MineProcess process= TempoJobProcessManager.getProcessesInAll(jobid+"_"+logid);
			// The loop ends once the manager no longer tracks the key, and it waits at least one
			// five-second sleep after each check that still finds the process.
			while(process!=null){
				process= TempoJobProcessManager.getProcessesInAll(jobid+"_"+logid);
				Thread.sleep(5000);
			}
			Map<String,String> param = new HashMap<>();
			param.put("exid", exid);
			AppInfo info = proceesService.getExecuteStatus(param);
			// A null status would throw inside the try, which lands in the catch and returns
			// false.
			if(info != null && info.getStatus().equals("FINISHED")){
				return true;
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag so callers can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
			}
			LOGGER.error("Mine job " + jobid + "_" + logid + " failed", e);
		}
        return false;
    }

    /**
     * 结束任务
     */
    @Override
    public boolean kill(String jobId) {
    	Map<String, MineProcess> ps = TempoJobProcessManager.getAllProcesses();
    	if(ps != null && ps.size()>0){
    		Set<String> keySet = ps.keySet();
    		for(String key : keySet){
    			// Keys are matched by prefix, so jobId "j1" matches "j1_log7". The method returns
    			// after the first successful kill, and a failed kill moves on to the next matching
    			// key.
    			if(key.startsWith(jobId)){
    				try {
						SparkSubmitterProxy.kill(key);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
        return false;
    }

}
