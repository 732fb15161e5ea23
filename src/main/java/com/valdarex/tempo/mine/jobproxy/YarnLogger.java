/*
 * Process logger for YARN jobs that keeps the inherited process logging and resolves stdout and
 * stderr log paths by id through TempoFileResourceUtils.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.utils.ProcessLogger;
import com.valdarex.tempo.utils.TempoFileResourceUtils;

public class YarnLogger extends ProcessLogger{

    public YarnLogger(String processId, Process process, String localSparkJobsDir){
        super(processId,process);
    }

    public static String buildStdOutFilePath(String id){
        return TempoFileResourceUtils.getStdOutLogPath(id);
    }

    public static String buildStdErrorFilePath(String id){
        return TempoFileResourceUtils.getStdErrorLogPath(id);
    }
}
