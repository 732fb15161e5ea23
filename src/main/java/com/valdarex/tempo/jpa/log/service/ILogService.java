package com.valdarex.tempo.jpa.log.service;

import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

/**
 * Service entry for persisting and counting Log records.
 */
public interface ILogService {
	
	/**
	 * 插入日志进行持久化
	 * 
	 * @param message
	 */
	void saveLog(Log message);
	
	List<Log> queryAllLogs();

	/**
	 * 分页查询
	 * @param params
	 * @param pa
	 * @return
	 */
	GridView findLogsByPage(Map<String, Object> params, PageAble pa);

	/**
	 * 根据查询条件查询全部日志
	 * @param params
	 * @return
	 */
	List<Log> listLogs(Map<String, Object> params);

	/**
	 * Counts logs whose funcModule and comment both match exactly. comment holds a project id.
	 */
	long countLog(String funcModule, String comment);
	
	/**
	 * Counts logs whose message matches a LIKE pattern. Include % wildcards yourself.
	 */
	long countLog(String string);

}
