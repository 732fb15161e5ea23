/*
 * Runs a script as a managed process and blocks the scheduler thread until that process ends.
 * executeJob reads a JSON "data" entry from the job's data map and takes its "code" string. It
 * starts a process through the mine process manager singleton, keyed by the execution log id and
 * named after the trigger. It then polls the job process registry once a second by that log id.
 * Interruption or a resource shortage returns false.
 */
package com.valdarex.tempo.schedule.job.biz;

import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.jobproxy.TempoMineProcessManager;
import com.valdarex.tempo.mine.jobproxy.exception.ResourceNotEnoughException;
import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

/**
 * 脚本调度
 *
 */
public class ScriptJob extends BaseJob {
    private Logger logger = Logger.getLogger(ScriptJob.class);

    @Override
    public boolean executeJob(JobExecutionContext context, String logid) {
        Map dataMap = context.getJobDetail().getJobDataMap();
        String data;
        if (dataMap != null && dataMap.get("data") != null) {
            data = dataMap.get("data").toString();
            Map<String, Object> dataObj = (Map<String, Object>) JSONUtils.json2JavaBean(data, Map.class);
            // A missing code becomes "", which later splits into a single empty argument.
            String code = MapUtils.getString(dataObj, "code", "");

            Trigger trigger = context.getTrigger();
            trigger.getJobKey().getName();
            String triggerName = trigger.getKey().getName();
            logger.info("脚本：" + code);
            TempoMineProcessManager tjp = TempoMineProcessManager.getInstance();
            Map<String, String> params = new HashMap<String, String>();
            // The log id is also the key used below to look up the running process.
            params.put("exeId", logid);
            // a triggerId in the trigger's data map takes precedence over the trigger key name
            Object tid = trigger.getJobDataMap().get("triggerId");
            params.put("pId", tid != null ? tid.toString() : triggerName);
            params.put("appName", tid != null ? tid.toString() : triggerName);

            try {
                // Arguments come from splitting on single spaces, so "a  b" yields "a", "", "b".
                tjp.genProcess(SparkSubmitterProxy.getServiceInfo(params),
                    Arrays.asList(code.split(" ")));
                try {
                    // The first lookup happens one second after the start request. If the process
                    // is not registered by then, polling is skipped and the job reports success.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // Restoring the interrupt flag lets the caller see the interruption after this
                    // returns.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // wait until the process for this execution is no longer registered
                MineProcess process = TempoJobProcessManager.getProcessesInAll(logid);
                // The loop has no timeout; it runs until the process for logid is no longer
                // found or the thread is interrupted.
                while (process != null) {
                    process = TempoJobProcessManager.getProcessesInAll(logid);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            } catch (ResourceNotEnoughException e) {
                // Only a resource shortage is caught here, and it is printed rather than logged.
                e.printStackTrace();
                return false;
            }

        }
        // Returns true even when no data was present.
        return true;
    }
}
