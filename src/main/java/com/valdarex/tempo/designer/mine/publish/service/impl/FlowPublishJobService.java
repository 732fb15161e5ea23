/*
 * Manages scheduled jobs that run a published flow, keeping a stored job record in step with a
 * trigger in the trigger service. Every trigger call names the job by its record id, puts it in
 * the group "<id>_flowjob_group" and uses FlowJob as the job class, so each method must build that
 * same pair or the scheduler entry is not found. save creates the trigger before the record and
 * stores the trigger's id as jobId. page adds the creator name, run counts and latest log to each
 * listed job. deleteJob and removeByPublishId clear the trigger entry before the record.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishJobDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishJob;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishJobService;
import com.valdarex.tempo.designer.mine.publish.service.IMineJobExecuteService;
import com.valdarex.tempo.designer.mine.publish.service.MineExecuteJobManager;
import com.valdarex.tempo.designer.mine.publish.service.job.FlowJob;
import com.valdarex.tempo.designer.mine.utils.JobTriggerUtil;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.schedule.service.ITriggerLogService;
import com.valdarex.tempo.schedule.service.ITriggerService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.DateUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowPublishJobService implements IFlowPublishJobService{
	
	@Autowired
	private IFlowPublishJobDao flowPublishJobDao;
	@Autowired
	private ITriggerService triggerService;
	
	@Autowired
	private ITriggerLogService triggerLogService;
	
	@Autowired
	private MineExecuteJobManager executeJobManager;
	
	@Autowired
	private IMineJobExecuteService jobExecuteService;
	
	@Autowired
	private IPFUserInfoService userService;
	
	@Autowired
	@Qualifier("orgUserService")
	private IOrgUserService empService;
	
	@Override
	public boolean save(FlowPublishJob flowPublishJob) {
		// Needs a Shiro session whose "userInfo" attribute holds a User; its userId becomes the
		// creator.
		Session session = SecurityUtils.getSubject().getSession();
		Object obj = session.getAttribute("userInfo");
		User user  = (User)obj;
		flowPublishJob.setCreator(user.getUserId());
		
		TriggerRole role = flowPublishJob.getTrigger();
		if(role != null){
			// The trigger must be created first because the record's jobId is the id that create
			// gives the role; with no trigger, or a failed create, nothing is saved and false is
			// returned.
			boolean flag = triggerService.create(role);
			if(flag){
				flowPublishJob.setJobId(role.getId());
				return flowPublishJobDao.save(flowPublishJob);
			}
		}
		return false;
	}

	@Override
	public boolean update(FlowPublishJob flowPublishJob) {
		TriggerRole role = flowPublishJob.getTrigger();
		// The trigger rules are updated, then the record, and only then is the scheduler entry
		// re-registered under the same name and group; a failure at either earlier step returns
		// false and leaves the scheduler entry as it was.
		if(role != null && triggerService.update(role)){
			boolean flag = flowPublishJobDao.update(flowPublishJob);
			if(flag){
				//先修改数据库中的信息再更新triggerRole
				triggerService.updateTriggerRole(role, 
						flowPublishJob.getId(),
						flowPublishJob.getId()+"_flowjob_group", 
						FlowJob.class);
				return flag;
			}
		}
		return false;
	}

	@Override
	public GridView page(Map params) {
		PageAble pa = PageAble.createPage(params);
		GridView grid = flowPublishJobDao.page(params, pa);
		if(grid != null && grid.getRows() != null && grid.getRows().size() > 0){
			List<FlowPublishJob> datas = grid.getRows();
			List<String> jobIds = new ArrayList<String>();
			
			for (FlowPublishJob job : datas) {
				jobIds.add(job.getId());
			}

			
			for (FlowPublishJob job : datas) {
				
				// The creator is first looked up as an organization user id; if that fails it is
				// taken as a user-info id and the org user is found through its userId;
				// creatorName stays unset if both lookups fail.
				if(job.getCreator() != null){
					OrgUser user = empService.getOrgUserById(job.getCreator());
					if(user != null){
						job.setCreatorName(user.getName());
					}else{
						UserInfo u = userService.getUserById(job.getCreator());
						if(u != null){
							user = empService.getOrgUserById(u.getUserId());
							if(user != null){
								job.setCreatorName(user.getName());
							}
						}
					}
				}
				
				triggerService.matchTrigger(job.getId(), job.getTrigger());
				
				//查询成功次数与失败次数
				job.setSuccessCount(triggerLogService.successCount(job.getId()));
				job.setFailedCount(triggerLogService.failCount(job.getId()));
				//更改state的状态
				JobTriggerUtil.check(job.getTrigger());
				//查最后的五条流水记录
				List<TriggerLog> logs = triggerLogService.lastFiveLogs(job.getId());
				// The first of the last five logs is taken as the most recent run.
				TriggerLog log = logs.size()>0?logs.get(0):null;
				
				job.setLogs(logs);
				// 显示最后一次执行日志的情况
				if (log != null) {
					// spendTime is in milliseconds and integer division gives whole seconds, so
					// 2500 ms shows as a cost of 2.
					job.setCost((int)(log.getSpendTime()/1000L));
					job.setResult(log.getRunResult());
					job.getTrigger().setPrevtime(DateUtils.format(log.getRunTime(), "yyyy-MM-dd HH:mm:ss"));
				}
				
			}
		}
		return grid;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Map<String,Integer> selectCount(List<Object> summary,String jobId){
		Map<String,Integer> result = new HashMap<String,Integer>();
		int success = 0;
		int fail = 0;
		for (Object row : summary) {
			Object[] rowData = (Object[]) row;
			Object id = rowData[0];
			Integer type = (Integer) rowData[1];
			BigInteger value = (BigInteger)rowData[2];
			if(jobId.equals(id)){
				if(type != null && type == 0){
					fail = value.intValue();
				}else if(type != null && type == 1){
					success = value.intValue();
				}
				
			}
		}
		result.put("success", success);
		result.put("fail", fail);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void startJob(String id, String triggerId) {
		//先删除
		triggerService.removeTriggerRole(triggerId, id, id+"_flowjob_group");
		triggerService.run(triggerId, 
				id,id+"_flowjob_group" , FlowJob.class);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteJob(String id, String triggerId) {
		// 删除已经提交的任务
		triggerService.remove(triggerId, id, id+"_flowjob_group");
		//删除任务记录
		flowPublishJobDao.remove(id);
	}
	@Override
	public int getJobCountWithPublishObjId(String publishObjId){
		return flowPublishJobDao.getJobCountWithPublishObjId(publishObjId);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void removeByPublishId(String publishObjId){
		List<FlowPublishJob> jobs = flowPublishJobDao.getJobsWithPublishObjId(publishObjId);
		if(jobs != null && jobs.size() > 0){
			for (FlowPublishJob flowPublishJob : jobs) {
				// Uses the jobId saved by save as the trigger id for each job of the publish
				// object.
				triggerService.removeTriggerRole(flowPublishJob.getJobId(), flowPublishJob.getId(), flowPublishJob.getId()+"_flowjob_group");
				flowPublishJobDao.remove(flowPublishJob.getId());
			}
		}
	}
	
	@Override
	public boolean stopJob(String id, String triggerId) {
		// triggerId is not used; the running execution is stopped by job id alone.
		return executeJobManager.stopExecute(id);
		
	}
	
	@Override
    public TriggerLog getLog(String id){
       return triggerLogService.getLog(id);
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public void pauseJob(String id, String triggerId){
      triggerService.pauseTrigger(triggerId, id, id+"_flowjob_group");
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public void restartJob(String id, String triggerId){
      triggerService.restartTrigger(triggerId, id, id+"_flowjob_group");
    }

	@Override
	public List<FlowPublishJob> listJobByPublishObjId(String publishId) {
		return flowPublishJobDao.listJobByPublishObjId(publishId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean manualJob(String id, String triggerId) {
		List<TriggerLog> logs = triggerLogService.lastFiveLogs(id);
		// Example: a latest log of 400 ms with runResult -1 gives cost 0 and result -1, so the job
		// is not started. With no log, cost stays -1 and the run goes ahead.
		TriggerLog log = logs.size()>0?logs.get(0):null;
		
		int cost = -1;
		int result = -1;
		if (log != null) {
			cost = (int)(log.getSpendTime()/1000L);
			result = log.getRunResult();
		}
		if(cost == 0 && result == -1){
			return false;
		}
		
		// 判断是否以被存储过job
		try {
			// A job not yet stored in the scheduler is registered through run first, so manualJob
			// can fire it. A RuntimeException from any of these calls is printed and turned into
			// false.
			boolean job = triggerService.isStoredJob(id, id+"_flowjob_group");
			if(!job){
				triggerService.run(triggerId, 
						id,id+"_flowjob_group" , FlowJob.class);
			}
			triggerService.manualJob(triggerId, id, id+"_flowjob_group");
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean hasTriggerExist(String name, String id , String themeId) {
		// Passes the trigger name, job id and theme id straight to the DAO's name check.
		return flowPublishJobDao.existTriggerName(name, id , themeId);
	}
}
