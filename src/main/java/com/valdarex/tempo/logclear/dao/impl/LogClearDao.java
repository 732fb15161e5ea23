/*
 * Deletes log rows created at or before a given time, choosing the SQL by the dialect that the
 * base DAO reports.
 */
package com.valdarex.tempo.logclear.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.logclear.dao.ILogClearDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * log清理dao实现
 *
 */
@Repository
public class LogClearDao implements ILogClearDao {

	private static final String  CLEAR_LOG_SQL_MYSQL = "DELETE FROM PF_TEMPO_LOG WHERE CREATETIME <= ?";
	private static final String  CLEAR_LOG_SQL_ORACLE = " DELETE FROM PF_TEMPO_LOG WHERE CREATETIME <= TO_DATE(?,'yyyy-MM-dd hh24:mi:ss')";
	
	@Autowired
	IBaseDao<Log, Long> baseDao;
	
	/**
	 * 清理日志
	 * @param date
	 */
	public void clearLog(String date){
		String dialect = baseDao.getDialectString();
		// Only this exact dialect name takes the MySQL form. Every other dialect gets the Oracle
		// TO_DATE form, which expects the date as 'yyyy-MM-dd hh24:mi:ss'.
		if("org.hibernate.dialect.MySQLDialect".equals(dialect)){
			baseDao.executeNativeSql(CLEAR_LOG_SQL_MYSQL,new Object[]{date});
		}else{
			baseDao.executeNativeSql(CLEAR_LOG_SQL_ORACLE,new Object[]{date});
		}
	}
}
