package com.valdarex.tempo.mine.insight.service;

import com.valdarex.tempo.mine.insight.model.InsightInfo;

import java.util.List;
import java.util.Map;

/**
 * Read and save operations on insight records, looked up by id, by process id (pid), or by node id
 * together with pid.
 */
public interface  IInsightService {
	/**
	 * list all insight info
	 * @return
	 */
	public List<InsightInfo> listInsightInfo();

	/***
	 * list the insight info by id
	 * @param id
	 * @return
	 */
	public List<InsightInfo> listInsightInfoById(String id);
	/***
	 * list the insight info by pid(process)
	 * @param pid
	 * @return
	 */
	public List<InsightInfo> listInsightInfoByPid(String pid);
	
	
	/**
	 * Lists records for a pid through a separate DAO query from listInsightInfoByPid.
	 */
	public List<InsightInfo> listInsightAllInfoByPid(String pid);
	
	/***
	 * list the insight info by pid(process) and nodeType
	 * @param pid
	 * @return
	 */
	public InsightInfo listInsightInfoByPidAndNodeType(String pid);
	
	/**
	 * insert or update insight info
	 * @param insightInfo
	 * @return
	 */
	public boolean saveInsightInfo(InsightInfo insightInfo);
	
	/***
	 * get insight info by the given params
	 * @param params
	 * @return
	 */
	public InsightInfo getInsightInfo(Map<String, Object> params);
	
	/***
	 * get flow info for view
	 * @param flowId
	 * @return
	 */
	public String getFlowInfoForView(String flowId);
	
	/***
	 * get process insight info by pid
	 * @param processId
	 * @return
	 */
	public Map getProcessInsightInfo(String processId);
	
	/**
	 * Returns the record for an id as a raw map rather than an InsightInfo.
	 */
	public Map searchInsightInfoById(String id);
	
	public List<InsightInfo> searchInsightNodeInfo(String nodeId,String pid);
}
