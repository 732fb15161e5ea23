/*
 * Declares the persistence operations for job queues and their user memberships. It covers saving,
 * editing, paging and deleting queues, checking that names and codes are unique, and assigning,
 * listing and removing queue users.
 */
package com.valdarex.tempo.mine.jobproxy.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.JobQueueUser;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.List;
import java.util.Map;

public interface IJobQueueDao {
	void save(JobQueue queue);

	boolean removeQueues(String[] ids);

	GridView page(Map params);


	void edit(JobQueue queue);

	boolean existsName(JobQueue queue);


	boolean existsCode(JobQueue queue);

	GridView pageUsers(Map params);

	List<OrgUser> listUnSelectUserByQueueId(String name, String queueId,String dLevelCode);

	void saveUsers(List<JobQueueUser> users);

	int deleteUser(String id);

	JobQueue getQueueByUserid(String userid);
}
