/*
 * Stores, reads and rewrites AppLog rows through the generic base DAO, and matches logs to an
 * execution by exeid.
 */
package com.valdarex.tempo.mine.writemessage.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.writemessage.dao.IAppLogDao;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AppLogDao implements IAppLogDao {

	/**
	 * With one string bound, the "in (?)" clause matches exactly one exeid value.
	 */
	private static final String QUERY_APPLOG_BY_APPID = "from AppLog where exeid in (?) ";
	
	private static final String UPDATE_APPLOG = "update AppLog set message= ?,time= ? where id = ? ";
	
	@Autowired
	private IBaseDao<AppLog, Long > basedao;

	@Override
	public boolean saveAppLog(AppLog appLog) {
		// The new UUID replaces any id the caller set, including the "forceKill" marker that the
		// service checks before it calls this method.
		appLog.setId(IDGenerator.getUUID());
		AppLog bean = basedao.save(appLog);
		return null != bean;
	}

	@Override
	public boolean updateAppLog(AppLog appLog) {
		// The values fill the placeholders in order: message, time, then the row id. The result is
		// true only when update returns a positive count.
		int flag = basedao.update(UPDATE_APPLOG,new Object[]{appLog.getMessage(),appLog.getTime(),appLog.getId()});
		return flag>0;
	}

	@Override
	public List<AppLog> listAppLog(String exeid) {
		return basedao.list(QUERY_APPLOG_BY_APPID, new String[] { exeid });
	}
	
}
