package com.valdarex.tempo.designer.mine.publish.dao;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;

import java.util.List;
import java.util.Map;

/**
 * 发布流程Dao层
 * 
 */
public interface IFlowPublishObjectDao {
	/**
	 * 创建一个流程发布对象
	 */
	boolean save(FlowPublishObject flow);
	
	/**
	 * 更新流程发布对象
	 */
	boolean update(FlowPublishObject flow);
	
	/**
	 * 移除一个流程发布对象
	 */
	void remove(FlowPublishObject flow);
	
	/**
	 * 查询场景下的所有发布流程
	 * @param themeId 场景id
	 * @return 一个场景下的所有发布流程
	 */
	List<FlowPublishObject> list(String themeId);
	
	/**
	 * 根据发布流程对象id查询流程
	 */
	FlowPublishObject get(String publishId);
	
	/**
	 * 判断名称是否已经存在
	 */
	boolean existsName(String name, String sceneId);
	
	/**
	 * 重命名发布流程
	 */
	boolean rename(String id, String name);
	
	/**
	 * 同步获取流程树节点所在的场景
	 */
	List< Map<String, Object> > getScenes(String projectid);
	
	/**
	 * 根据发布流程对象id字符串获取所有此类发布流程对象
	 */
	List<FlowPublishObject> getPublishFlowsByIds(String flows);
	
	/**
	 * 根据发布流程对象id获取原流程名称
	 */
	String getFlowNameByPublishObjId(String id);
}
