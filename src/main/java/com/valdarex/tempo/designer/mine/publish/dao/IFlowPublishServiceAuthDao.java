package com.valdarex.tempo.designer.mine.publish.dao;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceAuth;

/**
 * 发布流程服务权限Dao层
 * 
 */
public interface IFlowPublishServiceAuthDao {

	/**
	 * 删除流程服务所有授权(为编辑做准备)
	 */
	void removeByServiceid(String serviceid);
	
	/**
	 * 新增流程服务授权
	 */
	void save(FlowPublishServiceAuth auth);
	
	/**
	 * 移除流程服务授权由serviceid和authid
	 */
	void remove(String serviceid, String authid);

	/**
	 * 认证服务
	 */
	boolean matchAuth(String serviceId, String clientCode);
	/**
	 * 根据服务id获取服务个数
	 */
	int countByServiceId(String id);
}
