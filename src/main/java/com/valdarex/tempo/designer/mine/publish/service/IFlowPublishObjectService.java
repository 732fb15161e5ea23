/*
 * Service contract for publish objects that are created from a name and a theme. It covers
 * updating, renaming, name validation, listing by theme and removal. It also reads a flow's XML,
 * graph data, parameters and scenes, and runs the object's job flow.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;

import java.util.List;
import java.util.Map;

/**
 * 注册任务的状态存储表服务层
 */
public interface IFlowPublishObjectService {

	public FlowPublishObject save(String name,String themeId);
	
	public boolean update(FlowPublishObject pObj);
	
	public boolean remove(String publishObjId);

	public List<FlowPublishObject> list(String themeId);

	public void executeJobFlow(String publishObjId);

	public String getJobFlowXML(String flowId);
	
	public FlowPublishObject getJobFlowObject(String jobFlowId);

	public boolean validateName(String id,String name);

	public String getFlowGraphData(String jobFlowId);

	public boolean rename(String id, String name);
	
	public List<TempoResource> listMineResouce(String userId);

	public List<Map<String, Object>> getFlowParams(String flowId);

	public List<Map<String, Object>> getScenes(String flowId);
	
	public List<FlowPublishObject> getPublishFlowsByIds(String publishObjIds);

	String getFlowNameByPublishObjId(String id);
	
	/**
	 * Exposes the underlying resource service to callers, who use it through the IResourceService
	 * interface.
	 */
	public IResourceService getResourceService();

}
