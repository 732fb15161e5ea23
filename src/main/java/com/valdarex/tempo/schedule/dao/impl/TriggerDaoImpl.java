/*
 * Reads and writes TriggerRole definitions through the injected IBaseDao and enriches them from
 * the scheduler's QrtzTriggers rows, matched by job name. page and count build the same filter, so
 * a grid's rows and its total agree only while both stay in step. matchTrigger copies fire times
 * and state onto a TriggerRole, and isRunning reads the state of the first scheduler row.
 */
package com.valdarex.tempo.schedule.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.quartz.bean.QrtzTriggers;
import com.valdarex.tempo.schedule.dao.ITriggerDao;
import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class TriggerDaoImpl implements ITriggerDao {

	@Autowired
	private IBaseDao<TriggerRole, Long> basedao;

	@SuppressWarnings("unchecked")
	@Override
	public List<TriggerRole> getEnableTriggers() {
		List<TriggerRole> triglist = basedao.list("from TriggerRole where status=1");
		return triglist;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<TriggerRole> getAll() {
		List<TriggerRole> triglist = basedao.list("from TriggerRole");
		return triglist;
	}

	@Override
	public TriggerRole getById(String id) {
		TriggerRole trig = basedao.getSession().get(TriggerRole.class, id);
		return trig;
	}

	@Override
	public TriggerRole update(TriggerRole trigger) {
		return basedao.update(trigger);
	}

	@Override
	public TriggerRole insert(TriggerRole trigger) {
		TriggerRole role = basedao.save(trigger);
		return role;
	}

	@Override
	public GridView page(Map params, PageAble pa) {
		StringBuffer sb = new StringBuffer();
		// The constant condition lets each optional filter be appended with a leading "and". With
		// params {name: "sync"} and no type, the query ends "and jobcode is null and name like ?",
		// bound to "%sync%".
		sb.append("from TriggerRole where 1 = 1");
		Object[] ps = new Object[] {};
		// A null or empty map adds no jobcode condition at all. A non-empty map without a type
		// restricts the results to rows whose jobcode is null.
		if(params != null && params.size() > 0) {
			String type = MapUtils.getString(params, "type");
			if(StringUtils.isNotBlank(type)) {
				sb.append(" and jobcode = ? ");
				ps = ArrayUtils.add(ps, type);
			}else{
				sb.append(" and jobcode is null");
			}
			String name = MapUtils.getString(params, "name");
			if(StringUtils.isNotBlank(name)){
				sb.append(" and name  like ?");
				ps = ArrayUtils.add(ps, "%" + name + "%");
			}
		}
		return basedao.list(sb.toString(), ps, pa);
	}

	@Override
	public long count(Map<String, Object> params) {
		StringBuffer sb = new StringBuffer();
		sb.append("from TriggerRole where 1 = 1");
		Object[] ps = new Object[] {};
		if(params != null && params.size() > 0) {
			String type = MapUtils.getString(params, "type");
			if(StringUtils.isNotBlank(type)) {
				sb.append(" and jobcode = ? ");
				ps = ArrayUtils.add(ps, type);
			}else{
				sb.append(" and jobcode is null");
			}
			String name = MapUtils.getString(params, "name");
			if(StringUtils.isNotBlank(name)){
				sb.append(" and name  like ?");
				ps = ArrayUtils.add(ps, "%" + name + "%");
			}
		}
		return basedao.count(sb.toString(), ps);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void matchTrigger(String jobId, TriggerRole trigger) {
		String sql = "from QrtzTriggers where jobName=?";
		List<?> t = basedao.getSession().createQuery(sql).setParameter(0, jobId).list();
		if (t != null && t.size() > 0) {
			// Defaults to the first scheduler row, then switches to the row whose trigger name
			// equals this trigger's id. If several rows match, the last one wins.
			QrtzTriggers tri = (QrtzTriggers) t.get(0);
			for (Object o : t) {
				QrtzTriggers qt = (QrtzTriggers) o;
				if (trigger.getId().equals(qt.getId().getTriggerName())) {
					tri = qt;
				}
			}
			// A zero or negative fire time is skipped, leaving the trigger's existing value.
			if (tri.getNextFireTime() > 0) {
				trigger.setNexttime(DateUtils.format(new Date(tri.getNextFireTime()), "yyyy-MM-dd HH:mm:ss"));
			}
			if (tri.getPrevFireTime() > 0) {
				trigger.setPrevtime(DateUtils.format(new Date(tri.getPrevFireTime()), "yyyy-MM-dd HH:mm:ss"));
			}
			// When the job has several scheduler rows, the previous time is replaced by the start
			// time of the last row returned. This overrides the value set just above.
			if (t.size() > 1) {
				QrtzTriggers tr = (QrtzTriggers) t.get(t.size() - 1);
				trigger.setPrevtime(DateUtils.format(new Date(tr.getStartTime()), "yyyy-MM-dd HH:mm:ss"));
			}
			trigger.setStatus(tri.getTriggerState());
		}
	}

	@Override
	public void remove(String id) {
		// Deletes through an entity that carries only the id.
		basedao.delete(new TriggerRole(id));		
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isRunning(String id) {
		String sql = "from QrtzTriggers where jobName=?";
		List<QrtzTriggers> t = basedao.getSession().createQuery(sql).setParameter(0, id).list();
		if (t != null && t.size() > 0) {
			QrtzTriggers tri = t.get(0);
			// Only the first row is checked, and any state other than WAITING counts as running. A
			// job with no scheduler rows is not running.
			return !"WAITING".equals(tri.getTriggerState());
		}
		return false;
	}

	@Override
	public boolean exist(TriggerRole trigger) {
		if (trigger == null) {
			return false;
		}
		// Only triggers with a jobcode are compared by name. When the trigger already has an id,
		// that row is excluded, so saving an existing trigger does not match itself.
		String sql = "from TriggerRole where jobcode is not null and name=?";
		List<String> params = new ArrayList<>();
		params.add(trigger.getName());
		if (trigger.getId() != null) {
			sql += " and id != ?";
			params.add(trigger.getId());
		}
		return basedao.count(sql, params.toArray()) > 0;
	}

}
