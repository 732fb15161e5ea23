/*
 * Stores and queries TriggerLog run records through the injected generic IBaseDao, using HQL for
 * most reads and one native SQL query for summaries. Some lookups key on trigid, the trigger id,
 * and others on jobName. The "latest" reads sort by runTime descending and keep only the first row
 * or rows.
 */
package com.valdarex.tempo.schedule.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.schedule.dao.ITriggerLogDao;
import com.valdarex.tempo.schedule.model.TriggerLog;

import java.util.List;

import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class TiggerLogDaoImpl implements ITriggerLogDao {

	@Autowired
	private IBaseDao<TriggerLog, Long> basedao;

	@Override
	public boolean save(TriggerLog log) {
		// Reports success as the base DAO returning a non-null entity from save.
		return basedao.save(log) != null;
	}

	@Override
	public List<TriggerLog> listTiggerLogs(String triggerId) {
		return basedao.list("from TriggerLog where  trigid=?", new String[]{triggerId});
	}

	public int successCount(String jobid) {
		// Counts runs with runResult 1, matching the parameter against jobName, and narrows the
		// long count to int.
		return (int) basedao.count("from TriggerLog where  runResult = 1 and jobName=?", new String[]{jobid});
	}

	public int failCount(String jobid) {
		return (int) basedao.count("from TriggerLog where  runResult = 0 and jobName=?", new String[]{jobid});
	}


	/**
	 * Returns the spendTime of the newest run for the given job name, or -1 when the job has no
	 * log rows.
	 */
	public int lastCost(String id) {
		Object time = basedao.getSession().createQuery("select spendTime from TriggerLog where  jobName=? order by runTime desc").setParameter(0, id).setFirstResult(0)
				.setMaxResults(1).uniqueResult();
		if (time != null) {
			Long ltime = (Long) time;
			return ltime.intValue();
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	public List<TriggerLog> lastFiveLogs(String jobid) {
		return basedao.getSession().createQuery("from TriggerLog where  jobName=? order by runTime desc").setParameter(0, jobid).setFirstResult(0).setMaxResults(5).list();
	}

	@Override
	public void udpate(TriggerLog log) {
		basedao.update(log);
	}

	@Override
	public TriggerLog getLog(String id) {
		TriggerLog log = basedao.getSession().get(TriggerLog.class, id);
		return log;
	}

	@Override
	public void removeByTriggerId(String triggerId) {
		basedao.delete("delete from TriggerLog where trigid = ? ", new String[]{triggerId});
	}
	
	@Override
	public TriggerLog getLastTriggerLog(String id) {
		TriggerLog log = (TriggerLog)basedao.getSession().createQuery("from TriggerLog where trigid=? order by runTime desc")
				.setParameter(0, id).setFirstResult(0).setMaxResults(1).uniqueResult();
		return log;
	}
	
	@Override
	public TriggerLog getLastLog(String name) {
		TriggerLog log = (TriggerLog)basedao.getSession().createQuery("from TriggerLog where jobName=? order by runTime desc")
					.setParameter(0, name).setFirstResult(0).setMaxResults(1).uniqueResult();
		return log;
	}

	@Override
	public List<Object> countSummary(List<String> jobIds) {
		// Each returned element is one row of job name, run result and its count, so a job with
		// both successes and failures yields two rows.
		Query query = basedao.getSession().createSQLQuery("SELECT JOBNAME, RUNRESULT, count(1) AS RESULT FROM PF_TEMPO_SCHEDULE_LOG WHERE JOBNAME IN ( :jobnames ) GROUP BY JOBNAME, RUNRESULT");
		query.setParameterList("jobnames", jobIds);
		return query.list();
	}

}
