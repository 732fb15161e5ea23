/*
 * Manages scheduled tasks by keeping each TriggerRole record in the DAO and its Quartz job and
 * trigger in QuartzManagerService in step, with run statistics taken from the trigger-log service.
 * Methods that take jobName and jobGroupName let the caller name the job, while the
 * single-argument ones name the job after the trigger id in "default_job_group". Every scheduling
 * method builds the same inputs: a job data map holding "data" and "retryNum", start and end dates
 * from ScheduleUtils, the priority as an Integer, and a schedule from ScheduleUtils.buildSchedule.
 * A trigger scheduled through one family must be paused, restarted, fired or removed through the
 * same family, because the two use different trigger groups.
 */
package com.valdarex.tempo.schedule.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.quartz.service.QuartzManagerService;
import com.valdarex.tempo.schedule.dao.ITriggerDao;
import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.schedule.service.ITriggerLogService;
import com.valdarex.tempo.schedule.service.ITriggerService;
import com.valdarex.tempo.schedule.utils.ScheduleUtils;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.quartz.Job;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties TriggerRole records, their run logs and the Quartz scheduler together. Triggers created by
 * run(id, jobName, jobGroupName, jobClass) are named by the trigger id in group id +
 * "_flowjob_trigger_group", so id "t1" gives group "t1_flowjob_trigger_group"; those of
 * run(TriggerRole) are in group "default_job_trigger_group".
 */
@Service
public class TriggerServiceImpl implements ITriggerService {

	Logger logger = Logger.getLogger(TriggerServiceImpl.class);
	/**
	 * Stores TriggerRole records and also fills in each record's runtime fields through
	 * matchTrigger.
	 */
	@Autowired
	private ITriggerDao triggerDao;

	@Autowired
	private QuartzManagerService quartzManagerService;

