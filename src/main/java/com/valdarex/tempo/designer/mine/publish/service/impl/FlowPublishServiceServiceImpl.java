/*
 * Manages published flow services: paged listing with per-row enrichment, creation with
 * classification into stream, sync or async, execution, deletion, approval and client
 * authorization. Execution reads the stored flow XML and merges the stored parameters with request
 * parameters. It writes a log record, submits the job, and starts a StatusThread that polls until
 * the job leaves the process manager, then records success or failure on that same log object.
 * Deletion cascades to the local sync config and to the service's logs. Authorization is kept as
 * separate records pairing a service id with a client code.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceAuth;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishObjectService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceAuth;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceLogService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.designer.mine.utils.FlowXMLUtil;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.server.sync.em.SyncStatus;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowPublishServiceServiceImpl implements IFlowPublishServiceService {
    @Autowired
    private IFlowPublishServiceDao flowPublishServiceDao;
    @Autowired
    private IPFUserInfoService userService;
    @Autowired
    @Qualifier("orgUserService")
    private IOrgUserService empService;
    @Autowired
    private IFlowPublishServiceLogService serviceLogService;
    @Autowired
    private IFlowPublishObjectService publishService;
    @Autowired
    private IMineProcessService proceesService;
    @Autowired
    private IFlowPublishServiceAuth flowPublishServiceAuth;
    @Autowired
    private IFlowSyncServeService syncServeService;
    /**
     * Shared with the inner StatusThread, which logs through the enclosing instance.
     */
    private Logger logger = Logger.getLogger(FlowPublishServiceServiceImpl.class);

    @Override
    public GridView listApproveService(Map params) {
        PageAble pa = PageAble.createPage(params);
        GridView grid = flowPublishServiceDao.listApproveService(params, pa);
        return grid;
    }

    @Override
    public GridView page(Map params) {
        // Each returned row is then enriched with several more lookups, so the cost grows with the
        // page size.
        PageAble pa = PageAble.createPage(params);
        GridView grid = flowPublishServiceDao.page(params, pa);
        // Evaluated once per page rather than once per row.
        boolean enableApprove =  BusinessAudit.isEnableApprove(3);
        if (grid != null && grid.getRows() != null && grid.getRows().size() > 0) {
            List<FlowPublishService> datas = grid.getRows();
            for (FlowPublishService service : datas) {
                if (service.getCreator() != null) {
                    // The creator name is resolved in two steps: the creator id gives a UserInfo,
                    // and its user id gives the OrgUser whose name is shown.
                    UserInfo u = userService.getUserById(service.getCreator());
                    if (u != null) {
                        OrgUser user = empService.getOrgUserById(u.getUserId());
                        service.setCreatorName(user.getName());
                    }
                }
                List<FlowPublishServiceLog> logs = serviceLogService.lastFiveLogs(service.getId());
                service.setLogs(logs);

                // The auth flag is true when at least one client authorization record exists for
                // the service.
                service.setAuth(flowPublishServiceAuth.countByServiceId(service.getId()) > 0);

                if (service.getFlowid() != null) {
                    service.setFlowName(publishService.getFlowNameByPublishObjId(service.getFlowid()));
                }
                if(!enableApprove){
                    // With approval disabled, every listed row shows status "1". This is set only
                    // on the returned objects and no update is called, so isApprivo still reads
                    // the stored value.
                    service.setApproveStatus("1");
                }
                // These type strings match the ones assigned in save. For such services the live
                // state and mode come from ServiceManager instead of log counts.
                if ("sync".equals(service.getType()) || "stream".equals(service.getType())){
                    SyncStatus status = ServiceManager.query(service.getId());
                    service.setLaunchState(status.name());
                    service.setMode(ServiceManager.mode(service.getId()).toString());
                } else{
                    service.setSuccessCount(serviceLogService.successCount(service.getId()));
                    service.setFailedCount(serviceLogService.failCount(service.getId()));
                }

            }
        }


        return grid;
    }

    /**
     * Returns a map that always contains "status" and contains "error" only when something in the
     * try block threw. A sync or stream service whose check reported an error is thrown, caught
     * below, and never reaches the DAO save. Its status stays false.
     */
    @Override
    public Map<String, Object> save(FlowPublishService service) {
        Map<String, Object> map = new HashMap<>();
        // Requires a Shiro session whose "userInfo" attribute holds a User, because the cast and
        // getId have no fallback.
        Session session = SecurityUtils.getSubject().getSession();
        Object obj = session.getAttribute("userInfo");
        User user = (User) obj;
        service.setCreator(user.getId());
        service.setId(IDGenerator.getUUID());
        boolean status = false;
        try {
            Map<String, Object> rmap = syncServeService.checkServeType(service);
            // A missing flag key is treated as false.
            boolean isSync = rmap.containsKey("isSync") ? (boolean) rmap.get("isSync") : false;
            boolean isStream = rmap.containsKey("isStream") ? (boolean) rmap.get("isStream") : false;
            //doCheckResult  error表示检查结果  null代表正常 不为null代表不正常
            Object error = rmap.get("error");

            // Stream takes precedence when the check reports both stream and sync.
            if(isStream)
                service.setType("stream");
            else if (isSync)
                service.setType("sync");
            else
                service.setType("async");

            //检查是同步流接口并且检查不正常
            if((isSync || isStream) && error != null){
                String name = isStream ? I18nUtils.getMineI18nValue("service_flow_service"):  I18nUtils.getMineI18nValue("service_sync_service");
                // The exception is thrown inside the try, so it ends up as the "error" entry of
                // the returned map rather than leaving this method.
                throw new RuntimeException(name + error);
            }
            //同步或流服务并且检查合格
            else if((isSync || isStream) && error == null){
                //保存在本地
                syncServeService.saveLocal(service);
            }

            // Async services reach this point without any local config being written.
            service.setCreateTime(new Date());
            status = flowPublishServiceDao.save(service);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            map.put("error", e.getMessage());
        }
        map.put("status", status);
        return map;
    }

    @Override
    public boolean update(FlowPublishService service) {
        return flowPublishServiceDao.update(service);
    }

    /**
     * Returns the new execution id when submission succeeds; otherwise it returns a localized
     * message string, so callers get both outcomes as a String. A missing service or missing flow
     * XML gives the not-exist message.
     */
    @Override
    public String execute(String serviceId, Map params, String clientCode) {
        FlowPublishService bean = flowPublishServiceDao.get(serviceId);
        if (bean != null) {
            String flowid = bean.getFlowid();
            String exeid = IDGenerator.getUUID();
            String flowXML = publishService.getJobFlowXML(flowid);
            String flowParams = bean.getFlowParams();
            if (flowXML != null) {
                List paramList = null;
                if (StringUtils.isNotBlank(flowParams)) {
                    // Stored parameters are a JSON array of maps keyed by "paramName".
                    paramList = (List) JSONUtils.json2JavaBean(flowParams, List.class);
                }

                List customParams = null;
                // Each request entry becomes {paramName, paramValue}, the same shape as the stored
                // parameters.
                if (params != null) {
                    customParams = new ArrayList();
                    Set<String> keyset = params.keySet();
                    for (String key : keyset) {
                        Map pro = new HashMap();
                        pro.put("paramName", key);
                        pro.put("paramValue", params.get(key));
                        customParams.add(pro);
                    }
                }

                // A stored parameter is replaced by the request parameter of the same name.
                // Request parameters without a stored counterpart are added only when nothing is
                // stored.
                if (paramList == null) {
                    paramList = customParams;
                } else {
                    if (customParams != null) {
                        // The walk goes backwards because a match is removed at i and appended at
                        // the end; that position is past i, so it is never revisited. Example:
                        // stored [a=1,b=2] and request {b:5,c:9} give [a=1,b=5], and c is not
                        // added.
                        for (int i = paramList.size() - 1; i >= 0; i--) {
                            Object obj = paramList.get(i);
                            String pkey = null;
                            if (obj != null) {
                                Map<String, Object> ps = (Map<String, Object>) obj;
                                pkey = MapUtils.getString(ps, "paramName", null);
                                if (!StringUtils.isBlank(pkey)) {
                                    for (int m = 0; m < customParams.size(); m++) {
                                        Object cp = customParams.get(m);
                                        if (cp != null) {
                                            Map<String, Object> cps = (Map<String, Object>) cp;
                                            String cpkey = MapUtils.getString(cps, "paramName", null);
                                            if (!StringUtils.isBlank(cpkey)) {
                                                if (cpkey.equals(pkey)) {
                                                    paramList.remove(i);
                                                    paramList.add(cps);
                                                    // The matched request parameter is removed so it
                                                    // cannot match a second stored entry.
                                                    customParams.remove(m);
                                                    m--;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //指定运行历史日志
                FlowPublishServiceLog log = new FlowPublishServiceLog();
                // The log shares the execution id, which links it to the job, and it is saved
                // before submission so a record exists even if the submit fails.
                log.setId(exeid);
                log.setRemark(bean.getName() + " " + I18nUtils.getMineI18nValue("service_service_execute"));
                log.setRunTime(new Date());
                log.setServiceId(serviceId);
                log.setClient(clientCode);
                serviceLogService.save(log);

                Element process = FlowXMLUtil.getFlowXML(flowXML);
                //修改服务编号
                flowXML = FlowXMLUtil.modifyFlowExeidAndParamWithXMLStr(process, exeid, exeid, exeid, paramList, new HashMap());
                try {
                    SparkSubmitterProxy.submit(flowXML, MinePathConstantsUtils.getExecute_way(),exeid);
                    //开启线程监测任务状态
                    StatusThread t = new StatusThread(exeid, log);
                    t.start();
                    return exeid;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.setRunResult(0);
                    // The spend time is the time elapsed since the log's run time was set,
                    // measured when the failure is caught.
                    long start = log.getRunTime().getTime();
                    long end = new Date().getTime();
                    log.setSpendTime(end - start);
                    log.setRunResult(0);
                    serviceLogService.update(log);
                    return I18nUtils.getMineI18nValue("service_flow_submit_failed");
                }
            }
        }

        return I18nUtils.getMineI18nValue("service_is_not_exist_service");
    }

    /**
     * Removes the local sync config first, then the service row, then all of its logs.
     */
    @Override
    public void delete(String id) {
        //删除同步服务本地配置
        syncServeService.deleteLocal(id);
        flowPublishServiceDao.delete(id);
        serviceLogService.deleteByServiceId(id);

    }

    /**
     * Polls every three seconds until TempoJobProcessManager no longer lists a process for the
     * execution id, then queries the final status. FINISHED sets result 1 and the spend time; any
     * other status, or none, sets result 0 without a spend time. Either way the shared log is
     * updated once.
     */
    class StatusThread extends Thread {
        private String exeid;
        private FlowPublishServiceLog log;

        public StatusThread(String exeid, FlowPublishServiceLog log) {
            this.exeid = exeid;
            this.log = log;
        }

        @Override
        public void run() {
            while (true) {
                MineProcess process = TempoJobProcessManager.getProcessesInAll(exeid);
                if (process == null) {
                    break;
                } else {
                    try {
                        logger.info("正在获取任务状态。。。");
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Map<String, String> param = new HashMap<>();
            // The status query expects the execution id under the key "exid".
            param.put("exid", exeid);
            AppInfo info = proceesService.getExecuteStatus(param);
            if (info != null) {
                logger.info("任务结束，状态" + info.getStatus());
            }

            // A null info leads to the failure branch, so a job with no status record is logged as
            // failed.
            if (info != null && info.getStatus().equals("FINISHED")) {
                log.setRunResult(1);
                long start = log.getRunTime().getTime();
                long end = new Date().getTime();
                log.setSpendTime(end - start);
            } else {
                log.setRunResult(0);
            }
            serviceLogService.update(log);

        }
    }

    @Override
    public void removeByPublishId(String id) {
        // Each service is removed through delete, so its local sync config and logs go with it.
        List<FlowPublishService> services = flowPublishServiceDao.getServicesWithPublishObjId(id);
        if (services != null && services.size() > 0) {
            for (FlowPublishService flowPublishService : services) {
                delete(flowPublishService.getId());
            }
        }
    }

    @Override
    public List<FlowPublishService> listServiceByPublishObjId(String publishId) {
        return flowPublishServiceDao.getServicesWithPublishObjId(publishId);
    }

    @Override
    public List<TempoApiCodeInfo> getServiceAuths(String serviceid) {
        return flowPublishServiceDao.getServiceAuths(serviceid);
    }

    @Override
    public void saveServiceAuth(String serviceid, String auths) {
        flowPublishServiceAuth.removeByServiceid(serviceid);
        if (StringUtils.isNotBlank(auths)) {
            String[] authArray = auths.split(",");
            for (int i = 0; i < authArray.length; i++) {
                FlowPublishServiceAuth auth = new FlowPublishServiceAuth(serviceid, authArray[i].toString());
                flowPublishServiceAuth.save(auth);
            }
        }
    }

    @Override
    public void cancelServiceAuth(String serviceid, String auths) {
        if (StringUtils.isNotBlank(auths)) {
            String[] authArray = auths.split(",");
            for (int i = 0; i < authArray.length; i++) {
                flowPublishServiceAuth.remove(serviceid, authArray[i].toString());
            }
        }
    }

    @Override
    public boolean matchAuth(String serviceId, String clientCode) {
        return flowPublishServiceAuth.matchAuth(serviceId, clientCode);
    }

    @Override
    public int getServiceCountWithPublishObjId(String id) {
        return flowPublishServiceDao.getServiceCountWithPublishObjId(id);
    }


    @Override
    public void approveService(String allowsId, String disAllows) {
        flowPublishServiceDao.approveService(allowsId, disAllows);
    }

    @Override
    public boolean isApprivo(String serviceId) {
        FlowPublishService service = flowPublishServiceDao.get(serviceId);
        return service != null &&
                service.getApproveStatus() != null &&
                service.getApproveStatus().equals("1");
    }
    @Override
    public boolean hasExist(String name, String id, String themeId) {
        return flowPublishServiceDao.existName(name, id, themeId);
    }
}
