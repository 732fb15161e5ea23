package com.valdarex.tempo.quartz.service;

import com.valdarex.tempo.quartz.bean.JobListenerBean;
import com.valdarex.tempo.quartz.bean.TriggerListenerBean;

import java.util.ArrayList;
import java.util.List;

import org.quartz.SchedulerListener;

/**
 * quartz 监听初始化类
 * 目前预留 Job、Trigger、Scheduler三种监听器
 */
public class QuartzListenerRegister {
    /**
     * 业务侧可统一框架的Job注册Listener，以便于统一进行Filter等操作
     */
    public static  List<JobListenerBean> jobListeners = new ArrayList<>();
    /**
     * 业务侧可统一框架的Trigger注册Listener，以便于统一进行Filter等操作
     */
    public static List<TriggerListenerBean> triggerListener = new ArrayList<>();
    /**
     * 业务侧可统一框架的Scheduler注册Listener，以便于统一进行Filter等操作
     */
    public static List<SchedulerListener> schedulerListener = new ArrayList<>();
}
