/*
 * Reads and writes InsightInfo rows through the shared base DAO, using HQL whose positional ?
 * parameters are bound in order from the arrays passed with each query. Lookups that expect a
 * single row take the first element of a list and return null when the list is empty. Two of them
 * parse the row's info text as JSON into a Map. Every method runs inside the class-level Spring
 * transaction.
 */
package com.valdarex.tempo.mine.insight.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.insight.dao.IInsightDao;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class InsightDaoImpl implements IInsightDao {

	/**
	 * Names every property except info, in the order of the 14-argument InsightInfo constructor.
	 * The select new query depends on that order, so both must change together.
	 */
	private static final String NO_INFO_COLUMNS = "id, analyseId, pid, type, nodeId,  nodeType,  nodeLabel, nodeConfigId,  port,  portType, portLabel,  locType,  version,  lastUpdated";
	private static final String QUERY_INSIGHT_LIST = "from InsightInfo ";
	private static final String QUERY_INSIGHT_BY_ID = "from InsightInfo where id = ?";
	private static final String QUERY_INSIGHT_BY_PID = "from InsightInfo where pid in(?)";
	private static final String QUERY_INSIGHT_NO_INFO_BY_PID = "select new InsightInfo( "
			+ NO_INFO_COLUMNS
			+ ") from InsightInfo where pid = ? order by lastUpdated, portType";
	private static final String GET_INSIGHT_BY_ID_PORT = "from InsightInfo where node_id = ? and port = ?";
	private static final String LIST_INSIGHT_FLOW_FOR_VIEW = "from InsightInfo where pid=? and nodeType ='PROCESS' order "
			+ "by lastUpdated desc";
	private static final String LIST_INSIGHT_DESC = "from InsightInfo where pid=? and nodeType ='END' order "
			+ "by lastUpdated desc";

	@Autowired
	private IBaseDao<InsightInfo, Long> basedao;

	@Override
	public boolean saveInsightInfo(InsightInfo insightInfo) {
		// Returns true whenever basedao.save returns a non-null value; update below uses the same
		// rule.
		return null != basedao.save(insightInfo);
	}

	@Override
	public List<InsightInfo> listInsightInfo() {
		return basedao.list(QUERY_INSIGHT_LIST);
	}

	@Override
	public List<InsightInfo> listInsightInfoByPid(String pid) {
		// Rows come back with info left null and are ordered by lastUpdated, then portType.
		return basedao.list(QUERY_INSIGHT_NO_INFO_BY_PID,
				new String[] { pid });
	}

	@Override
	public List<InsightInfo> listInsightInfoById(String id) {
		return basedao.list(QUERY_INSIGHT_BY_ID, new String[] { id });
	}

	@Override
	public boolean updateInsightInfo(InsightInfo insightInfo) {
		return null != basedao.update(insightInfo);
	}

	@Override
	public InsightInfo getInsightInfo(Map<String, Object> params) {
		// params.get yields null for an absent eid or port key, and that null is what gets bound.
		return basedao.get(GET_INSIGHT_BY_ID_PORT,
				new Object[] { params.get("eid"), params.get("port") });
	}

	@Override
	public InsightInfo getFlowInfoForView(String flowId) {
		List<InsightInfo> list = basedao.list(LIST_INSIGHT_FLOW_FOR_VIEW,
				new Object[] { flowId });
		// The query orders by lastUpdated descending, so index 0 is the most recently updated
		// PROCESS row for the pid.
		if (list.size() > 0) {
			InsightInfo insightInfo = list.get(0);
			return insightInfo;
		}else{
			return null;
		}
	}

	@Override
	public Map getProcessInsightInfo(String flowId) {
		List<InsightInfo> list = basedao.list(LIST_INSIGHT_DESC,
				new Object[] { flowId });
		if (list.size() > 0) {
			InsightInfo insightInfo = list.get(0);
			// Only the newest END row's info is parsed, and older END rows for the same pid are
			// ignored.
			return (Map) JSONUtils.json2JavaBean(insightInfo.getInfo(),
					Map.class);
		}else{
			return null;
		}
	}

	@Override
	public Map getInsightInfoById(String id) {
		// Loads by primary key through the session directly rather than through an HQL query.
		InsightInfo insight = basedao.getSession().get(
				InsightInfo.class, id);
		if(insight != null){
			return (Map) JSONUtils.json2JavaBean(insight.getInfo(),
					Map.class);
		}else{
			return null;
		}
	}

	@Override
	public List<InsightInfo> getInsightInfoByNodeId(String nodeId, String pid) {
		String sql = "from InsightInfo where nodeId = ? and pid = ? order by lastUpdated, portType";
		return basedao.list(sql, new Object[] { nodeId, pid });
	}

	@Override
	public List<InsightInfo> listInsightAllInfoByPid(String pid) {
		// The in(?) clause gets a single bound value, so it matches one pid. Unlike
		// listInsightInfoByPid, it returns full rows including info.
		return basedao.list(QUERY_INSIGHT_BY_PID, new String[] { pid });
	}

	@Override
	public InsightInfo listInsightInfoByPidAndNodeType(String pid) {
		String sql = "from InsightInfo where nodeType = ? and pid = ?";
		// No order by is given, so when a pid has several PROCESS rows the one returned is
		// whichever the database lists first.
		List<InsightInfo> ls = basedao.list(sql, new Object[] { "PROCESS", pid });
		if (ls != null && ls.size() > 0)
			return ls.get(0);
		return null;
	}

}
