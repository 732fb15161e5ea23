/*
 * Runs native SQL through IBaseDao for the achievement-watch views. The project listing starts
 * from a fixed select over projects joined with their author, the author's department and
 * privilege rows. filterToSqlString then adds a WHERE clause with bound parameters, and results
 * are ordered newest first. Resource queries list children by parent id and skip rows flagged
 * IS_MYANALYZE = '1'. The theme query also derives a state from the runtime resource table, with
 * an approval placeholder filled in at call time.
 */
package com.valdarex.tempo.achievemgt.achievewatch.dao.impl;

import com.valdarex.tempo.achievemgt.achievewatch.dao.IAchieveWatchDao;
import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AchieveWatchDao implements IAchieveWatchDao {
	@Autowired
	private IBaseDao<String, Serializable> baseDao;

	/**
	 * The left join on privileges yields one row per privilege for each project, and a single row
	 * with null PRIV columns when it has none. Wrapping the query as T lets the appended filter
	 * use the alias names.
	 */
	private static final String QUERYPROJECT =
			"SELECT T.PROJECTID AS PROJECTID, " +
			"T.PROJECTNAME       AS PROJECTNAME, " +
			"T.USERNAME          AS USERNAME, " +
			" T.PROJECTCREATETIME AS PROJECTCREATETIME, " +
			" T.DLEVELCODE        AS DLEVELCODE, " +
			" T.PRIVNAME          AS PRIVNAME, " +
			" T.PRIVTYPE          AS PRIVTYPE, " +
			" T.USERID AS USERID, " +
			" T.AUTHOR AS AUTHOR, " +
			" T.PROJECTORGID AS PROJECTORGID, " +
			" T.PRIVUID AS PRIVUID " +
			" FROM (SELECT P.ID         AS PROJECTID, " +
			" P.NAME       AS PROJECTNAME, " +
			" P.AUTHOR       AS AUTHOR, " +
			" P.ORGID       AS PROJECTORGID, " +
			" OU.NAME      AS USERNAME, " +
			" OU.ID AS USERID, " +
			" P.CREATETIME AS PROJECTCREATETIME, " +
			" D.DLEVELCODE AS DLEVELCODE, " +
			" PRIV.UNAME   AS PRIVNAME, " +
			" PRIV.PRTYPE  AS PRIVTYPE, " +
			" PRIV.OUID AS PRIVUID " +
			" FROM PF_TEMPO_PROJECT P " +
			" LEFT JOIN PF_USER_INFO UI " +
			" ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER OU " +
			" ON OU.ID = UI.USER_ID " +
			" LEFT JOIN PF_ORG_DEPARTMENT D " +
			" ON OU.DEPT_ID = D.ID " +
			" LEFT JOIN (SELECT PR.OBJID AS PROID, " +
			" PR.TYPE  AS PRTYPE, " +
			" OU.NAME  AS UNAME, " +
			" OU.ID AS OUID " +
			" FROM PF_TEMPO_PRIVILEGE PR " +
			" LEFT JOIN PF_USER_INFO UI " +
			" ON PR.USERCODE = UI.ID  LEFT JOIN PF_ORG_USER OU " +
			" ON OU.ID = UI.USER_ID) PRIV " +
			" ON PRIV.PROID = P.ID) T ";

	/**
	 * Callers append a parenthesized id list after IN.
	 */
	private static final String COUNTRESOURCE_BY_PROJECTID =
			"SELECT COUNT(1) AS COUNT_NUM FROM PF_TEMPO_RESOURCE R WHERE  (R.IS_MYANALYZE IS NULL OR R.IS_MYANALYZE != '1') " +
			"AND R.PARENT_ID IN ";

	private static final String QUERYRESOURCE =
			"SELECT R.ID AS ID, " +
			"R.NAME       AS NAME, " +
			"OU.NAME      AS UNAME, " +
			"R.CREATETIME AS CREATETIME, " +
			"R.STATE      AS STATE, " +
			"R.TYPE       AS TYPE, " +
			"R.PARENT_ID  AS PID " +
			"FROM PF_TEMPO_RESOURCE R " +
			"LEFT JOIN PF_USER_INFO UI " +
			"ON R.AUTHOR = UI.ID " +
			"LEFT JOIN PF_ORG_USER OU " +
			"ON OU.ID = UI.USER_ID " +
			"WHERE R.PARENT_ID = ? and (R.IS_MYANALYZE IS NULL OR R.IS_MYANALYZE != '1') " +
			"ORDER BY R.TYPE DESC, R.CREATETIME DESC";

	/**
	 * STATE is '0' when no runtime row exists; otherwise it is PUBLISHSTATE, unless the
	 * placeholder is replaced with an approval condition that forces '0'.
	 */
	private static final String QUERYRESOURCE_BY_THEMEID =
			"SELECT R.ID AS ID, " +
					"R.NAME       AS NAME, " +
					"OU.NAME      AS UNAME, " +
					"R.CREATETIME AS CREATETIME, " +
					"R.DEVICE AS DEVICE, " +
					"R.CODE AS CODE, " +
					"CASE WHEN PTR.ID IS NULL THEN '0' {REPLACE_4_APPROVE_SWITCH_OPEN} ELSE PTR.PUBLISHSTATE END AS STATE, " +
					"R.TYPE AS TYPE, " +
					"R.PARENT_ID  AS PID " +
					"FROM PF_TEMPO_RESOURCE R " +
					"LEFT JOIN PF_USER_INFO UI " +
					"ON R.AUTHOR = UI.ID " +
					"LEFT JOIN PF_ORG_USER OU " +
					"ON OU.ID = UI.USER_ID  " +
					"LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE PTR " +
					"ON R.ID = PTR.ID  " +
					"WHERE R.PARENT_ID = ? and  (R.IS_MYANALYZE IS NULL OR R.IS_MYANALYZE != '1') and  " +
					"(PTR.IS_MYANALYZE IS NULL OR PTR.IS_MYANALYZE != '1')  " +
					"ORDER BY R.TYPE DESC, R.CREATETIME DESC";

	@Override
	public List<Map<String, Object>> queryProject(String dLevelCode, String projectName, Long startDate, Long endDate, Boolean hasDescendant) {
		// ArrayUtils.add returns new arrays, so this local stays empty; the bound values come back
		// in the map under "params".
		Object[] param = new Object[] {};
		Map<String, Object> filterInfo = filterToSqlString(dLevelCode, projectName, startDate, endDate, hasDescendant, param);
		// A null map means no condition was built, so the plain query runs without parameters.
		if (filterInfo != null) {
			return baseDao.findByNativeSQLToListMap(QUERYPROJECT + filterInfo.get("filter").toString() + " ORDER BY T.PROJECTCREATETIME DESC",
					(Object[]) filterInfo.get("params"));
		}
		return baseDao.findByNativeSQLToListMap(QUERYPROJECT + " ORDER BY T.PROJECTCREATETIME DESC");
	}

	@Override
	public Map<String, Object> getResourceCount(String dLevelCode, String projectName, Long startDate, Long endDate,
			Boolean hasDescendant) {
		return null;
	}

	@Override
	public Map<String, Object> getResourceCount(List<String> projectIds) {
		// The ids are joined as they stand into the IN list; for example, [7, 9] gives IN (7,9).
		String ids = StringUtils.join(projectIds, ",");
		return baseDao.findOneByNativeSQLToMap(COUNTRESOURCE_BY_PROJECTID + "(" + ids + ")");
	}

	@Override
	public List<Map<String, Object>> queryResourceByProjectId(String projectId) {
		return baseDao.findByNativeSQLToListMap(QUERYRESOURCE, projectId);
	}

	@Override
	public List<Map<String, Object>> queryResourceByThemeId(String themeId) {
		String sql = QUERYRESOURCE_BY_THEMEID;
		// With approval enabled for 1, a runtime row whose APPROVESTATUS is not '2' reports STATE
		// '0'; otherwise the placeholder becomes a blank.
		if (BusinessAudit.isEnableApprove(1)) {
			sql = sql.replace("{REPLACE_4_APPROVE_SWITCH_OPEN}", " WHEN PTR.APPROVESTATUS <> '2' THEN '0' ");
		} else {
			sql = sql.replace("{REPLACE_4_APPROVE_SWITCH_OPEN}", " ");
		}

		return baseDao.findByNativeSQLToListMap(sql, themeId);
	}

	private Map<String, Object> filterToSqlString(String dLevelCode, String projectName, Long startDate, Long endDate,
			Boolean hasDescendant, Object[] param) {
		Map<String, Object> map = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		// Each condition ends with " AND" so that the trailing one can be cut off once at the end.
		if (projectName != null) {
			// 参数以绑定方式传入，无需转义单引号
			sb.append(" T.PROJECTNAME LIKE ? AND");
			// The name is wrapped for a substring match; for example, "road" binds as "%road%".
			param = ArrayUtils.add(param, "%" + projectName + "%");
		}
		// A prefix match on the level code selects the organization and every code that starts
		// with it.
		if (hasDescendant) {
			if (dLevelCode != null) {
				// 去下级
				sb.append(" T.DLEVELCODE LIKE ? AND");
				param = ArrayUtils.add(param, "" + dLevelCode + "%");
			}
		} else {
			// 不带下级还得判空
			if (dLevelCode != null) {
				sb.append(" T.DLEVELCODE = ? AND");
				param = ArrayUtils.add(param, dLevelCode);
			} else {
				// Without descendants and without a code, only projects whose author has no
				// department level code match.
				sb.append(" T.DLEVELCODE IS NULL AND");
			}
		}
		if (sb.length() > 0) {
			// Removes the final "AND"; for example, " T.PROJECTNAME LIKE ? AND" becomes " WHERE
			// T.PROJECTNAME LIKE ? ".
			map.put("filter", " WHERE " + sb.substring(0, sb.length() - 3));
			map.put("params", param);
		} else {
			// Reached only when the name is null and hasDescendant is true with a null level code.
			return null;
		}
		return map;
	}

}
