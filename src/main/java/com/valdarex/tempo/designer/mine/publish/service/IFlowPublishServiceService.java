/*
 * Contract for services published from publish objects. It covers paging and approval listings,
 * saving, updating and deleting, executing a service for a named client, approval, duplicate-name
 * checks, and managing the API authorizations bound to each service.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.util.List;
import java.util.Map;

/**
 * 流程发布的服务映射服务层接口
 */
public interface IFlowPublishServiceService{

	public GridView page(Map map);
	
	public GridView listApproveService(Map map);
	
	public Map<String,Object> save(FlowPublishService service);

	public boolean update(FlowPublishService service);
	
	/**
	 * Takes the parameters as name-to-value strings and the calling client as a string, and
	 * returns the outcome as one string.
	 */
	public String execute(String serviceId, Map<String, String> paramsMap, String client);
	
	public void delete(String id);

	public void removeByPublishId(String publishId);
	
	public List<FlowPublishService> listServiceByPublishObjId(String publishObjId);
	
	public List<TempoApiCodeInfo> getServiceAuths(String serviceId);
	
	public void saveServiceAuth(String serviceId, String apiid);
	
	public void cancelServiceAuth(String serviceId,String apiid);

	public boolean matchAuth(String serviceId, String flowid);
	
	public int getServiceCountWithPublishObjId(String publishId);

	public void approveService(String jobId, String approveType);

	public boolean isApprivo(String id);

	public boolean hasExist(String publishId, String name,String serviceId);

}
