/*
 * Stores and queries publish jobs, each linking a schedule trigger through jobId to the published
 * flow ids held in publishFlowIds, within a scene given by themeId. Every operation goes through
 * the injected generic base DAO, and the class-level transaction annotation wraps each public
 * method. Paging uses native SQL when the dialect is Informix and HQL otherwise, and both paths
 * attach the matching TriggerRole to each job. Lookups by published flow use a substring match on
 * publishFlowIds.
 */
package com.valdarex.tempo.designer.mine.publish.dao.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishJobDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishJob;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.schedule.model.TriggerRole;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 任务DaoImpl
 * 
 */
@Repository
@Transactional
public class FlowPublishJobDaoImpl implements IFlowPublishJobDao {

	/**
	 * The generic DAO is typed to FlowPublishJob but is also used here for native SQL and for
	 * direct session access to TriggerRole rows.
	 */
	@Autowired
	private IBaseDao<FlowPublishJob,Long> basedao;
	
	/**
	 * 创建任务
	 */
	@Override
	public boolean save(FlowPublishJob flowJob) {
		// Success is reported as a non-null return from the base save.
		return basedao.save(flowJob) != null;
	}

	/**
	 * 修改任务
	 */
	@Override
	public boolean update(FlowPublishJob flowJob) {
		return basedao.update(flowJob)!=null;
	}
	
	/**
	 * 任务分页列表
	 */
	@Override
	public GridView page(Map params, PageAble page) {
		// themeId is required, while name is an optional filter applied as a contains match on the
		// trigger name.
		String themeId = (String) params.get("themeId");
		Object nameParam = params.get("name");
		// Informix 下使用原生 SQL 查询
		if(basedao.getDialectString().toLowerCase().indexOf("informix") > -1){
			// The native query aliases columns to bean property names so that
			// findByNativeSQLToBeanAuto can map rows onto FlowPublishJob, and the trigger is
			// loaded afterwards per row.
			String hql = "select job.ID as id, job.JOBID as jobId, job.PUBLISHFLOWIDS as publishFlowIds,"
					+ "job.CREATOR as creator, job.THEMEID as themeId from PF_TEMPO_FlOWPUBLISH_JOB job , "
					+ "PF_TEMPO_SCHEDULE_TRIGGER tt "
					+ "where job.JOBID = tt.id and job.THEMEID=?";
			
			// The optional name filter adds a second positional parameter, so the args below must
			// match it in count and order.
			if(nameParam != null)
				hql+=" and tt.NAME "+" like ?";
			
			
			// A null or blank themeId returns null rather than an empty grid, and no query runs.
			if(themeId == null || !StringUtils.isNotBlank(themeId.toString()))
				return null;
			// For example, themeId "t1" with name "sync" binds as {"t1", "%sync%"}.
			String[] args = nameParam != null ? new String[]{themeId, "%"+nameParam.toString()+"%"} : new String[]{themeId};
			GridView grid = basedao.findByNativeSQLToBeanAuto(hql, args, page, FlowPublishJob.class);
			// Each job on the current page gets its TriggerRole by primary key through the
			// session, one lookup per row.
			if(grid != null && grid.getRows() != null && grid.getRows().size() > 0){
				List<FlowPublishJob> jobs = grid.getRows();
				for(FlowPublishJob flowPublishJob : jobs){
					String triggerId = flowPublishJob.getJobId();
					TriggerRole trigger = basedao.getSession().get(TriggerRole.class, triggerId);
					flowPublishJob.setTrigger(trigger);
				}
			}
			return grid;
		}
		// The HQL path builds each job with a constructor expression that takes the joined
		// TriggerRole directly, so no per-row lookup is needed.
		String hql = "select new FlowPublishJob(job.id, job.jobId, job.publishFlowIds,"
				+ "job.creator, job.themeId, trigger) from FlowPublishJob job, TriggerRole trigger where job.jobId = trigger.id and job.themeId=?";
		
		if(nameParam != null)
			hql+=" and trigger.name "+" like ?";
		
		if(themeId == null || !StringUtils.isNotBlank(themeId.toString()))
			return null;
		String[] args = nameParam != null ? new String[]{themeId, "%"+nameParam.toString()+"%"} : new String[]{themeId};
		return basedao.list(hql, args, page);
	}

	/**
	 * 任务详情
	 */
	@Override
	public FlowPublishJob get(String id) {
		return basedao.getSession().get(FlowPublishJob.class, id);
	}

	/**
	 * 删除任务和工程的关联
	 */
	@Override
	public void remove(String id) {
		// Deletes through a new instance that carries only the id; the stored row is not loaded
		// first.
		basedao.delete(new FlowPublishJob(id));
	}

	/**
	 * 根据发布流程id获取关联的任务个数
	 */
	@Override
	public int getJobCountWithPublishObjId(String publishObjId) {
		// Counts jobs whose publishFlowIds contains publishObjId anywhere as a substring.
		return (int)basedao.count("from FlowPublishJob where publishFlowIds like ?", new String[]{"%"+publishObjId+"%"});
	}

	/**
	 * 根据发布流程id获取所有关联的任务信息
	 */
	@Override
	public List<FlowPublishJob> getJobsWithPublishObjId(String publishObjId) {
		// Returns partial jobs with only id and jobId set, and the join keeps only jobs whose
		// trigger row exists.
		return basedao.list("select new FlowPublishJob(job.id, job.jobId) from FlowPublishJob job, TriggerRole trigger "
				+ "where job.jobId = trigger.id and job.publishFlowIds like ?", new String[]{"%"+publishObjId+"%"});
	}

	/**
	 * 根据发布流程id查询其所有关联的任务
	 */
	@Override
	public List<FlowPublishJob> listJobByPublishObjId(String publishId) {
		String hql = "select new FlowPublishJob(job.id, job.jobId, job.publishFlowIds,"
				+ "job.creator, job.themeId, trigger) from FlowPublishJob job, TriggerRole trigger "
				+ "where job.jobId = trigger.id and  publishFlowIds like ?";
		return basedao.list(hql, new String[]{"%"+publishId+"%"});
	}

	/**
	 * 在该场景中，任务名称是否已存在
	 */
	@Override
	public boolean existTriggerName(String name, String id, String themeId) {
		// A null id means a new job, so any trigger in the scene with that name counts; otherwise
		// rows whose jobId equals id are excluded, so an edited job can keep its own name.
		if(id==null){
			String sql = "select 1 as x from pf_tempo_flowpublish_job job, pf_tempo_schedule_trigger tri "
					+ "where job.jobId = tri.id and job.themeId = ? and tri.NAME = ?";
			return basedao.findByNativeSQL(sql, new String[]{themeId, name}).size() > 0;
		} else {
			String sql = "select 1 as x from pf_tempo_flowpublish_job job, pf_tempo_schedule_trigger tri "
					+ "where job.jobId = tri.id and job.themeId = ? and tri.NAME = ? and job.jobId != ?";
			return basedao.findByNativeSQL(sql, new String[]{themeId, name, id}).size() > 0;
		}
	}
}
