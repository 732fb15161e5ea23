/*
 * Supplies each platform KPI figure, most of them by passing straight through to the injected DAO
 * and returning its value unchanged. The online-user count, the session count and the online user
 * roll are instead derived from the session cache held by the session-list utility. The running
 * time is computed from the start timestamp kept by the KPI timer. No state is held here beyond
 * the two injected collaborators, so the methods may be called in any order.
 */
package com.valdarex.tempo.systemmetric.kpi.service.impl;

import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.systemmetric.kpi.dao.IKPIFacadeDao;
import com.valdarex.tempo.systemmetric.kpi.service.IKPIFacadeService;
import com.valdarex.tempo.systemmetric.kpi.timer.KPITimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KPIFacadeService implements IKPIFacadeService{
	@Autowired
    private IKPIFacadeDao metricFacedeDao;
	@Autowired
	private SessionUserListUtils sessionUserListUtils;
	
	@Override
	public long getBusinessUserRegNum() {
		return metricFacedeDao.queryBusinessUserRegNum();
	}

	@Override
	public long getBusinessSystemOnlineNum() {
		// Counts the keys of the cached map, where each key maps to its list of session ids, so a
		// key is counted once however many sessions it has. A null or empty map gives 0. For
		// example, {u1:[s1,s2], u2:[s3]} gives 2.
		Map<String , List<String>> result = sessionUserListUtils.getAllCacheUserSessionIdList();
		if(result != null && !result.isEmpty()){
			return result.keySet().size();
		}
		return 0l;
	}
	@Override
	public long getBusinessDayLoginNum() {
		return metricFacedeDao.queryBusinessDayLoginNum();
	}

	@Override
	public long getBusinessVisitCount() {
		return metricFacedeDao.queryBusinessVisitCount();
	}

	@Override
	public long getBusinessSystemSessionNum() {
		// Sums the sizes of every session-id list in the same cache. For {u1:[s1,s2], u2:[s3]}
		// this gives 3, where the online count gives 2. A null or empty cache gives 0.
		int total = 0;
		Map<String , List<String>> result = sessionUserListUtils.getAllCacheUserSessionIdList();
		if(result != null && !result.isEmpty()){
			for(Map.Entry<String, List<String>> c : result.entrySet()){
				total +=c.getValue().size();
			}
			return total;
		}
		return total;
	}

	@Override
	public long getBusinessSystemResponseTime() {
		return metricFacedeDao.queryBusinessSystemResponseTime();
	}

	@Override
	public long getBusinessSystemRunningTime() {
        // Gives whole seconds elapsed since the timer's stored start time in milliseconds. Integer
        // division truncates, so 5999 ms gives 5 and anything under 1000 ms gives 0.
        long startTime = KPITimer.get();
        long nowTime = System.currentTimeMillis();
        if(((nowTime - startTime))/1000 == 0){
            return 0l;
        }
        return (nowTime - startTime)/1000;
	}

	@Override
	public double getBusinessDataTableSpace() {
		return metricFacedeDao.queryBusinessDataTableSpace();
	}
    @Override
    public long getBusinessSystemDBTime() {
        return metricFacedeDao.queryBusinessSystemDBTime();
    }
	@Override
	public List<Map<String,Object>> getBusinessSystemLoginRoll() {
		return metricFacedeDao.queryBusinessSystemLoginRoll();
	}

	@Override
	public List<Map<String,Object>> getBusinessSystemOnlineRoll() {
		// Builds a fresh map for each cached session entry. It renames userid, usercode and
		// username to id, code and name, and copies deptname and orgname. Keys absent from the
		// cached info come through as null values, and a null or empty cache yields an empty list.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String , Map<String , Object>> data = sessionUserListUtils.getCacheSessionList();	//在线用户详细信息
	    Map<String , Object> item = null;
	    if(data != null && !data.isEmpty()){
	    	for(Map.Entry<String, Map<String, Object>> c : data.entrySet()){
        		item = new HashMap<String , Object>();
        		Map<String , Object> userInfo = c.getValue();
        		item.put("id",userInfo.get("userid"));
        		item.put("code",userInfo.get("usercode"));
        		item.put("name",userInfo.get("username"));
        		item.put("deptname",userInfo.get("deptname"));
        		item.put("orgname",userInfo.get("orgname"));
        		list.add(item);
        	}
	    }
		return list;
	}

	@Override
	public long getProjectNum() {
		return metricFacedeDao.queryProjectNum();
	}

	@Override
	public long getVisualTopicsNum() {
		return metricFacedeDao.queryVisualTopicsNum();
	}

	@Override
	public long getVisualSceneNum() {
		return metricFacedeDao.queryVisualSceneNum();
	}

	@Override
	public long getDataMiningTopicsNum() {
		return metricFacedeDao.queryDMTopicsNum();
	}

	@Override
	public long getDataMiningFlowNum() {
		return metricFacedeDao.queryDMFlowNum();
	}

	@Override
	public long getPublishVisualSceneNum() {
		return metricFacedeDao.queryPublishVisualSceneNum();
	}

	@Override
	public long getPublishDataMiningFlowNum() {
		return metricFacedeDao.queryPublishDataMiningFlowNum();
	}

	@Override
	public long getVisulSceneVisitedNum() {
		return metricFacedeDao.queryVisulSceneVisitedNum();
	}

	@Override
	public long getDataMiningFlowRunningNum() {
		return metricFacedeDao.queryDataMiningFlowRunningNum();
	}

	@Override
	public double getVisualSceneVisitedCoverageRate() {
		return metricFacedeDao.queryVisualSceneVisitedCoverageRate();
	}

}
