/*
 * Contract for keeping local records of published services. It covers checking service type,
 * saving, reading and deleting local records, and reading flow input metadata. It also updates the
 * local token, result types, visit counts and logs, and zips a flow's XML and model.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.mine.server.sync.model.CountDelta;

import java.util.Map;

public interface IFlowSyncServeService {

	//检测服务类型
	Map<String, Object> checkServeType(FlowPublishService service);
	
	//保存本地发布服务
	void saveLocal(FlowPublishService fps);

	//获取本地发布服务信息
	public FlowPublishService get(String id) ;

	//删除local的服务信息
	public void deleteLocal(String id);
	
	//获取流程输入参数
	Map<String, Object> getFlowMeta(String publishObjectId);

	void updateLocalToken(String token);

	
	//更新服务的返回类型
	void updateResultType(String serviceId);

	void updateVisitCount(CountDelta delta);

	public String zipFlowXmlAndModel(String flowid) ;
	
	void updateLogs(String page, String size);
}
