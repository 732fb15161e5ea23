/*
 * Service contract for job queues and their members. It covers the queue DAO's operations, but
 * save and edit return result maps and user deletes take a list of ids.
 */
package com.valdarex.tempo.mine.jobproxy.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.JobQueueUser;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.List;
import java.util.Map;

public interface IJobQueueService {
	Map<String, Object> save(JobQueue queue);

	Map<String, Object> edit(JobQueue queue);

	boolean removeQueues(String[] ids);

	GridView page(Map params);

	GridView pageUsers(Map params);

	List<OrgUser> listUnSelectUserByQueueId(Map params);

	void saveUsers(List<JobQueueUser> users);

	int deleteUsers(List<String> ids);

	JobQueue getQueueByUserid(String userid);

}
