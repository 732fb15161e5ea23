/*
 * Spring service that passes insight record queries straight to the injected DAO and adds logic in
 * two places. saveInsightInfo inserts a new record, or copies the incoming values onto the stored
 * record and updates it. getFlowInfoForView reads a record's JSON info, takes its flowInfo entry
 * and decodes it. The injected DAO is the only instance state.
 */
package com.valdarex.tempo.mine.insight.service.impl;

import com.valdarex.tempo.mine.base.utils.InsightInfoDeEnUtil;
import com.valdarex.tempo.mine.insight.dao.IInsightDao;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.mine.insight.service.IInsightService;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("insightService")
public class InsightService implements IInsightService {
	public static final Logger LOGGER = Logger.getLogger(InsightService.class);

	@Autowired
	private IInsightDao insightDao;

	
	@Override
	public List<InsightInfo> listInsightInfo() {
		return insightDao.listInsightInfo();
	}

	
	@Override
	public List<InsightInfo> listInsightInfoById(String id) {
		return insightDao.listInsightInfoById(id);
	}

	
	@Override
	public List<InsightInfo> listInsightInfoByPid(String pid) {
		return insightDao.listInsightInfoByPid(pid);
	}

	
	@Override
	public boolean saveInsightInfo(InsightInfo insightInfo) {
		// The lookup by id decides the path: no stored rows means insert, otherwise the first row
		// returned is updated in place.
		List<InsightInfo> infos = insightDao.listInsightInfoById(insightInfo.getId());
		if(infos.size()==0){
			// Only the insert path rejects a null or blank id; for example an id of three spaces
			// trims to empty, logs an error and returns false without calling the DAO's save.
			if(insightInfo.getId()==null || insightInfo.getId().trim().equals("")){
				LOGGER.error("insightInfo id is empty!");
				return false;
			}
			return insightDao.saveInsightInfo(insightInfo);
		}else{
			//这里直接覆盖之前修改的
			transValueAToB(insightInfo,infos.get(0));
			return insightDao.updateInsightInfo(infos.get(0));
		}
		
	}
	
	/**
	 * transfer the value from a to b
	 * @param a
	 * @param b
	 */
	private void transValueAToB(InsightInfo a,InsightInfo b){
		// Copies info, last updated time, port, analyse id, pid, node type and node label from a;
		// b's id and any field not set here keep their stored values.
		b.setInfo(a.getInfo());
		b.setLastUpdated(a.getLastUpdated());
		b.setNodeLabel(b.getNodeLabel());
		b.setPort(a.getPort());
		b.setLastUpdated(a.getLastUpdated());
		b.setAnalyseId(a.getAnalyseId());
		b.setPid(a.getPid());
		b.setNodeType(a.getNodeType());
		b.setNodeLabel(a.getNodeLabel());
	}

	
	@Override
	public InsightInfo getInsightInfo(Map<String, Object> params) {
	    
		return insightDao.getInsightInfo(params);
	}


	@Override
	public String getFlowInfoForView(String flowId) {
	
		InsightInfo insightInfo =  insightDao.getFlowInfoForView(flowId);
		String info = "";
		if(insightInfo!=null){
			 info=  insightInfo.getInfo();
			 // The info column holds JSON, read into a map only to pick out its flowInfo entry.
			 @SuppressWarnings("unchecked")
			HashMap<String,Object> infoMap = (HashMap<String, Object>) JSONUtils.json2JavaBean(info, HashMap.class);
			 String flowInfo;
			 try{
				 // A missing flowInfo entry becomes an empty string, which is still passed to
				 // decode.
				 flowInfo = infoMap.get("flowInfo")!=null ?infoMap.get("flowInfo").toString():"";
				 return InsightInfoDeEnUtil.decode(flowInfo);
			 }catch(UnsupportedEncodingException e){
				 // An encoding failure is logged and returns null, the same result as when no
				 // record is found.
				 LOGGER.error(e.getMessage(), e);
				 return null;
			 }
			
		}else{
			return null;
		}
	}


	@SuppressWarnings("rawtypes")
	@Override
	public Map getProcessInsightInfo(String flowId) {
		return insightDao.getProcessInsightInfo(flowId);
	}


	@SuppressWarnings("rawtypes")
	@Override
	public Map searchInsightInfoById(String id) {
		return insightDao.getInsightInfoById(id);
	}


	@Override
	public List<InsightInfo> searchInsightNodeInfo(String nodeId,String pid) {
		return insightDao.getInsightInfoByNodeId(nodeId,pid);
	}
	
	@Override
	public List<InsightInfo> listInsightAllInfoByPid(String pid){
		return insightDao.listInsightAllInfoByPid(pid);
	}


	@Override
	public InsightInfo listInsightInfoByPidAndNodeType(String pid) {
		return insightDao.listInsightInfoByPidAndNodeType(pid);
	}
}
