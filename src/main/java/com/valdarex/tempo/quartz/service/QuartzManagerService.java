/*
 * Spring service that manages Quartz jobs and triggers through the scheduler held by the injected
 * SchedulerFactoryBean. Once the bean is built, it starts that scheduler if it is shut down and
 * attaches every listener currently held in QuartzListenerRegister's static lists. Jobs are added
 * either from a cron string or from a caller-supplied ScheduleBuilder. Each update removes the
 * job's trigger and job and then adds them again through the matching addJob overload. Most
 * operations wrap any failure in a RuntimeException carrying the job name, while
 * getNextTriggerTime and isExist log the failure and return null or false.
 */
package com.valdarex.tempo.quartz.service;

import com.valdarex.tempo.quartz.bean.JobListenerBean;
import com.valdarex.tempo.quartz.bean.TriggerListenerBean;

import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

/**
 * 任务调度管理器类
 */
@Service
public class QuartzManagerService {

    private Logger logger = Logger.getLogger(QuartzManagerService.class);

    /**
     * Every method fetches the Scheduler from this factory bean on each call rather than caching
     * it.
     */
    @Autowired
    private SchedulerFactoryBean tempoSchedulerFactory;

    /**
     * Runs once after injection, so listeners must be placed in QuartzListenerRegister before this
     * bean is created; entries added later are never attached.
     */
    @PostConstruct
    private void init() {
        startScheduler();
    }

