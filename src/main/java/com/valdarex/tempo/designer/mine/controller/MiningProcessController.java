/*
 * Answers polling requests about a mining run by merging the stored run record, its log text and a
 * liveness check into the request map, which is sent back as the response. getExecuteStatusLog
 * first tries to fill in a missing YARN application id from a local id file, then asks
 * checkServerIsRunning whether the engine behind the run still answers. When that check fails, it
 * saves a FAILED log entry and marks the flow failed before reading the log. The request
 * parameters serve as both input and output, so callers get their own keys back alongside the
 * added ones.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.ibm.icu.text.SimpleDateFormat;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoMineProcessManager;
import com.valdarex.tempo.mine.jobproxy.TempoYarnClient;
import com.valdarex.tempo.mine.server.exception.YarnIdFileNotFoundException;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.mine.writemessage.service.IWriteMessageService;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mineProcess")
public class MiningProcessController {

    private static final Logger LOGGER = Logger.getLogger(MiningProcessController.class);

    @Autowired
    private IMineProcessService mineProcess;

    @Autowired
    private IMineService mineService;

    @Autowired
    private IWriteMessageService writeMessageService;

    /**
     * 获取执行状态及执行信息
     */
    @RequestMapping(value = "/getExecuteStatusLog", method = RequestMethod.POST)
    public
    @ResponseBody
    Map<String, String> getExecuteStatusLog(@RequestParam Map<String, String> param){
        // The run id is read under "exid" here, while the failure log below takes its id from
        // "eid".
        String exid = param.get("exid");
        //appinfo是要实体类
        AppInfo appinfo = mineProcess.getExecuteStatus(param);
        // Runs before the null check because the lookup also handles a null appinfo; it writes to
        // the service and leaves the appinfo held here as it was.
        this.updateAppIdByLocalIdFile(appinfo, exid);
        if(appinfo != null) {
            try {
                //判断挖掘服务是否被关闭了
                if(!checkServerIsRunning(param, appinfo)) {
                    //记录异常日志
                    AppLog apl = new AppLog();
                    JSONObject obj = new JSONObject();
                    obj.put("id", param.get("eid"));
                    Date date = new Date();
                    obj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                    obj.put("text", I18nUtils.getMineI18nValue("mine_execute_exception"));
                    obj.put("status", "FAILED");
                    // This put replaces the "eid" value stored above, so the saved message always
                    // carries id "error".
                    obj.put("id", "error");
                    apl.setMessage(obj.toString());
                    apl.setAnalyseId(appinfo.getAnalyseId());
                    apl.setAppId(appinfo.getAppId());
                    apl.setAppName(appinfo.getAppName());
                    apl.setExeId(appinfo.getExeId());
                    apl.setFlowId(appinfo.getFlowSheetId());
                    apl.setTime(date);

                    writeMessageService.saveAppLog(apl);
                    // Moves the flow itself to FAILED so later status reads agree with the log
                    // entry just saved.
                    mineService.updateFlowStatusByKill(appinfo.getExeId(), "FAILED");
                }
                String log = mineProcess.getExecuteLog(param);
                // With no log yet, a run that is still going (any status but FINISHED or FAILED,
                // KILLED included) gets the "reading" text, while a FINISHED or FAILED run gets
                // the "log missing" text.
                if (log == null && !"FINISHED".equals(appinfo.getStatus()) && !"FAILED".equals(appinfo.getStatus())){
                    log = I18nUtils.getMineI18nValue("RUN-FLOWREADING");
                }
                else if (log == null){
                    log = I18nUtils.getMineI18nValue("mine_log_miss");
                }
                param.put("message", log);
                Map<String, Object> bean = BeanToMapUtil.convertBean2Map(appinfo);
                // Every bean property is copied as a string into the response and overwrites a
                // request key of the same name.
                for(Map.Entry<String, Object> en : bean.entrySet()) {
                    param.put(en.getKey(), en.getValue().toString());
                }
            } catch (IllegalAccessException | InvocationTargetException
                    | IntrospectionException e) {
                // On a bean conversion failure the stack is printed and the map is returned with
                // only the keys set so far.
                e.printStackTrace();
            }
        }
        return param;
    }

    /**
     * Only acts when a run id is given and there is no record or the record has no app id; it then
     * reads the YARN id from the run's local id file and stores the full id on the flow.
     */
    private void updateAppIdByLocalIdFile(AppInfo appinfo, String exid) {
        if(exid == null || (appinfo != null && appinfo.getAppId() != null)) {
            return;
        }
        String appId = null;
        try {
            TempoMineYarnAppIdController controller =
                    new TempoMineYarnAppIdController(exid);
            String appIdYarn = controller.extractYarnAppid();
            // A blank or missing id in the file means YARN has not assigned one yet, so nothing is
            // updated.
            if(appIdYarn == null || appIdYarn.trim().equals("")) {
                return;
            }
            appId = controller.extrackYarnIdAll(appIdYarn);
        } catch (Exception e) {
            // A missing id file is normal before submission and is logged at info, while other
            // failures are logged as errors; in both cases appId stays null and the method
            // returns.
            if (e instanceof YarnIdFileNotFoundException) {
                LOGGER.info("YarnIdFileNotFound:" + e.getMessage());
            } else {
                LOGGER.error(e.getMessage(), e);
            }
        }
        if(appId == null) {
            return;
        }
        LOGGER.info(" appId[" + appId + "] of task["
                + "exid:" + exid
                + "] is updated by local id file.");
        mineService.updateFlowAppId(exid, appId);
    }

    /**
     * 判断挖掘服务是否被关闭了
     */
    private boolean checkServerIsRunning(Map<String, String> param,
                                         AppInfo appinfo) {
        // Returns true unless the run's engine is known to be down; a run with no
        // "mineServiceInfo" entry is treated as running.
        String exeId = param.get("exid");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("check server is running: " + exeId);
        }
        if(!param.containsKey("mineServiceInfo") ||
                null == param.get("mineServiceInfo") ) {
            return true;
        }
        String url = param.get("mineServiceInfo");
        boolean isEnd = false;
        // isEnd marks the three terminal states, in which a missing process or app no longer
        // counts as a failure.
        if("FINISHED".equals(appinfo.getStatus()) || "FAILED".equals(appinfo.getStatus())
                || "KILLED".equals(appinfo.getStatus())) {
            isEnd = true;
        }
        if(url != null && !url.trim().equals("")
                && url.lastIndexOf(":") != -1) {
            // The last colon splits host from port, so "host:9090" gives host "host" and port
            // 9090.
            String host = url.substring(0, url.lastIndexOf(":"));
            int port = Integer.parseInt(url.substring(
                    url.lastIndexOf(":") + 1 , url.length()));
            ServerClient client = new ServerClient(host, port);
            //如果挖掘服务出错,kill该任务
            if(client.getServiceStatus() == null || client.getServiceStatus().equals("ERROR")) {
                return false;
            }
        } else if(url != null && (url.equals(SparkSubmitterProxy.YARN_CLUSTER) || url.equals(SparkSubmitterProxy.YARN_CLIENT))) {
            // A finished run is dropped from the YARN client's check list, and the method returns
            // true without asking whether it is alive.
            if(isEnd) {
                TempoYarnClient.removeCheckApp(exeId);
            }
            return isEnd || TempoYarnClient.isAppAlive(exeId);
        } else if(url != null && url.equals(SparkSubmitterProxy.MERIT_PROCESS)) {
            TempoMineProcessManager tm = TempoMineProcessManager.getInstance();
            // For a local process, false comes back only when the run is unfinished and the
            // process manager no longer holds it.
            if(!isEnd && !tm.isProcessOnManager(exeId)) {
                return false;
            }
            return true;
        }
        // Any other engine value is assumed to be running.
        return true;
    }

}
