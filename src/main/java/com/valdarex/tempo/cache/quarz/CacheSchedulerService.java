/*
 * Starts or stops the Quartz job that runs CacheJob, based on CACHE_CONFIG settings read through
 * configManagerService. run builds a cron expression and registers it under the fixed job and
 * trigger IDs, but only if caching is on and the clear type is not "clear_job_disable". stop
 * removes the job using those same IDs. initCacheJob calls run once after Spring creates the bean.
 * It logs scheduling and parse failures instead of rethrowing them, so startup continues.
 */
package com.valdarex.tempo.cache.quarz;

import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.quartz.service.QuartzManagerService;

import java.text.ParseException;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Schedule management for the data cache clearing job
 *     
 */
@Service
public class CacheSchedulerService {

    private Logger logger = Logger.getLogger(CacheSchedulerService.class);

    // Job and trigger identifiers of the clear task
    public static final String CACHE_CLEAR_JOB_ID                       = "DATA_CACHE_CLEAR_JOB_ID";
    public static final String CACHE_CLEAR_JOB_GROUPID                  = "DATA_CACHE_CLEAR_JOB_GROUPID";
    public static final String CACHE_CLEAR_TRIGGER_ID                   = "DATA_CACHE_CLEAR_TRIGGER_ID";
    public static final String CACHE_CLEAR_TRIGGER_GROUPID              = "DATA_CACHE_CLEAR_TRIGGER_GROUPID";
    @Autowired
    private IConfigManagerService configManagerService;

    @Autowired
    private QuartzManagerService quartzManagerService;
    /**
     * Spring automatically calls the initialized method (PostConstruct) after the service instance is initialized
     * Initialize the job cache if the task is set
     */
    @PostConstruct
    public void initCacheJob() {
        try {
            run();
        } catch (SchedulerException e) {
            logger.error("数据缓存清除任务初始化启动失败！", e);
        } catch (ParseException e) {
            logger.error("数据缓存清除任务初始化启动失败！", e);
        }
    }

    public void run() throws SchedulerException, ParseException {
    	//Read relevant data from the configuration for job initialization
    	String type = "CACHE_CONFIG";
    	Map<String, ConfigBean> paramObject = configManagerService.listConfig(type);
    	String isCacheUsed = this.get(paramObject,"CACHE_IS_USED","false");
    	String jobType = this.get(paramObject,"CACHE_CLEAR_JOB_TYPE_KEY","clear_job_disable");
        // Missing or blank settings default to "false" and "clear_job_disable", so no job starts
        // unless both are set explicitly.
        if("true".equals(isCacheUsed) && !"clear_job_disable".equals(jobType)){
            String cronExpression = getCronString(paramObject);
            this.quartzManagerService.initJob(CACHE_CLEAR_JOB_ID, CACHE_CLEAR_JOB_GROUPID, CACHE_CLEAR_TRIGGER_ID, CACHE_CLEAR_TRIGGER_GROUPID, CacheJob.class, cronExpression);
            logger.info("数据缓存清理任务启动完成！");
        }else{
        	logger.info("数据缓存未启用或不进行自动清理，清理任务未启动！");
        }
    }

    public void stop() throws SchedulerException {
        this.quartzManagerService.removeJob(CACHE_CLEAR_JOB_ID, CACHE_CLEAR_JOB_GROUPID, CACHE_CLEAR_TRIGGER_ID, CACHE_CLEAR_TRIGGER_GROUPID);
        logger.info("数据缓存清理任务停止完成！");
    }

	/**
	 * "fixed_time" gives a daily cron: hour 23 and minute 30 yield "0 30 23 * * ?". "interval"
	 * with value 8 yields "0 0 0/8 * * ?", which fires at hours 0, 8 and 16. Hour and minute go
	 * through Integer.parseInt, so "07" becomes 7 and non-numeric text throws
	 * NumberFormatException. The interval text is inserted as is. Any other type leaves cronstr
	 * null.
	 */
	private String getCronString(Map<String, ConfigBean> paramObject) {
		String cronstr = null;
		String typeValue = get(paramObject,"CACHE_CLEAR_JOB_TYPE_KEY", "interval");
		if("fixed_time".equals(typeValue)){// Fixed Time
			String hour = get(paramObject,"CACHE_CLEAR_JOB_FIXED_HOUR_VALUE_KEY", "23");
			String min = get(paramObject,"CACHE_CLEAR_JOB_FIXED_MINITE_VALUE_KEY", "30");
			cronstr = "0 " + Integer.parseInt(min) + " " + Integer.parseInt(hour) + " * * ?";
		}else if("interval".equals(typeValue)){// At fixed intervals
			String timeValue = get(paramObject,"CACHE_CLEAR_JOB_INTERVAL_TIME_VALUE_KEY", "8");// hour
			cronstr = "0 0 0/"+timeValue+" * * ?";
		}
		this.logger.info("数据缓存清除调度规则："+cronstr);
		return cronstr;
	}
	/**
	 * Returns the default when the map is null, the key is absent, or its value is blank.
	 */
	private String get(Map<String, ConfigBean> paramObject,String key,String defaultValue){
		if(null != paramObject){
			ConfigBean config = paramObject.get(key);
			if(null != config && !StringUtils.isBlank(config.getValue())){
				return config.getValue();
			}
		}
		return defaultValue;
	}

}
