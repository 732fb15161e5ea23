package com.valdarex.tempo.designer.mine.publish.dao;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.util.List;
import java.util.Map;

/**
 * 发布流程服务Dao层
 * 
 */
public interface IFlowPublishServiceDao {
	/**
	 * 服务管理列表
	 */
	GridView page(Map params, PageAble page);

	/**
	 * 创建服务
	 */
	boolean save(FlowPublishService service);
	/**
	 * 更新服务
	 */
	boolean update(FlowPublishService service);
	
	/**
	 * 获取服务
	 */
	FlowPublishService get(String id);
	
	/**
	 * 删除服务
	 */
	void delete(String id);

	/**
	 * 根据发布流程id获取所有相关的服务对象
	 */
	List<FlowPublishService> getServicesWithPublishObjId(String publishObjId);
	
	/**
	 * 根据流程服务id获取服务授权信息
	 */
	List<TempoApiCodeInfo> getServiceAuths(String serviceId);

	/**
	 * 获取publishobj所创建的所有服务数
	 */
	int getServiceCountWithPublishObjId(String publishObjId);
	/**
	 * 审核管理列表分页
	 */
	GridView listApproveService(Map params, PageAble page);

	/**
	 * 审批服务
	 */
	void approveService(String serviceId, String resultType);

	/**
	 * 查询所有的服务
	 */
	List<FlowPublishService> list();
	
	/**
	 * 判断名称是否已经存在
	 */
	boolean existName(String name, String projectId, String id);

	/**
	 * 根据服务id修改服务审核状态
	 */
	int updateResultType(String serviceId);
}
