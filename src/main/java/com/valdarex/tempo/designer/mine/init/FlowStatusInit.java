/*
 * At startup, marks each execution that the database still reports as unfinished as failed. For
 * each one it loads the chosen AppInfo, writes an AppLog entry that carries a JSON error message,
 * and then sets the flow status to FAILED. The static flag limits this to one run per class
 * loader, even if the bean is created more than once.
 */
package com.valdarex.tempo.designer.mine.init;

import com.ibm.icu.text.SimpleDateFormat;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.mine.writemessage.service.IWriteMessageService;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlowStatusInit {

    private static Logger log = Logger.getLogger(FlowStatusInit.class);
    @Autowired
    private IMineProcessService mineProcess;
    @Autowired
    private IMineService mineService;
    @Autowired
    private IWriteMessageService writeMessageService;

    private static boolean inited = false;

    @PostConstruct
    public void init() {
        if (!inited) {
            inited = true;
            List<String> exeids = mineProcess.getUnfinishedApp();
            log.info("Find unfinished app: " + exeids.size());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // One map is reused, and each iteration overwrites the exid key that getExecuteStatus
            // reads.
            Map<String, String> param = new HashMap<String, String>();
            for (String exeid : exeids) {
                param.put("exid", exeid);
                AppInfo appinfo = mineProcess.getExecuteStatus(param);
                AppLog apl = new AppLog();
                JSONObject obj = new JSONObject();
                obj.put("id", param.get("eid"));
                Date date = new Date();
                obj.put("time", df.format(date));
                obj.put("text", I18nUtils.getMineI18nValue("mine_execute_exception"));
                obj.put("status", "FAILED");
                // This replaces the earlier id, so the stored message always has id error,
                // together with the time in yyyy-MM-dd HH:mm:ss form, the localized exception text
                // and status FAILED.
                obj.put("id", "error");
                apl.setMessage(obj.toString());
                apl.setAnalyseId(appinfo.getAnalyseId());
                apl.setAppId(appinfo.getAppId());
                apl.setAppName(appinfo.getAppName());
                apl.setExeId(appinfo.getExeId());
                apl.setFlowId(appinfo.getFlowSheetId());
                apl.setTime(date);
                // The log is written before the status change, with the ids, app name and flow id
                // copied from the AppInfo.
                writeMessageService.saveAppLog(apl);
                mineService.updateFlowStatusByKill(exeid, "FAILED");
                log.info("Update App status and write error log: " + appinfo.getAppId());
            }
        }
    }

}
