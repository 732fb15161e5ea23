/*
 * Reads execution records by execution id: the newest log message, a status picked from the
 * time-ordered AppInfo rows, and the ids of executions still unfinished. It also attaches an
 * application id to an execution. The unfinished-id query picks its SQL by database dialect, with
 * an Oracle fallback, while the other lookups run HQL through the injected base DAOs.
 */
package com.valdarex.tempo.designer.mine.dao.impl;

import com.valdarex.tempo.designer.mine.dao.IMineProcessDao;
import com.valdarex.tempo.designer.mine.sql.MineSQLTemplate;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MineProcessDao implements IMineProcessDao {
	/**
	 * Both queries sort newest first, so index 0 of each result is the latest row for the
	 * execution id.
	 */
	private static final String QUERY_APP_LOG = "from AppLog where exeid = ? order by time desc";
	private static final String QUERY_APP_STATUS = "from AppInfo where exeid = ? order by time desc";
	@Autowired
	private IBaseDao<AppLog, Long> basedao;
	@Autowired
	private IBaseDao<AppInfo, Long> baseinfoDao;
	@Autowired
	private IBaseDao<String, Long> idDao;
	@Override
	public String getExecuteLog(Map<String, String> param) {
		String exid = param.get("exid");
		List<AppLog> applogs = basedao.list(QUERY_APP_LOG, new Object[]{exid});
		AppLog applog = applogs.size() > 0? applogs.get(0) : null;
		return applog != null ? applog.getMessage() : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AppInfo getExecuteStatus(Map<String, String> param) {
		String exid = param.get("exid");
		List<AppInfo> appinfos = baseinfoDao.list(QUERY_APP_STATUS, new Object[]{exid}) ;
		// Starts from the newest row and replaces it with the newest terminal row (FAILED,
		// FINISHED or KILLED) whose status differs from the newest row's status. For statuses
		// RUNNING, FINISHED, FAILED, newest first, the result is the FINISHED row; for FINISHED,
		// KILLED it is the KILLED row. An empty list returns null without entering the loop.
		AppInfo status = appinfos.size() > 0 ? appinfos.get(0) :null;
		for(AppInfo info : appinfos){
			if(("FAILED".equals(info.getStatus()) || "FINISHED".equals(info.getStatus()) || "KILLED".equals(info.getStatus())) && !info.getStatus().equals(status.getStatus())){
				status = info;
				break;
			}
		}
		return status;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getUnfinishedApp() {
		String dialect = idDao.getDialectString().toLowerCase();
		// Reduces the dialect name to mysql, oracle or other, which selects the SQL template.
		dialect = dialect.indexOf("mysql") > 0 ? "mysql" : dialect.indexOf("oracle") > 0? "oracle":"other";
		List<Map<String, Object>> result = null;
		if("oracle".equals(dialect)){
		    try {
		        result = idDao.findByNativeSQL(MineSQLTemplate.QUERY_UNFINISHED_APP_SQL(dialect));
		    } catch (Throwable e) {
		        System.err.println("Oracle dose not support `listagg` function, try to use `wm_concat`: " + e.getLocalizedMessage());
	            result = idDao.findByNativeSQL(MineSQLTemplate.QUERY_UNFINISHED_APP_SQL_ORACLE_11_1());
		    }
		}else{
		    result = idDao.findByNativeSQL(MineSQLTemplate.QUERY_UNFINISHED_APP_SQL(dialect));
		}
		List<String> exeids = new ArrayList<String>();
		// Column keys may come back in lower or upper case depending on the database; rows with
		// neither key are skipped.
		for(Map<String, Object> row : result){
		    if (row.containsKey("exeid")) {
		        exeids.add(String.valueOf(row.get("exeid")));
		    } else if (row.containsKey("EXEID")) {
		        exeids.add(String.valueOf(row.get("EXEID")));
            }
		}
		return exeids;
	}

	@Override
	public int updateApplicationId(String exeid, String appId) {
		return baseinfoDao.update("update AppInfo set appId = ? where exeId = ? ", new Object[]{appId, exeid});
	}
}