    /**
     * 如果没有定时任务就创建，有的话就改为cron
     * 功能:根据指定的名字默认修改指定的trigger的cron;若采用可视化如果新增jobDetail就走addJob方法；修改jobDetail就走updateJob
     *
     * @param jobName          定时任务名称
     * @param jobGroupName     定时任务组名
     * @param triggerName      定时任务触发器名
     * @param triggerGroupName 定时任务触发器组名
     * @param cron             时间设置，参考quartz说明文档
     */
    public void initJob(String jobName, String jobGroupName,
                        String triggerName, String triggerGroupName, Class jobClass, String cron) {

        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();

            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroupName);
            // The cast assumes any existing trigger under this key is a CronTrigger; a trigger of
            // another type throws ClassCastException, which is wrapped below.
            CronTrigger trigger = (CronTrigger) sched.getTrigger(triggerKey);
            if (trigger == null) { // 未找到，新增
                logger.info("未找到调度任务" + jobName + ",将新创建任务！");
                // No parameters, start or end time are passed, so the new trigger starts at build
                // time and has no end.
                addJob(jobName, jobGroupName, triggerName, triggerGroupName, jobClass, cron, null, null, null);
            } else { // 修改
                // An existing trigger is replaced by remove then add, so the new cron takes effect
                // and any old JobDataMap contents are dropped.
                updateJob(jobName, jobGroupName, triggerName, triggerGroupName, jobClass, cron, null, null, null);
            }

        } catch (Exception e) {
            throw new RuntimeException("初始化调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 非可视化添加Job
     * 功能：根据定时任务名，任务组名，任务触发器名，任务触发器组名，任务类，cron表达式，任务执行参数添加任务，若任务已存在，报错！
     *
     * @param jobName          定时任务名称
     * @param jobGroupName     定时任务组名
     * @param triggerName      定时任务触发器名
     * @param triggerGroupName 定时任务触发器组名
     * @param jobClass         任务类
     * @param cron             时间设置，参考quartz说明文档
     * @param param            执行参数
     */
    public void addJob(String jobName, String jobGroupName,
                       String triggerName, String triggerGroupName, Class jobClass, String cron,
                       Map param, Date startTime, Date endTime) {

        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();

            // 创建任务
            JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroupName).build();

            // 传入执行参数
            if (param != null) {
                // Clearing before putAll makes the job data exactly the caller's map; a null param
                // leaves the new JobDetail's map empty.
                jobDetail.getJobDataMap().clear();
                jobDetail.getJobDataMap().putAll(param);
            }

            // 创建触发器
            TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
            // In Quartz, withIdentity returns the same builder instance, so startAt and endAt set
            // through builder still reach triggerBuilder.build().
            TriggerBuilder builder =
                    triggerBuilder.withIdentity(triggerName, triggerGroupName);
            // 设置开始时间
            if (startTime != null) {
                // Without a start time, Quartz's TriggerBuilder starts the trigger at the moment
                // build is called.
                builder.startAt(startTime);
            }
            // 设置结束时间
            if (endTime != null) {
                builder.endAt(endTime);
            }
            // An invalid cron string makes cronSchedule throw here, before anything is scheduled.
            // With do-nothing misfire handling, missed fire times are skipped and the trigger
            // waits for its next cron time.
            triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing());

            // The cast holds because the schedule set above is always a CronScheduleBuilder.
            CronTrigger trigger = (CronTrigger) triggerBuilder.build();

            // 调度容器设置JobDetail和Trigger
            sched.scheduleJob(jobDetail, trigger);

            logger.info("添加调度任务" + jobName + "完成！");

        } catch (Exception e) {
            // This also covers scheduleJob rejecting a job key or trigger key that already exists.
            throw new RuntimeException("添加调度任务" + jobName + "出错!", e);
        }

    }

    /**
     * 可视化添加Job
     * 功能：根据定时任务名，任务组名，任务触发器名，任务触发器组名，任务类，调度设置，任务执行参数添加任务，若任务已存在，报错！
     *
     * @param jobName          定时任务名称
     * @param jobGroupName     定时任务组名
     * @param triggerName      定时任务触发器名
     * @param triggerGroupName 定时任务触发器组名
     * @param jobClass         任务类
     * @param param            执行参数
     * @param startTime        指定开始时间
     * @param endTime          指定迄止时间
     * @param schedBuilder     调度设置
     */
    public void addJob(String jobName, String jobGroupName,
                       String triggerName, String triggerGroupName, Class<? extends Job> jobClass,
                       Map<String, Object> param, Date startTime, Date endTime, ScheduleBuilder<? extends Trigger> schedBuilder) {
        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            // 创建任务
            JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroupName).build();

            // 传入执行参数
            if (param != null) {
                jobDetail.getJobDataMap().clear();
                jobDetail.getJobDataMap().putAll(param);
            }

            // 创建触发器
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName)
                    .withSchedule(schedBuilder).startAt(startTime != null ? startTime : new Date()).endAt(endTime).build();
            // Start time defaults to now, and a null endTime passed to endAt leaves the trigger
            // without an end, repeating as long as schedBuilder allows.
            sched.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            throw new RuntimeException("添加调度任务" + jobName + "出错!", e);
        }

    }

    /**
     * 可视化添加Job,增加优先级设置
     * 功能：根据定时任务名，任务组名，任务触发器名，任务触发器组名，任务类，调度设置，任务执行参数添加任务，若任务已存在，报错！
     *
     * @param jobName          定时任务名称
     * @param jobGroupName     定时任务组名
     * @param triggerName      定时任务触发器名
     * @param triggerGroupName 定时任务触发器组名
     * @param jobClass         任务类
     * @param param            执行参数
     * @param startTime        指定开始时间
     * @param endTime          指定迄止时间
     * @param triggerPriority  指定触发器优先级
     * @param schedBuilder     调度设置
     */
    public void addJob(String jobName, String jobGroupName,
                       String triggerName, String triggerGroupName, Class<? extends Job> jobClass,
                       Map<String, Object> param, Date startTime, Date endTime, int triggerPriority, ScheduleBuilder<? extends Trigger> schedBuilder) {
        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            // 创建任务
            JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroupName).build();

            // 传入执行参数
            if (param != null) {
                jobDetail.getJobDataMap().clear();
                jobDetail.getJobDataMap().putAll(param);
            }

            // 创建触发器
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName)
                    .withSchedule(schedBuilder).withPriority(triggerPriority).startAt(startTime != null ? startTime : new Date()).endAt(endTime).build();
            // Quartz uses the priority to pick between triggers due at the same time when worker
            // threads are scarce; otherwise it behaves like the overload without priority.
            sched.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            throw new RuntimeException("添加调度任务" + jobName + "出错!", e);
        }

    }

    /**
     * 非可视化修改Job
     * 先删除，再添加，达到修改的效果
     *
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     * @param jobClass         任务类
     * @param cron             cron 表达式
     * @param param            执行参数
     */
    public void updateJob(String jobName, String jobGroupName,
                          String triggerName, String triggerGroupName, Class<?> jobClass,
                          String cron, Map<String, Object> param, Date startTime, Date endTime) {
        // Removal and re-adding are separate scheduler calls; if addJob fails, the old job and
        // trigger stay removed and the error surfaces wrapped twice, inside this method's message.
        try {
            // 先删除
            removeJob(jobName, jobGroupName, triggerName, triggerGroupName);
            // 再添加
            addJob(jobName, jobGroupName, triggerName, triggerGroupName, jobClass, cron, param, startTime, endTime);
            logger.info("修改调度任务" + jobName + "完成！");
        } catch (Exception e) {
            throw new RuntimeException("修改调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 可视化修改Job
     * 先删除，再添加，达到修改的效果
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     * @param jobClass         任务类
     * @param param            执行参数
     * @param schedBuilder     调度设置
     */
    public void updateJob(String jobName, String jobGroupName,
                          String triggerName, String triggerGroupName, Class<? extends Job> jobClass,
                          Map<String, Object> param, Date startTime, Date endTime, ScheduleBuilder<? extends Trigger> schedBuilder) {
        // Same remove-then-add sequence as the cron variant, with the trigger shape taken from
        // schedBuilder instead of a cron string.
        try {
            // 先删除
            removeJob(jobName, jobGroupName, triggerName, triggerGroupName);
            // 再添加
            addJob(jobName, jobGroupName, triggerName, triggerGroupName, jobClass, param, startTime, endTime, schedBuilder);
            logger.info("修改调度任务" + jobName + "完成！");
        } catch (Exception e) {
            throw new RuntimeException("修改调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 可视化修改Job
     * 先删除，再添加，达到修改的效果
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     * @param jobClass         任务类
     * @param param            执行参数
     * @param triggerPriority  指定触发器优先级
     * @param schedBuilder     调度设置
     */
    public void updateJob(String jobName, String jobGroupName,
                          String triggerName, String triggerGroupName, Class<? extends Job> jobClass,
                          Map<String, Object> param, Date startTime, Date endTime, int triggerPriority, ScheduleBuilder<? extends Trigger> schedBuilder) {
        // Same remove-then-add sequence, also setting the trigger priority on the re-added
        // trigger.
        try {
            // 先删除
            removeJob(jobName, jobGroupName, triggerName, triggerGroupName);
            // 再添加
            addJob(jobName, jobGroupName, triggerName, triggerGroupName, jobClass, param, startTime, endTime, triggerPriority, schedBuilder);
            logger.info("修改调度任务" + jobName + "完成！");
        } catch (Exception e) {
            throw new RuntimeException("修改调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 移除任务
     *
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     */
    public void removeJob(String jobName, String jobGroupName, String triggerName,
                          String triggerGroupName) {
        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();

            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroupName);

            // Removal is keyed on the trigger: if no trigger exists under these names, nothing is
            // deleted, even when a job with jobName exists, and no error is raised.
            if (sched.getTrigger(triggerKey) != null) {
                // The trigger is paused, then unscheduled, then the job named by jobName and
                // jobGroupName is deleted. That job need not be the one the trigger pointed to.
                sched.pauseTrigger(triggerKey);
                sched.unscheduleJob(triggerKey);
                sched.deleteJob(JobKey.jobKey(jobName, jobGroupName));
                logger.info("移除调度任务" + jobName + "完成！");
            }

        } catch (Exception e) {
            throw new RuntimeException("移除调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 启动调度
     */
    private void startScheduler() {
        // Quartz's isShutdown is true only after shutdown has been called, so start is invoked
        // only in that state. Listeners are attached on every run of this method, whatever the
        // scheduler state.
        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            // 若任务调度已关闭，就启动
            if (sched.isShutdown()) {
                sched.start();
            }

            // 注入listener监听
            // job
            for (JobListenerBean jl : QuartzListenerRegister.jobListeners) {
                // A listener bean with matchers is limited to jobs those matchers accept. With
                // null or empty matchers, Quartz registers it for all jobs.
                if (jl.getMatchers() != null && jl.getMatchers().size() > 0) {
                    sched.getListenerManager().addJobListener(jl.getJobListenerInst(), jl.getMatchers());
                } else {
                    sched.getListenerManager().addJobListener(jl.getJobListenerInst());
                }
            }
            // trigger
            for (TriggerListenerBean tl : QuartzListenerRegister.triggerListener) {
                // Same rule as for job listeners: non-empty matchers narrow the triggers the
                // listener sees, and otherwise it applies to all triggers.
                if (tl.getMatchers() != null && tl.getMatchers().size() > 0) {
                    sched.getListenerManager().addTriggerListener(tl.getTrigerListenerInst(), tl.getMatchers());
                } else {
                    sched.getListenerManager().addTriggerListener(tl.getTrigerListenerInst());
                }
            }
            // scheduler
            for (SchedulerListener sl : QuartzListenerRegister.schedulerListener) {
                // Scheduler listeners take no matchers and receive all scheduler events.
                sched.getListenerManager().addSchedulerListener(sl);

            }

            logger.info("任务调度服务初始化启动完成！");
        } catch (Exception e) {
            throw new RuntimeException("启动调度出错!", e);
        }
    }

    /**
     * 关闭任务调度
     */
    protected void shutdownScheduler() {
        // After shutdown, startScheduler calls start again only on its next run, which in this
        // class happens only from init.
        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            // 关闭任务调度
            if (!sched.isShutdown()) {
                sched.shutdown();
            }

            logger.info("任务调度服务关闭完成！");
        } catch (Exception e) {
            throw new RuntimeException("关闭调度出错!", e);
        }
    }

    /**
     * 暂停定时任务
     *
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     */
    public void pauseJob(String jobName, String jobGroupName, String triggerName,
                         String triggerGroupName) {

        try {
            // jobName and jobGroupName are used only in the log and error messages; the pause
            // targets the trigger key alone.
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName,
                    triggerGroupName);

            Trigger trigger = sched.getTrigger(triggerKey);
            // A missing trigger is silently ignored, so callers cannot tell a pause from a no-op.
            if (trigger != null) {
                sched.pauseTrigger(triggerKey);
                logger.info("暂停调度任务" + jobName + "完成！");
            }

        } catch (Exception e) {
            throw new RuntimeException("暂停调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 重启定时任务，需要先暂停
     *
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     */
    public void restartJob(String jobName, String jobGroupName, String triggerName,
                           String triggerGroupName) {
        try {

            // Resuming the trigger applies its misfire rule to fire times missed while paused;
            // cron triggers added through the cron addJob skip them.
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName,
                    triggerGroupName);

            Trigger trigger = sched.getTrigger(triggerKey);
            if (trigger != null) {
                sched.resumeTrigger(triggerKey);
                logger.info("重启调度任务" + jobName + "完成！");
            }
        } catch (Exception e) {
            throw new RuntimeException("重启调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 手动执行一次任务
     *
     * @param jobName          任务名
     * @param jobGroupName     任务组名
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     */
    public void manualJob(String jobName, String jobGroupName, String triggerName,
                          String triggerGroupName) {

        try {
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName,
                    triggerGroupName);

            // The job to run comes from the trigger's job key, not from jobName and jobGroupName,
            // which only appear in messages.
            Trigger trigger = sched.getTrigger(triggerKey);
            if (trigger != null) {
                // The trigger's own JobDataMap is passed, with triggerId set to triggerName, so
                // the single run sees the trigger's data plus that entry. The run happens
                // immediately and does not change the trigger's schedule.
                JobDataMap jdm = trigger.getJobDataMap();
                jdm.put("triggerId", triggerName);
                sched.triggerJob(trigger.getJobKey(), jdm);
                logger.info("手动执行调度任务" + jobName + "完成！");
            }
        } catch (Exception e) {
            // The error is logged here with its stack trace as well as rethrown, unlike the other
            // operations.
            logger.error(e.getMessage(), e);
            throw new RuntimeException("手动执行调度任务" + jobName + "出错!", e);
        }
    }

    /**
     * 根据指定的名字获取触发器的下一步执行时间;
     *
     * @param triggerName      任务触发器名
     * @param triggerGroupName 任务触发器组名
     * @return 下一次执行时间，触发器不存在或出错时为null
     */
    public Date getNextTriggerTime(String triggerName, String triggerGroupName) {
        try {
            Trigger trigger;
            Scheduler sched = tempoSchedulerFactory.getScheduler();
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroupName);
            trigger = sched.getTrigger(triggerKey);
            // getFireTimeAfter computes from the trigger's schedule alone. A paused trigger still
            // reports its next scheduled time, and a trigger past its end time yields null.
            return trigger != null ? trigger.getFireTimeAfter(new Date()) : null;
        } catch (Exception e) {
            // Only the exception class and message are logged, without a stack trace, and the
            // method falls through to return null.
            logger.error(e.getClass().getName() + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * 根据名称查询是否存在指定的任务
     *
     * @param jobName      任务名
     * @param jobGroupName 任务组名
     * @return 任务存在时为true，不存在或出错时为false
     */
    public boolean isExist(String jobName, String jobGroupName) {
        // Only the job key is checked; triggers are not consulted, so a job stored without any
        // trigger still counts as existing.
        Scheduler sched;
        JobDetail jobDetail;
        try {
            sched = tempoSchedulerFactory.getScheduler();
            JobKey jobKey = JobKey.jobKey(jobName, jobGroupName);

            jobDetail = sched.getJobDetail(jobKey);
            return jobDetail != null;
        } catch (SchedulerException e) {
            e.printStackTrace();
            logger.error(e);
        }
        return false;
    }
}
