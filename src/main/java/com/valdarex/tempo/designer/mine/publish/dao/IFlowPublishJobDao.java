package com.valdarex.tempo.designer.mine.publish.dao;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishJob;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

/**
 * 任务Dao层
 * 
 */
public interface IFlowPublishJobDao {
	/**
	 * 创建任务
	 */
	boolean save(FlowPublishJob flowJob);
	/**
	 * 修改任务
	 */
	boolean update(FlowPublishJob flowJob);
	
	/**
	 * 任务分页列表
	 */
	GridView page(Map params, PageAble page);
	
	/**
	 * 任务详情
	 */
	FlowPublishJob get(String id);

	/**
	 * 删除任务和工程的关联
	 */
	void remove(String id);
	
	/**
	 * 根据发布流程id获取关联的任务个数
	 */
	int getJobCountWithPublishObjId(String publishObjId);
	/**
	 * 根据发布流程id获取关联的任务
	 */
	List<FlowPublishJob> getJobsWithPublishObjId(String publishObjId);
	
	/**
	 * 根据发布流程id查询其所有关联的任务
	 */
	List<FlowPublishJob> listJobByPublishObjId(String publishId);
	
	/**
	 * 在该场景中，任务名称是否已存在
	 */
	boolean existTriggerName(String name, String id, String themeId); 
}
