/*
 * Declares the storage operations for the run records of published flow services. Each record can
 * be saved, updated and fetched by key, or removed together with the other records of its service.
 * Reads cover the latest records and success and failure counts for one service, plus a paged
 * list.
 */
package com.valdarex.tempo.designer.mine.publish.dao;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

/**
 * 流程发布服务运行记录Dao层
 * 
 */
public interface IFlowPublishServiceLogDao {
	/**
	 * 创建记录
	 */
	FlowPublishServiceLog save(FlowPublishServiceLog log);

	/**
	 * 更新服务记录
	 */
	void update(FlowPublishServiceLog log);

	/**
	 * 查询最近五条记录
	 */
	List<FlowPublishServiceLog> lastFiveLogs(String serviceId);

	/**
	 * 一段时间内运行成功的个数
	 */
	int successCount(String serviceId);

	/**
	 * 一段时间内运行失败的个数
	 */
	int failCount(String serviceId);

	/**
	 * 根据主键查询记录
	 */
	FlowPublishServiceLog getLog(String id);

	/**
	 * 根据服务id删除所有记录
	 */
	void deleteByServiceId(String serviceId);

	/**
	 * 分页获取记录列表
	 */
	GridView page(Map params, PageAble page);
	
	/**
	 * The four queries from here down take a loose parameter map and return an untyped List, so
	 * callers must know the row shape that the implementation produces.
	 */
	List status(Map params);

	
	List month(Map params);

	
	List highestSuccessRates(Map params);
	
	List highestFailureRates(Map params);
}
