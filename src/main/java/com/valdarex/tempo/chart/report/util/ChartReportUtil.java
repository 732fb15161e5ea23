/*
 * Writes one data-portal log entry for a data download, built from i18n messages, the scene name
 * and the file name.
 */
package com.valdarex.tempo.chart.report.util;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.utils.I18nUtils;

public class ChartReportUtil {
    /**
     * Offline downloads get an extra leading tip and the file name in brackets, while online ones
     * append the name directly. Success is logged with status "1" and tip3, failure with "0" and
     * tip4.
     */
    public static void logDownloadData(String sceneName,String fileName,Boolean isSuccess,Boolean isOffline) {
        String msgPrefix = I18nUtils.getSystemMessage("logmanagement.report_tip1")+"[" + sceneName + "]";
        if(isOffline) {
            msgPrefix = I18nUtils.getSystemMessage("logmanagement.report_tip2") +msgPrefix;
            msgPrefix += "[" + fileName + "]";
        }else {
            msgPrefix += fileName;
        }
        if(isSuccess) {
            LogMessage logM = new LogMessage(
                    msgPrefix+I18nUtils.getSystemMessage("logmanagement.report_tip3"),
                    null, "1", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        }else {
            LogMessage logM = new LogMessage(
                    msgPrefix+I18nUtils.getSystemMessage("logmanagement.report_tip4"),
                    null, "0", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        }
    }
}
