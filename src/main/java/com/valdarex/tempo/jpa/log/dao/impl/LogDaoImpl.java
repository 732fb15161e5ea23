/*
 * Runs the log queries through the generic IBaseDao, using HQL strings with positional ?
 * parameters. Both search methods share the where helper, which adds one condition for each
 * non-blank entry in params and fills a value list in placeholder order. That list then becomes
 * the parameter array for the paged or unpaged list call.
 */
package com.valdarex.tempo.jpa.log.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.log.dao.ILogDao;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("logDao")
public class LogDaoImpl implements ILogDao{
	private static final String QUERY_ALL_LOG = "from Log";
	/**
	 * Parameters bind in array order, so funcModule comes first and comment second, as countLog
	 * passes them.
	 */
	private static final String QUERY_LOG_BY_FM_COMMENT = "from Log l where l.funcModule = ? and l.comment = ?";
	private static final String QUERY_LOG_BY_PATTERN = "from Log l where l.message like ?";
	private static final String QUERY_LOG_BY_TYPE_AND_PATTERN = "from Log l where l.message like ? and l.type = ?";
	
	@Autowired
	private IBaseDao<Log,Long> basedao;
	
	@Override
	public void saveLog(Log log) {
		basedao.save(log);
	}
	
	@Override
	public List<Log> queryAllLogs(){
		return basedao.list(QUERY_ALL_LOG);
	}

	@Override
	public GridView findLogsByPage(Map<String, Object> params, PageAble pa) {
		List<Object> values = new ArrayList<Object>();
		// QUERY_ALL_LOG has no alias, so where adds " l where " before its first condition. For
		// params {"type":"0"} the query becomes "from Log l where l.type = ?" with values ["0"].
		// With no conditions it stays "from Log".
		String queryLogs = QUERY_ALL_LOG + where(params, values);
		Object[] queryParams = values.toArray();
		return basedao.list(queryLogs, queryParams, pa);
	}

	@Override
	public long countLog(String funcModule, String comment) {
		return basedao.count(QUERY_LOG_BY_FM_COMMENT, new String[]{funcModule,comment});
	}

	@Override
	public List<Log> listLogs(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		String queryLogs = QUERY_ALL_LOG + where(params, values);
		Object[] queryParams = values.toArray();
		return basedao.list(queryLogs, queryParams);
	}

	@Override
	public long countLog(String pattern) {
		// The pattern is bound exactly as given, so the caller must supply any % wildcards.
		return basedao.count(QUERY_LOG_BY_PATTERN,new String[]{pattern});
	}

	/**
	 * The conditions of the searches, as the queries above write them: each of funcModule, comment
	 * and type that params holds, not blank, must be equal; message is a LIKE pattern bound
	 * unchanged. The values are added to values in the order of their placeholders.
	 */
	private static String where(Map<String, Object> params, List<Object> values) {
		StringBuilder where = new StringBuilder();
		for (String field : new String[] { "funcModule", "comment", "message", "type" }) {
			Object value = params == null ? null : params.get(field);
			// A null or empty value adds no condition. With null params every field is skipped,
			// and the query matches all logs.
			if (value != null && !"".equals(value.toString())) {
				where.append(where.length() == 0 ? " l where " : " and ").append("l.").append(field)
						.append("message".equals(field) ? " like ?" : " = ?");
				values.add(value);
			}
		}
		return where.toString();
	}
	
	
}
