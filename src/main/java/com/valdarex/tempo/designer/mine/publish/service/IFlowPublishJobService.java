/*
 * Service contract for the scheduled jobs attached to a publish object. It covers saving, updating
 * and paging job mappings, and starting, pausing, restarting, stopping, running once and deleting
 * jobs. Lifecycle calls take the scheduler job id together with the publish object id.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishJob;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.schedule.model.TriggerLog;

import java.util.List;
import java.util.Map;

/**
 * 流程发布的计划任务映射服务层接口
 */
public interface IFlowPublishJobService{
	

	public boolean save(FlowPublishJob job);

	public boolean update(FlowPublishJob job);
	
	public GridView page(Map map);
	
	public void startJob(String jobId,String publishObjId);
	
	public void deleteJob(String jobId,String publishObjId);
	
	public int getJobCountWithPublishObjId(String publishId);
	
	public void removeByPublishId(String publishId);

	boolean stopJob(String jobId, String publishId);
	
	public TriggerLog getLog(String id);

	public void pauseJob(String pauseJobId, String publishObjId);

	public void restartJob(String restartJobId, String publishObjId);
	
	public List<FlowPublishJob> listJobByPublishObjId(String publishObjId);


	public boolean manualJob(String runOnceJobId, String publishObjId);

	/**
	 * Takes the publish object id, an id and a name, and returns a boolean about an existing
	 * trigger.
	 */
	public boolean hasTriggerExist(String publishObjId, String id, String name);

}
