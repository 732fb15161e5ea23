/*
 * Loads the home-page chart lists with native SQL: page returns the charts a user may see, and
 * pageCollect returns the subset that user has collected. Each method picks one of two fixed SQL
 * texts from the approval setting. The approval variants add rr.approvestatus = '2' to both union
 * branches. Map values are bound positionally through the shared baseDao, so the array order must
 * match the order of the ? marks in the chosen text.
 */
package com.valdarex.tempo.webapi.visualachieve.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.webapi.visualachieve.dao.IVisualAchieveDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VisualAchieveDao implements IVisualAchieveDao {

	/**
	 * Runs the native SQL with positional parameters and returns each result row as a map.
	 */
	@Autowired
	private IBaseDao baseDao;

	// 查询可见图表sql(无需审批)
	private static final String LIST_ALL_ACHIEVE_BY_USER_WITHOUT_APPROVE = "	SELECT t.id AS id,t.name AS NAME,t.url AS url,t.createtime AS createtime,"
			+ "ou.name AS author,tr.thumb AS image,lc.callcount AS callcount,t.code as code,t.device as device FROM ("
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM  pf_tempo_runtime_resource rr"
			+ "	INNER JOIN v_tempopermission pa2 ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.USER_NAME = ?  UNION"
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM pf_tempo_runtime_resource rr"
			+ "	INNER JOIN PF_TEMPO_ASSIGN pa2"
			+ "	ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.type = '100'  AND rr.ROOTORGID = ? "
			+ "	)  t LEFT JOIN pf_user_info ui ON t.author = ui.id"
			+ "	LEFT JOIN pf_org_user ou ON ui.USER_ID = ou.id"
			+ "	LEFT JOIN pf_tempo_resource tr ON tr.id = t.id"
			+ " LEFT JOIN (SELECT COUNT(1) AS CALLCOUNT, LG.COMMENTS AS RESCODE FROM PF_TEMPO_LOG LG WHERE LG.TYPE = 5  GROUP BY LG.COMMENTS ) lc"
			+ "	ON lc.RESCODE = tr.code";

	// 查询可见图表sql(需要审批)
	private static final String LIST_ALL_ACHIEVE_BY_USER_WITH_APPROVE = "	SELECT t.id AS id,t.name AS NAME,t.url AS url,t.createtime AS createtime,"
			+ "ou.name AS author,tr.thumb AS image,lc.callcount AS callcount,t.code as code,t.device as device FROM ("
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM  pf_tempo_runtime_resource rr"
			+ "	INNER JOIN v_tempopermission pa2 ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.USER_NAME = ? AND rr.approvestatus = '2' UNION"
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM pf_tempo_runtime_resource rr"
			+ "	INNER JOIN PF_TEMPO_ASSIGN pa2"
			+ "	ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.type = '100' AND rr.approvestatus = '2' AND rr.ROOTORGID = ? "
			+ "	)  t LEFT JOIN pf_user_info ui ON t.author = ui.id"
			+ "	LEFT JOIN pf_org_user ou ON ui.USER_ID = ou.id"
			+ "	LEFT JOIN pf_tempo_resource tr ON tr.id = t.id"
			+ " LEFT JOIN (SELECT COUNT(1) AS CALLCOUNT, LG.COMMENTS AS RESCODE FROM PF_TEMPO_LOG LG WHERE LG.TYPE = 5  GROUP BY LG.COMMENTS ) lc"
			+ "	ON lc.RESCODE = tr.code";

	// 收藏图表(无需审批)
	private static final String LIST_ALL_COLLECT_BY_USER_WITHOUT_APPROVE = "SELECT  DISTINCT sc.id         AS id, sc.NAME       AS NAME, sc.url        AS url, sc.createtime AS createtime, sc.author      AS author, sc.image      AS image, sc.callcount AS callcount, sc.device as device FROM PF_TEMPO_SUBSCRIBE  pts LEFT JOIN ( "
			+ "	SELECT t.id AS id,t.name AS NAME,t.url AS url,t.createtime AS createtime,ou.name AS author,tr.thumb AS image,lc.callcount AS callcount,t.code as code,t.device as device FROM ("
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM  pf_tempo_runtime_resource rr"
			+ "	INNER JOIN v_tempopermission pa2 ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.USER_NAME = ?  UNION"
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM pf_tempo_runtime_resource rr"
			+ "	INNER JOIN PF_TEMPO_ASSIGN pa2"
			+ "	ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.type = '100'  AND rr.ROOTORGID = ? "
			+ "	)  t LEFT JOIN pf_user_info ui ON t.author = ui.id"
			+ "	LEFT JOIN pf_org_user ou ON ui.USER_ID = ou.id"
			+ "	LEFT JOIN pf_tempo_resource tr ON tr.id = t.id"
			+ " LEFT JOIN (SELECT COUNT(1) AS CALLCOUNT, LG.COMMENTS AS RESCODE FROM PF_TEMPO_LOG LG WHERE LG.TYPE = 5  GROUP BY LG.COMMENTS ) lc"
			+ "	ON lc.RESCODE = tr.code ) sc ON pts.code = sc.code  WHERE sc.id IS NOT NULL AND pts.userId = ? AND pts.iscollect = 1 ORDER BY sc.device ASC";

	// 收藏图表(需要审批)
	private static final String LIST_ALL_COLLECT_BY_USER_WITH_APPROVE = "SELECT  DISTINCT sc.id         AS id, sc.NAME       AS NAME, sc.url        AS url, sc.createtime AS createtime, sc.author      AS author, sc.image      AS image, sc.callcount AS callcount, sc.device as device FROM PF_TEMPO_SUBSCRIBE  pts LEFT JOIN ( "
			+ "	SELECT t.id AS id,t.name AS NAME,t.url AS url,t.createtime AS createtime,ou.name AS author,tr.thumb AS image,lc.callcount AS callcount,t.code as code,t.device as device FROM ("
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM  pf_tempo_runtime_resource rr"
			+ "	INNER JOIN v_tempopermission pa2 ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.USER_NAME = ? AND rr.approvestatus = '2' UNION"
			+ "	SELECT DISTINCT rr.id,rr.name,pa2.url,rr.author,rr.createtime,rr.code,rr.device"
			+ "	FROM pf_tempo_runtime_resource rr"
			+ "	INNER JOIN PF_TEMPO_ASSIGN pa2"
			+ "	ON pa2.URL LIKE CONCAT('%/', rr.code)"
			+ "	WHERE pa2.type = '100' AND rr.approvestatus = '2' AND rr.ROOTORGID = ? "
			+ "	)  t LEFT JOIN pf_user_info ui ON t.author = ui.id"
			+ "	LEFT JOIN pf_org_user ou ON ui.USER_ID = ou.id"
			+ "	LEFT JOIN pf_tempo_resource tr ON tr.id = t.id"
			+ " LEFT JOIN (SELECT COUNT(1) AS CALLCOUNT, LG.COMMENTS AS RESCODE FROM PF_TEMPO_LOG LG WHERE LG.TYPE = 5  GROUP BY LG.COMMENTS ) lc"
			+ "	ON lc.RESCODE = tr.code ) sc ON pts.code = sc.code  WHERE sc.id IS NOT NULL AND pts.userId = ? AND pts.iscollect = 1 ORDER BY sc.device ASC";

	/**
	 * Visible charts are the union of two sets: resources whose code ends a URL the user holds in
	 * v_tempopermission, and resources assigned with type '100' within the root org. The match is
	 * LIKE '%/' plus the code, so a URL ending in /view/abc matches code abc but /view/xabc does
	 * not. Each row then gets the author's name, the thumbnail and callcount, which counts the
	 * PF_TEMPO_LOG rows of TYPE 5 whose COMMENTS equals the code. The left joins keep charts that
	 * lack any of these, leaving those columns null.
	 */
	@Override
	public List<Map<String, Object>> page(Map<String, Object> param) {
		// 查询可见图表sql
		String sql = LIST_ALL_ACHIEVE_BY_USER_WITHOUT_APPROVE;
		// With approval enabled, only resources whose approvestatus is '2' are returned; both
		// texts take the same parameters in the same order.
		if (BusinessAudit.isEnableApprove(1)) {
			sql = LIST_ALL_ACHIEVE_BY_USER_WITH_APPROVE;
		}
		// Values are cast to String, so a non-string value throws ClassCastException. A missing
		// key gives null, and a null compared with = matches no row in that union branch.
		String userName = (String) param.get("userName");
		String rootOrgId = (String) param.get("rootOrgId");
		// userName fills the USER_NAME placeholder of the first branch, and rootOrgId fills the
		// ROOTORGID placeholder of the second.
		return baseDao.findByNativeSQLToListMap(sql, new Object[] { userName, rootOrgId });
	}

	/**
	 * Wraps the same visible-chart query and joins it to PF_TEMPO_SUBSCRIBE by code, keeping the
	 * user's subscriptions with iscollect = 1. The sc.id IS NOT NULL test drops subscriptions
	 * whose chart is not visible to the user. Rows are sorted by device ascending, and unlike page
	 * the result has no code column.
	 */
	@Override
	public List<Map<String, Object>> pageCollect(Map<String, Object> param) {
		// 收藏图表sql
		String sql = LIST_ALL_COLLECT_BY_USER_WITHOUT_APPROVE;
		// Uses the same approval switch as page, so with a given setting every collected chart is
		// one that page would also return.
		if (BusinessAudit.isEnableApprove(1)) {
			sql = LIST_ALL_COLLECT_BY_USER_WITH_APPROVE;
		}
		// userName and userId are separate keys: the permission view is matched by user name, and
		// the subscription table by user id.
		String userName = (String) param.get("userName");
		String userId = (String) param.get("userId");
		String rootOrgId = (String) param.get("rootOrgId");
		// The order differs from the reads above: userName and rootOrgId fill the two placeholders
		// in the inner union, and userId fills the one in the outer WHERE.
		return baseDao.findByNativeSQLToListMap(sql, new Object[] { userName, rootOrgId, userId });
	}

}
