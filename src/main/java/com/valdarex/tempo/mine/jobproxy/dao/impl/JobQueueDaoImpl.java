/*
 * Implements job queue persistence by building HQL with positional parameters and handing it to
 * the injected base DAO, which runs every query, update and delete. Paged lookups build a PageAble
 * from the same map that carries their filters. Membership rows tie users to queues through
 * queueId and userId.
 */
package com.valdarex.tempo.mine.jobproxy.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.mine.jobproxy.dao.IJobQueueDao;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.JobQueueUser;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobQueueDaoImpl implements IJobQueueDao {
    /**
     * Returns map rows keyed id (the membership row id that deleteUser takes), userId, deptId,
     * userName, userCode and deptName for one queue id.
     */
    private static final String QUERY_ORGUSERROLE_QUEUEID_PAGE =
            "select new map(qu.id as id, u.id as userId,u.deptId as deptId, u.name as userName,u.code as userCode,o.name as deptName) from JobQueue ur, Organization o ,OrgUser u, JobQueueUser qu"
            + " where ur.id = qu.queueId and u.deptId = o.id and ur.id = ? and qu.userId = u.id";
    /**
     * Selects users whose name or code matches case-insensitively, who hold the role with the
     * fixed roleCode, and who belong to no queue at all.
     */
    private static final String QUERY_UNSELECT_ORGUSER =
            "select new OrgUser(ou.id, ou.name, ou.code, ou.sex, ou.birthday, ou.handPhoneNo, ou.familyPhone, ou.email, ou.weixinNo, ou.systemUser, ou.sortNo,og.id, og.deptCode, og.name)"
            + " from OrgUser ou, Organization og where ou.deptId = og.id and (upper(ou.name) like ? or upper(ou.code) like ?) "
            + " and ou.id in (select ur.userId from OrgUserRole ur, Role r where ur.roleId = r.id and r.roleCode='SYS_SJRY') "
            + " and ou.id not in (select jqu.userId from JobQueueUser jqu)";
    private static final String DELETE_QUEUEUSER_BYID = "delete from JobQueueUser where id=?";
    /**
     * Runs once per id before the queue delete, so no membership rows remain for removed queues.
     */
    private static final String DELETE_QUEUEUSER_BYQUEUEID = "delete from JobQueueUser where queueId=?";
    private static final String QUERY_QUEUE_BYUSERID = "select new JobQueue(jq.id, jq.name, jq.code)  from JobQueue jq, JobQueueUser jqu where jqu.userId = ? and jqu.queueId = jq.id";

	@Autowired
	private IBaseDao basedao;

	@Override
	public void save(JobQueue queue) {
		basedao.save(queue);
	}

	@Override
	public boolean removeQueues(String[] ids) {
		for (String id : ids) {
			basedao.delete(DELETE_QUEUEUSER_BYQUEUEID, new String[] { id });
		}

		String hql = "delete from JobQueue where id in (";
		// Adds one placeholder per array element, so three ids give "in (?,?,?)".
		for (int i = 0; i < ids.length; i++) {
			if (i < ids.length - 1)
				hql += "?,";
			else
				hql += "?)";
		}
		// True when at least one queue row was deleted; the membership delete counts are not
		// included.
		boolean flag = basedao.delete(hql, ids) > 0;

		return flag;
	}

	@Override
	public GridView page(Map params) {
		PageAble pa = PageAble.createPage(params);
		String name = MapUtils.getString(params, "name", null);
		String hql = "from JobQueue";
		String[] param = null;
		// A blank name lists all queues; otherwise "ab" binds "%ab%".
		if (StringUtils.isNotBlank(name)) {
			hql += " where  name  like ?";
			param = new String[] { "%" + name + "%" };
		}

		return basedao.list(hql, param, pa);
	}


	@Override
	public void edit(JobQueue queue) {
		basedao.update(queue);
		// The flush sends the update to the database now rather than at commit.
		basedao.getSession().flush();
	}

	@Override
	public boolean existsName(JobQueue queue) {
		String hql = "from JobQueue where name = ?";
		List<String> params = new ArrayList<>();
		params.add(queue.getName());
		// With an id set, as on edit, the queue's own row is skipped, so keeping its current name
		// is not a clash.
		if (StringUtils.isNotBlank(queue.getId())) {
			hql += " and id != ?";
			params.add(queue.getId());
		}

		return basedao.list(hql, params.toArray()).size() > 0;
	}

	@Override
	public boolean existsCode(JobQueue queue) {
		String hql = "from JobQueue where code = ?";
		List<String> params = new ArrayList<>();
		params.add(queue.getCode());
		if (StringUtils.isNotBlank(queue.getId())) {
			hql += " and id != ?";
			params.add(queue.getId());
		}

		return basedao.list(hql, params.toArray()).size() > 0;
	}

	@Override
	public GridView pageUsers(Map params) {
		String queueId = MapUtils.getString(params, "id", null);
		// Returns null, not an empty grid, when "id" is blank.
		if (StringUtils.isNotBlank(queueId)) {
			PageAble pa = PageAble.createPage(params);
			return basedao.list(QUERY_ORGUSERROLE_QUEUEID_PAGE, new String[] { queueId }, pa);
		}

		return null;
	}

	@Override
	public List<OrgUser> listUnSelectUserByQueueId(String name, String queueId,String dLevelCode) {
		String sort = " order by og.sort";
		// Pairs with upper() in the query, so "ab" binds "%AB%" to both name and code.
		if (name != null)
			name = name.toUpperCase();

		// A non-empty dLevelCode adds a department prefix match, so "01" binds "01%".
		if (dLevelCode != null && !"".equals(dLevelCode)) {
			String dLeveLSql = " and og.dLevelCode like ?";
			return basedao.list(QUERY_UNSELECT_ORGUSER + dLeveLSql + sort, new Object[] { "%" + name + "%", "%" + name + "%", dLevelCode + "%" });
		} else {
			return basedao.list(QUERY_UNSELECT_ORGUSER + sort, new Object[] { "%" + name + "%", "%" + name + "%" });
		}
	}

	@Override
	public void saveUsers(List<JobQueueUser> users) {
		for (JobQueueUser jobQueueUser : users) {
			basedao.save(jobQueueUser);
		}
	}

	@Override
	public int deleteUser(String id) {
		return basedao.delete(DELETE_QUEUEUSER_BYID, new String[] { id });
	}

	@Override
	public JobQueue getQueueByUserid(String userid) {
		List results = basedao.list(QUERY_QUEUE_BYUSERID, new String[] { userid });
		// Returns the first match only, and null when the user is in no queue.
		if(results != null && results.size()>0){
			return (JobQueue)results.get(0);
		}
		return null;
	}

}
