/*
 * Registers the periodic mail-sending Quartz job when Spring creates this bean. The interval in
 * minutes is read from the key paes_send_mail_job_interval in dictionary.config.properties on the
 * classpath. That interval becomes a cron expression, which is passed with fixed job and trigger
 * names to QuartzManagerService.initJob so that SendMailJob runs on that schedule.
 */
package com.valdarex.tempo.pa.mail.job;

import com.valdarex.tempo.quartz.service.QuartzManagerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * 自动发送邮件任务初始化
 */
@Service
public class InitSendMailJob {
    private Logger logger = Logger.getLogger(InitSendMailJob.class);
    //任务名称
    public static final String PA_SEND_MAIL_JOB_ID = "PA_SEND_MAIL_JOB_ID";
    //任务组名称
    public static final String PA_SEND_MAIL_JOB_GROUPID = "PA_SEND_MAIL_JOB_GROUPID";
    //触发器名称
    public static final String PA_SEND_MAIL_TRIGGER_ID = "PA_SEND_MAIL_TRIGGER_ID";
    //触发器组名称
    public static final String PA_SEND_MAILTRIGGER_GROUPID = "PA_SEND_MAIL_TRIGGER_GROUPID";

    @Autowired
    private QuartzManagerService quartzManagerService;

    /**
     * 初始化方法
     */
    @PostConstruct
    public void initCacheJob() {
        // Failures are only logged, so bean creation and application startup go on without the job
        // being scheduled.
        try {
            // 获取设置配置，间隔多长时间执行一次
            String cronExpression = getCronString();
            //任务处理类
            quartzManagerService.initJob(PA_SEND_MAIL_JOB_ID, PA_SEND_MAIL_JOB_GROUPID, PA_SEND_MAIL_TRIGGER_ID, PA_SEND_MAILTRIGGER_GROUPID, SendMailJob.class, cronExpression);
            logger.info("发送邮件任务初始化启动完成！");
        } catch (Exception e) {
            logger.error("发送邮件任务初始化启动失败！", e);
        }
    }

    /**
     * 获取间隔多长时间刷新任务时间
     */
    private String getCronString() {
        String timeValue = null;
        Properties prop = new Properties();
        ClassPathResource cpr = new ClassPathResource("dictionary.config.properties");
        try (InputStream in = cpr.getInputStream()) {
            prop.load(in);
            // 每隔多少分钟进行一次发送邮件的任务
            timeValue = (String) prop.get("paes_send_mail_job_interval");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("发送邮件任务调度间隔时间配置读取失败！按默认每15分钟处理");
            // The 15-minute default applies only when reading the properties file throws an
            // IOException.
            timeValue = "15";
        }
        // 秒 分 时 日 月 周
        String cronstr = "0 0/" + timeValue + " * * * ?";
        logger.info("发送邮件调度规则：" + cronstr);
        return cronstr;
    }
}