	/**
	 * Supplies the success, failure, cost and recent-log figures for page, and has its logs
	 * cleared by remove and delete.
	 */
	@Autowired
	private ITriggerLogService logService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valdarex.tempo.schedule.service.ITriggerService#count(java.util.Map)
	 */
	@Override
	public long count(Map<String, Object> param) {
		return triggerDao.count(param);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valdarex.tempo.schedule.service.ITriggerService#create(com.valdarex
	 * .tempo.schedule.model.TriggerRole)
	 */
	@Override
	public boolean create(TriggerRole trigger) {

		// The creator is taken from the current Shiro session: the user id from the User stored
		// under "userInfo" and the display name from the "username" attribute.
		Subject subject = SecurityUtils.getSubject();
		Session session = subject.getSession();
		User userInfo = null;
		if (session != null) {
			userInfo = (User) session.getAttribute("userInfo");
		}
		// userInfo can only be non-null when the session was non-null, so this check also guards
		// the second session read; without a logged-in user the record is inserted with its
		// creator fields untouched.
		if (userInfo != null) {
			String createBy = (String) session.getAttribute("username");
			String userId = userInfo.getId();
			trigger.setCreator(userId);
			trigger.setCreatorName(createBy);
		}
		// Success means the DAO's insert returned a non-null value.
		return triggerDao.insert(trigger) != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valdarex.tempo.schedule.service.ITriggerService#exist(com.valdarex.
	 * tempo.schedule.model.TriggerRole)
	 */
	@Override
	public boolean exist(TriggerRole trigger) {

		return triggerDao.exist(trigger);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valdarex.tempo.schedule.service.ITriggerService#update(com.valdarex
	 * .tempo.schedule.model.TriggerRole)
	 */
	@Override
	public boolean update(TriggerRole trigger) {

		return triggerDao.update(trigger) != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valdarex.tempo.schedule.service.ITriggerService#page(java.util.Map)
	 */
	@Override
	public GridView page(Map<String, Object> params) {

		// The same params map drives both the paging window built here and the DAO's filtering.
		PageAble pa = PageAble.createPage(params);
		GridView grid = triggerDao.page(params, pa);
		// A null or empty grid is returned as it is, with no log lookups.
		if (grid != null && grid.getRows() != null && grid.getRows().size() > 0) {
			List<TriggerRole> datas = (List<TriggerRole>) grid.getRows();
			for (TriggerRole job : datas) {
				// Each row costs one DAO call and four log-service calls, so a page of 20 rows
				// makes 100 extra calls.
				matchTrigger(job.getId(), job);
				job.setSuccessCount(logService.successCount(job.getId()));
				job.setFailedCount(logService.failCount(job.getId()));
				job.setCost(logService.lastCost(job.getId()));
				List<TriggerLog> logs = logService.lastFiveLogs(job.getId());
				job.setLogs(logs);
				// prevtime is set only when at least one recent log exists, from the run time of
				// the first log returned, formatted as yyyy-MM-dd HH:mm:ss.
				if (logs != null && logs.size() > 0) {
					job.setPrevtime(DateUtils.format(logs.get(0).getRunTime(), "yyyy-MM-dd HH:mm:ss"));
				}
			}
		}

		return grid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#run(java.lang.
	 * String, java.lang.String, java.lang.String, java.lang.Class)
	 */
	@Override
	public void run(String id, String jobName, String jobGroupName, Class<? extends Job> jobClass) {

		// The record is reloaded by id, so the stored values drive the schedule; an id with no
		// stored record fails on the next line.
		TriggerRole trigger = triggerDao.getById(id);

		Map<String, Object> param = new HashMap<>();
		param.put("data", trigger.getParam());
		param.put("retryNum", trigger.getRetryNum());

		// The start date combines the record's start date and start time fields, while the end
		// date comes from the end date field alone.
		Date startTime = ScheduleUtils.convertTime(trigger.getStarttime(), trigger.getStime());
		Date endTime = ScheduleUtils.convertEndTime(trigger.getEndtime());

		// The trigger is keyed by the record id in the id-based "_flowjob_trigger_group" group,
		// which is the key that the pause, restart, manual and remove methods of this family
		// rebuild.
		quartzManagerService.addJob(jobName, jobGroupName, trigger.getId(), trigger.getId() + "_flowjob_trigger_group",
				jobClass, param, startTime, endTime, Integer.valueOf(trigger.getPriority()),
				ScheduleUtils.buildSchedule(trigger));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#matchTrigger(
	 * java.lang.String,
	 * com.valdarex.tempo.schedule.model.TriggerRole)
	 */
	@Override
	public void matchTrigger(String jobid, TriggerRole trigger) {

		triggerDao.matchTrigger(jobid, trigger);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * removeTriggerRole(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void removeTriggerRole(String id, String jobName, String jobGroupName) {

		// Removes only the scheduler entry, while the record and its logs stay, unlike remove.
		quartzManagerService.removeJob(jobName, jobGroupName, id, id + "_flowjob_trigger_group");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * pauseTrigger(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void pauseTrigger(String id, String jobName, String jobGroupName) {

		// Reaches only triggers scheduled through the four-argument run or updateTriggerRole,
		// because it rebuilds the same trigger key.
		quartzManagerService.pauseJob(jobName, jobGroupName, id, id + "_flowjob_trigger_group");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * restartTrigger(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void restartTrigger(String id, String jobName, String jobGroupName) {

		quartzManagerService.restartJob(jobName, jobGroupName, id, id + "_flowjob_trigger_group");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * updateTriggerRole(com.valdarex.tempo.schedule.model.TriggerRole,
	 * java.lang.String, java.lang.String, java.lang.Class)
	 */
	@Override
	public void updateTriggerRole(TriggerRole triggerRole, String jobName, String jobGroupName,
			Class<? extends Job> jobClass) {

		// Unlike the four-argument run, this uses the object passed in rather than reloading it,
		// so values the caller has not saved are scheduled.
		Map<String, Object> param = new HashMap<>();
		param.put("data", triggerRole.getParam());
		param.put("retryNum", triggerRole.getRetryNum());

		Date startTime = ScheduleUtils.convertTime(triggerRole.getStarttime(), triggerRole.getStime());
		Date endTime = ScheduleUtils.convertEndTime(triggerRole.getEndtime());

		quartzManagerService.updateJob(jobName, jobGroupName, triggerRole.getId(),
				triggerRole.getId() + "_flowjob_trigger_group", jobClass, param, startTime, endTime,
				Integer.valueOf(triggerRole.getPriority()), ScheduleUtils.buildSchedule(triggerRole));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * manualJob(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void manualJob(String id, String jobName, String jobGroupName) {

		// Fires the job now through the scheduler service, addressed by the same id-based trigger
		// key.
		quartzManagerService.manualJob(jobName, jobGroupName, id, id + "_flowjob_trigger_group");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#
	 * remove(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void remove(String id, String jobName, String jobGroupName) {

		// The scheduler entry is removed before the record and its logs, so if this call throws,
		// the record and logs stay in place.
		quartzManagerService.removeJob(jobName, jobGroupName, id, id + "_flowjob_trigger_group");

		triggerDao.remove(id);

		logService.removeByTriggerId(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#delete(java.
	 * lang.String)
	 */
	@Override
	public void delete(String id) {
		// Default-group counterpart of remove: the job name is the trigger id, and the record and
		// its logs are deleted afterwards in the same order.
		quartzManagerService.removeJob(id, "default_job_group", id, "default_job_trigger_group");

		triggerDao.remove(id);

		logService.removeByTriggerId(id);
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#run(com.valdarex.tempo.schedule.model.TriggerRole)
	 */
	@Override
	public void run(TriggerRole trigger) {
		// The job is named after the trigger id in "default_job_group", and its class is chosen
		// from the record's jobcode.
		Map<String, Object> param = new HashMap<>();
		param.put("data", trigger.getParam());
		param.put("retryNum", trigger.getRetryNum());

		Date startTime = ScheduleUtils.convertTime(trigger.getStarttime(), trigger.getStime());
		Date endTime = ScheduleUtils.convertEndTime(trigger.getEndtime());

		quartzManagerService.addJob(trigger.getId(), "default_job_group",
				trigger.getId(), "default_job_trigger_group", getJobClass(trigger), param,
				startTime, endTime,
				Integer.valueOf(trigger.getPriority()),
				ScheduleUtils.buildSchedule(trigger));
		
	}

	/**
	 * 描述：获取触发器的Job class
	 * 
	 * @param trigger
	 * @return: Class<? extends Job>
	 */
	private Class<? extends Job> getJobClass(TriggerRole trigger) {
		// A jobcode of "script" selects ScriptJob, loaded by name, while a null trigger, a null or
		// other jobcode such as "http", or a failure to load the class all fall back to BaseJob.
		if (trigger != null && trigger.getJobcode() != null) {
			if (trigger.getJobcode().equals("script")) {
				try {
					return (Class<? extends Job>) Class.forName("com.valdarex.tempo.schedule.job.biz.ScriptJob");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return BaseJob.class;
				}
			}
		}
		return BaseJob.class;
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#stop(java.lang.String)
	 */
	@Override
	public boolean stop(String id) {
		TriggerLog trigger = logService.getLastTriggerLog(id);
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#updateTriggerRole(com.valdarex.tempo.schedule.model.TriggerRole)
	 */
	@Override
	public void updateTriggerRole(TriggerRole trigger) {
		// The job class is worked out again from jobcode, so changing a record's jobcode to or
		// from "script" changes which class the updated job runs.
		Map<String, Object> param = new HashMap<>();
		param.put("data", trigger.getParam());
		param.put("retryNum", trigger.getRetryNum());

		Date startTime = ScheduleUtils.convertTime(trigger.getStarttime(), trigger.getStime());
		Date endTime = ScheduleUtils.convertEndTime(trigger.getEndtime());

		quartzManagerService.updateJob(trigger.getId(), "default_job_group",
				trigger.getId(), "default_job_trigger_group", getJobClass(trigger), param,
				startTime, endTime,
				Integer.valueOf(trigger.getPriority()),
				ScheduleUtils.buildSchedule(trigger));
				
		
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#pauseJob(java.lang.String)
	 */
	@Override
	public void pauseJob(String id) {
		
		// Pauses the job keyed by the trigger id in the default job and trigger groups used by
		// run(TriggerRole).
		quartzManagerService.pauseJob(id, "default_job_group", id, "default_job_trigger_group");
		
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#manualJob(java.lang.String)
	 */
	@Override
	public void manualJob(String id) {
		
		// Fires the default-group job now rather than waiting for its schedule.
		quartzManagerService.manualJob(id, "default_job_group", id, "default_job_trigger_group");
		
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#restartJob(java.lang.String)
	 */
	@Override
	public void restartJob(String id) {
		// Resumes the default-group job that pauseJob paused.
		quartzManagerService.restartJob(id, "default_job_group", id, "default_job_trigger_group");
		
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#isRunning(java.lang.String)
	 */
	@Override
	public boolean isRunning(String id) {
		
		// Answered from the stored data through the DAO rather than by asking the scheduler.
		return triggerDao.isRunning(id);
	}
	/* (non-Javadoc)
	 * @see com.valdarex.tempo.schedule.service.ITriggerService#getNextTriggerTime(com.valdarex.tempo.schedule.model.TriggerRole)
	 */
	@Override
	public Date getNextTriggerTime(TriggerRole trigger) {
		// Looks the trigger up in the id-based "_flowjob_trigger_group" group, so it reports on
		// triggers scheduled by the four-argument run or updateTriggerRole.
		return quartzManagerService.getNextTriggerTime(trigger.getId(),trigger.getId()+ "_flowjob_trigger_group");
	}

	@Override
	public boolean isStoredJob(String triggerId, String triggerGroup) {
		// The caller passes the full trigger group name, suffix included, and the check is made
		// against the scheduler rather than the DAO.
		return quartzManagerService.isExist(triggerId, triggerGroup);
	}


}
