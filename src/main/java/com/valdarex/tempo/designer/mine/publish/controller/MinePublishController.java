/*
 * Spring MVC endpoints under "mine/publish" that manage publish objects, the scheduled jobs and
 * published services built on them, the access rights of those services, and their run logs and
 * statistics. Nearly every handler hands the request to one injected service and then writes an
 * audit entry through LogServiceFacade, passing "1" or "0" as the success flag. Save and rename
 * paths check that the name is free before they write, and report a clash or a failure in the
 * returned map. Private helpers compare a process JSON with an insight record via JsonPath:
 * connections first, which collects node ids, then those nodes.
 */
package com.valdarex.tempo.designer.mine.publish.controller;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishJob;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishJobService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishObjectService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceLogService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.log.level.TempoMineLog;
import com.valdarex.tempo.mine.insight.service.IInsightService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.service.ITriggerService;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("mine/publish")
public class MinePublishController {
    /**
     * Passed to TempoMineLog.mineLog by the list endpoints, so their trace messages go out under
     * this class's category.
     */
    Logger logger = Logger.getLogger(MinePublishController.class);

    @Autowired
    private IFlowPublishJobService flowPublishJobService;//发布job

    @Autowired
    private IFlowPublishObjectService flowPublishObjectService;//发布对象

    @Autowired
    private IFlowPublishServiceService flowPublishServiceService;//发布服务

    /**
     * Serves three kinds of call: single service-log lookups for downloads, paged log listing, and
     * the four graph statistics endpoints at the end of the class.
     */
    @Autowired
    private IFlowPublishServiceLogService serviceLog;
    @Autowired
    private IInsightService insightService;


    /**
     * Used only by pauseJob, to refuse a pause while the job is running.
     */
    @Autowired
    private ITriggerService triggerService;

    /**
     * Used after saveServiceAuth writes new rights, to refresh the local token for that service.
     */
    @Autowired
    private IFlowSyncServeService flowSyncService;

    /**
     * Turns the path segment into a template under /mine/publish/view/, so "list" resolves to
     * "/mine/publish/view/list". A blank name, or one containing "..", "/" or "\", throws
     * IllegalArgumentException, which keeps the name from stepping out of that folder.
     */
    @RequestMapping("/view/{index}")
    public String view(@PathVariable String index){
        if (StringUtils.isBlank(index) || index.contains("..") || index.contains("/") || index.contains("\\")) {
            throw new IllegalArgumentException("Invalid view name: " + index);
        }
        return "/mine/publish/view/"+index;
    }


    /**
     * Creates a publish object for a flow if the name is free in the scene. The "data" entry tells
     * the outcomes apart: the saved object on success, 0 when save returns null, the exception
     * message when save throws, and -1 when the name is taken.
     */
    @RequestMapping(value = "/savePublish", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> savePublish(HttpServletRequest request,@RequestParam String flowId,
                                @RequestParam(value = "name") String name,@RequestParam(value = "sceneId") String sceneId){
        User user=(User)request.getSession().getAttribute("userInfo");
        Map<String,Object> result=new HashMap<>();
        //是否存在同名称的
        if(flowPublishObjectService.validateName(name,sceneId)) {
            try {
                FlowPublishObject publish = flowPublishObjectService.save(flowId, name);
                if(publish != null){
                    result.put("success",true);
                    result.put("data",publish);
                }else {
                    result.put("success",false);
                    result.put("data",0);
                }
                // The message key and the success flag "1"/"0" both depend on publish being
                // non-null, so one audit call covers both outcomes.
                LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue(publish != null ? "log_save_flow_publish_succeed" : "log_save_flow_publish_failed"), "0", publish != null ? "1" : "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
                LogServiceFacade.noteDataAnalyseLog(logMessage);
            }catch (Exception e){
                result.put("success",false);
                result.put("data",e.getMessage());
                LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_flow_publish_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
                LogServiceFacade.noteDataAnalyseLog(logMessage);
            }
        }else {
            result.put("success",false);
            result.put("data",-1);
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_flow_publish_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);

        }
        return result;
    }


    /**
     * Returns the service's boolean unchanged and writes a success or a failure audit entry to
     * match it.
     */
    @RequestMapping(value = "/deletePublish", method = RequestMethod.POST)
    @ResponseBody
    public boolean deletePublish(@RequestParam(value = "id") String id){
        boolean isDeleted=flowPublishObjectService.remove(id);
        if(isDeleted){
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_delete_flow_publish_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_delete_flow_publish_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }

        return isDeleted;
    }

    /**
     * Runs the same validateName(name, sceneId) check as savePublish before renaming. A taken name
     * gives data -1 and a failed rename gives data 0; on success the map holds only success true,
     * with no data key.
     */
    @RequestMapping(value = "/renamePublish", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> renamePublish(@RequestParam(value = "id") String id,
                                @RequestParam(value = "name") String name,@RequestParam(value = "sceneId") String sceneId){
        Map<String,Object> result=new HashMap<>();
        //是否存在同名称的
        if(flowPublishObjectService.validateName(name,sceneId)) {
            boolean flag = flowPublishObjectService.rename(id, name);

            if (flag) {
                result.put("success",true);
                LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_rename_flow_publish_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
                LogServiceFacade.noteDataAnalyseLog(logMessage);
            }else {
                result.put("success",false);
                result.put("data",0);
                LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_rename_flow_publish_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
                LogServiceFacade.noteDataAnalyseLog(logMessage);
            }
        }else {
            result.put("success",false);
            result.put("data",-1);
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_rename_flow_publish_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);

        }
        return result;
    }

    @RequestMapping(value = "/listMineResouce", method = RequestMethod.POST)
    @ResponseBody
    public List<TempoResource>  listMineResouce(@RequestParam(value = "themeId")String themeId ){
        // Fetches the theme's resources, then looks up insight info for each one. Only resources
        // whose insight map has a "lastUpdated" entry reach the result, each with its visit time
        // set from that entry. A resource with no insight, or whose conversion throws one of the
        // caught exceptions, is left out, and an empty or null resource list gives an empty list.
        TempoMineLog.mineLog(logger, I18nUtils.getMineI18nValue("mine_load_resource_data"));
        List<TempoResource> resources = flowPublishObjectService.listMineResouce(themeId);

        List<TempoResource> list = new ArrayList<>();
        if (resources != null && resources.size() > 0) {
            for(TempoResource tempoResource : resources) {
                Map<?, ?> insight = insightService.getProcessInsightInfo(tempoResource.getId());
                if (insight != null && insight.containsKey("lastUpdated")) {
                    try {
                        // The "lastUpdated" value is cast to a Map and rebuilt as a Date by
                        // BeanToMapUtil; a value that is not a Map throws ClassCastException,
                        // which this catch does not list.
                        Date lastUpdated = (Date) BeanToMapUtil.convertMap2Bean(Date.class, (Map) insight.get("lastUpdated"));
                        tempoResource.setVisitTime(lastUpdated);
                        list.add(tempoResource);
                    } catch (IllegalAccessException | InstantiationException | InvocationTargetException | IntrospectionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * 比较流程
     */
    private boolean compareProcessInfo(String processInfo, String processInfoInInsight) {
        // Either input being blank makes the comparison false without any parsing.
        if (StringUtils.isBlank(processInfo) || StringUtils.isBlank(processInfoInInsight)) {
            return false;
        }
        // The insight text is JSON whose "flowInfo" field holds Base64 text. That text is decoded
        // and parsed again, so two documents are compared: the process under $.flowReadyData and
        // the decoded insight at its root.
        Object document = Configuration.defaultConfiguration().jsonProvider().parse(processInfoInInsight);
        String json = (String) JsonPath.read(document, "$.flowInfo", new Filter[0]);
        if (StringUtils.isBlank(json)) {
            return false;
        }
        Base64Encoder base = new Base64Encoder();
        // new String(byte[]) decodes the bytes with the platform default charset.
        processInfoInInsight = new String(base.decode(json));
        Object documentInsight = Configuration.defaultConfiguration().jsonProvider().parse(processInfoInInsight);
        document = Configuration.defaultConfiguration().jsonProvider().parse(processInfo);

        // compareConnection fills usedNode as it goes and compareNodes reads it afterwards, so the
        // two calls must stay in this order. The first mismatch in either step returns false.
        List<String> usedNode = new ArrayList<>();
        boolean connectionValid = compareConnection(document, documentInsight, usedNode);
        if (!connectionValid) {
            return false;
        }
        boolean nodesValid = compareNodes(documentInsight, document, usedNode);
        if (!nodesValid) {
            return false;
        }
        return true;
    }

    /**
     * 比较节点
     */
    private boolean compareNodes(Object documentInsight, Object document, List<String> usedNode) {
        // An empty or null id list passes at once, so a flow with no connections counts as
        // matching as long as both sides have zero connections.
        if (usedNode != null && usedNode.size() > 0) {
            for (String nodeId : usedNode) {
                // Each id is placed in quotes inside the filter expression and matched against the
                // "eid" field, under flowReadyData.children in the process and under children in
                // the insight.
                List<Map<String, Object>> pnodes = (List) JsonPath.read(document, "$.flowReadyData.children[?(@.eid == '" + nodeId + "')]", new Filter[0]);
                List<Map<String, Object>> inodes = (List) JsonPath.read(documentInsight, "$.children[?(@.eid == '" + nodeId + "')]", new Filter[0]);
                // Each document must hold exactly one node with this eid. For example, one process
                // node against zero insight nodes fails, and so do two nodes on both sides. An id
                // that appears in usedNode more than once is checked once per entry.
                if (pnodes == null || inodes == null || (pnodes.size() != inodes.size()) || pnodes.size() != 1) {
                    return false;
                }
                Map<String, Object> pnode = pnodes.get(0);
                Map<String, Object> inode = inodes.get(0);
                boolean flag = compareNode(pnode, inode);
                if (!flag) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 比较节点
     */
    private boolean compareNode(Map<String, Object> pnode, Map<String, Object> inode) {
        // A missing or blank nodeType on either side, or two different types, makes the nodes
        // differ.
        String pNodeType = MapUtils.getString(pnode, "nodeType", null);
        String iNodeType = MapUtils.getString(inode, "nodeType", null);
        if (StringUtils.isBlank(pNodeType) || StringUtils.isBlank(iNodeType) || !pNodeType.equals(iNodeType)) {
            return false;
        } else if (pNodeType.equals("subprocess")) {
            return true;
        }

        // The parameter maps are compared with Map.equals, so they need the same keys with equal
        // values, in any order.
        Map<String, String> pNodeParams = MapUtils.getMap(pnode, "parameters", null);
        Map<String, String> iNodeParams = MapUtils.getMap(inode, "parameters", null);
        System.out.println();
        return pNodeParams.equals(iNodeParams);
    }

    /**
     * 比较连线
     */
    private boolean compareConnection(Object document, Object documentInsight, List<String> usedNode) {
        // 获取洞察中的连线
        List<Map<String, String>> connections_in = (List) JsonPath.read(documentInsight, "$.connections", new Filter[0]);

        // The two connection lists must have the same length; a missing list on either side fails
        // the comparison.
        List<Map<String, String>> connections = (List) JsonPath.read(document, "$.flowReadyData.connections", new Filter[0]);
        if (connections_in == null || connections == null || (connections_in.size() != connections.size())) {
            return false;
        }
        // Each process connection needs all four of from_op, to_op, from_port and to_port
        // non-blank, plus an insight connection equal on all four; the inner loop stops at the
        // first such match. A blank field, or no match, returns false at once.
        for (Map<String, String> map : connections) {
            String from_op = map.get("from_op");
            // Only source ids are recorded, and the id is added before the blank check. For
            // connections A→B and B→C, usedNode becomes [A, B], so C never reaches compareNodes.
            usedNode.add(from_op);
            String to_op = map.get("to_op");
            String from_port = map.get("from_port");
            String to_port = map.get("to_port");

            boolean matched = false;
            if (StringUtils.isNotBlank(from_op) && StringUtils.isNotBlank(to_op)
                    && StringUtils.isNotBlank(from_port) && StringUtils.isNotBlank(to_port)) {

                for (Map<String, String> map2 : connections_in) {
                    String from_op_in = map2.get("from_op");
                    String to_op_in = map2.get("to_op");
                    String from_port_in = map2.get("from_port");
                    String to_port_in = map2.get("to_port");
                    matched = from_op.equals(from_op_in) && to_op.equals(to_op_in)
                            && from_port.equals(from_port_in) && to_port.equals(to_port_in);
                    if (matched) {
                        break;
                    }
                }
                if (!matched) {
                    return false;
                }
            } else {
                return false;
            }

        }
        return true;
    }

    @RequestMapping(value = "/listPublish", method = RequestMethod.POST)
    @ResponseBody
    public List<FlowPublishObject>  listPublish(@RequestParam String themeId ){
        // Loads the theme's publish objects and always writes a success audit entry; the list is
        // returned as the service gives it.
        TempoMineLog.mineLog(logger, I18nUtils.getMineI18nValue("mine_load_publish_resource_data"));
        List<FlowPublishObject> retList = flowPublishObjectService.list(themeId);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_load_publish_resource_data_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return retList;
    }

    @RequestMapping(value = "/getPublishFlowsByIds", method = RequestMethod.POST)
    @ResponseBody
    public List<FlowPublishObject> getPublishFlowsByIds(@RequestParam String flows){
        // A blank id string returns null with no audit entry; any other string is passed unchanged
        // to the service, which parses it.
        if (StringUtils.isBlank(flows)) return null;
        List<FlowPublishObject> retList = flowPublishObjectService.getPublishFlowsByIds(flows);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_publish_search_resource_by_id"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return retList;
    }

    @RequestMapping(value = "/getFlowGraphData", method = RequestMethod.POST)
    @ResponseBody
    public String getFlowGraphData(@RequestParam String id){
        // Returns the service's graph string as the response body unchanged.
        String ret =  flowPublishObjectService.getFlowGraphData(id);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_publish_json_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return ret;
    }
    @RequestMapping(value = "/getPublishFlowParams/{flowid}", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String,Object>> getFlowParams(@PathVariable String flowid){
        // The success audit entry is written before the lookup, so it is recorded even if
        // getFlowParams throws.
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_publish_param_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        List<Map<String,Object>> retList = flowPublishObjectService.getFlowParams(flowid);
        return retList;
    }
    /**
     * Creates a job and starts it only if the save succeeds. The request body must carry a
     * trigger, because its name is read before anything else. The reply holds "status" and, on a
     * taken name or a failed save, an "error" message.
     */
    @RequestMapping(value = "/saveJob", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> saveJob(@RequestBody FlowPublishJob flowJob){

        Map<String,Object> map = new HashMap<>();
        // Passes null as the second argument, whereas editJob passes the trigger's own id.
        boolean exist = flowPublishJobService.hasTriggerExist(flowJob.getTrigger().getName(), null, flowJob.getThemeId());
        boolean flag = false;
        if (exist) {
            map.put("error", I18nUtils.getMineI18nValue("mine_name_exist"));
        } else {
            flag = flowPublishJobService.save(flowJob);
            if (!flag) {
                map.put("error", I18nUtils.getMineI18nValue("mine_dispatch_save_failed"));
            }
        }

        if(flag){
            // The job and trigger ids are read after save returns, so any ids that save set on
            // flowJob are the ones used to start it.
            flowPublishJobService.startJob(flowJob.getId(),flowJob.getTrigger().getId());
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_publish_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_publish_job_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        map.put("status", flag);
        return  map;
    }
    /**
     * Follows saveJob's check-then-write pattern, but calls update instead of save and does not
     * start the job afterwards.
     */
    @RequestMapping(value = "/editJob", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object>  editJob(@RequestBody FlowPublishJob flowJob){
        Map<String,Object> map = new HashMap<>();
        boolean exist = flowPublishJobService.hasTriggerExist(flowJob.getTrigger().getName(), flowJob.getTrigger().getId(), flowJob.getThemeId());
        boolean flag = false;
        if (exist) {
            map.put("error", I18nUtils.getMineI18nValue("mine_name_exist"));
        } else {
            flag = flowPublishJobService.update(flowJob);
            if (!flag) {
                map.put("error", I18nUtils.getMineI18nValue("mine_dispatch_save_failed"));
            }
        }
        if(flag) {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_edit_publish_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else{
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_edit_publish_job_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        map.put("status", flag);
        return  map;
    }

    @RequestMapping(value = "/listJob", method = RequestMethod.POST)
    @ResponseBody
    public GridView  listJob(@RequestParam Map params){
        // All request parameters arrive as one map and go straight to the service's paging method.
        GridView view = flowPublishJobService.page(params);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_search_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return  view;
    }
    @RequestMapping(value = "/listJobByPublishObjId", method = RequestMethod.POST)
    @ResponseBody
    public List<FlowPublishJob>  listJobByPublishObjId(@RequestParam String publishId){
        // Lists the jobs of one publish object and always writes a success audit entry.
        List<FlowPublishJob> list = flowPublishJobService.listJobByPublishObjId(publishId);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_search_job_succeed_publish_id"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return  list;
    }
    @RequestMapping(value = "/runJob", method = RequestMethod.POST)
    @ResponseBody
    public void runJob(@RequestParam String id,@RequestParam String triggerId){
        // Starts the job and then always writes a success audit entry; the client gets an empty
        // response.
        flowPublishJobService.startJob(id,triggerId);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_run_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
    }

    @RequestMapping(value = "/stopJob", method = RequestMethod.POST)
    @ResponseBody
    public boolean stopJob(@RequestParam String id,@RequestParam String triggerId){
       // The service's boolean picks the audit message and is also the response.
       boolean flag= flowPublishJobService.stopJob(id,triggerId);
        if(flag){
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_kill_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_kill_job_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        return flag;
    }
    @RequestMapping(value = "/pauseJob", method = RequestMethod.POST)
    @ResponseBody
    public String pauseJob(@RequestParam String id,@RequestParam String triggerId){
        // A running job is not paused: the reply is "1", with no audit entry and no call to
        // pauseJob. Otherwise the audit entry is written, the job is paused and the reply is "0".
        // The running check uses the job id, not the trigger id.
        if(triggerService.isRunning(id)){
            return "1";
        }
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_pause_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        flowPublishJobService.pauseJob(id,triggerId);
        return "0";
    }
    @RequestMapping(value = "/manualJob", method = RequestMethod.POST)
    @ResponseBody
    public boolean manualJob(@RequestParam String id,@RequestParam String triggerId){
        // The audit entry comes before the manual run, so it is written whatever manualJob
        // returns.
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_manual_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return flowPublishJobService.manualJob(id,triggerId);
    }
    @RequestMapping(value = "/restartJob", method = RequestMethod.POST)
    @ResponseBody
    public void restartJob(@RequestParam String id,@RequestParam String triggerId){
        // Writes the audit entry first, then restarts; the reply has no body.
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_restart_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        flowPublishJobService.restartJob(id,triggerId);
    }
    @RequestMapping(value = "/deleteJob", method = RequestMethod.POST)
    @ResponseBody
    public void deleteJob(@RequestParam String id,@RequestParam String triggerId){
        // Writes the audit entry first, then deletes the job together with the given trigger.
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_remove_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        flowPublishJobService.deleteJob(id,triggerId);
    }

    @RequestMapping("/downloadJobLog")
    public String downloadJobLog(@RequestParam(value="name")String name, @RequestParam(value="id")String id , @RequestParam(value="log")String log, @RequestParam(value="runResult")String runResult, HttpServletRequest request, HttpServletResponse response){
        // The file name starts as the given name and is replaced by the log's run time in
        // "yyyy-MM-dd HH时mm分ss秒" form when the trigger log and its run time exist.
        String fileName = name;
        TriggerLog loger=flowPublishJobService.getLog(log);
        if(loger!=null&&loger.getRunTime()!=null){
            fileName= DateUtils.format(loger.getRunTime(), "yyyy-MM-dd HH时mm分ss秒");
        }

        // The execution key joins the job id and the log id with an underscore, so id "j1" with
        // log "42" gives "j1_42". The forwarded controller reads this key and the file name from
        // request attributes, so the attribute names must match what it expects.
        request.setAttribute("exeId",id+"_"+log);
        request.setAttribute("fileName",fileName);
        return "forward:/processController/downloadLog";

    }
    @RequestMapping(value = "/listService", method = RequestMethod.POST)
    @ResponseBody
    public GridView listService(@RequestParam Map params){
        // Pages published services using every request parameter as a filter, without an audit
        // entry.
        GridView view = flowPublishServiceService.page(params);
        return  view;
    }
    @RequestMapping(value = "/listApproveService", method = RequestMethod.POST)
    @ResponseBody
    public GridView listApproveService(@RequestParam Map params){
        // Same pass-through as listService, but for the approval list.
        GridView view = flowPublishServiceService.listApproveService(params);
        return  view;
    }
    @RequestMapping(value = "/approveService", method = RequestMethod.POST)
    @ResponseBody
    public void  approveService(@RequestParam Map params){
        // Both "disAllows" and "allowsId" must be present, since a missing key makes toString
        // throw NullPointerException. They are read in one order and passed to approveService in
        // the other.
        String disAllows = params.get("disAllows").toString();
        String allowsId = params.get("allowsId").toString();
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_approve_job_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        flowPublishServiceService.approveService(allowsId,disAllows);
    }
    @RequestMapping(value = "/listServiceByPublishObjId", method = RequestMethod.POST)
    @ResponseBody
    public List<FlowPublishService>  listServiceByPublishObjId(@RequestParam String publishId){
        // Lists the services of one publish object and always writes a success audit entry.
        List<FlowPublishService>  list = flowPublishServiceService.listServiceByPublishObjId(publishId);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_search_service_succeed_publish_id"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return  list;
    }
    @RequestMapping(value = "/getServiceAuths", method = RequestMethod.POST)
    @ResponseBody
    public List<TempoApiCodeInfo>  getServiceAuths(@RequestParam String serviceid){
        // Returns the authorization entries stored for one service.
        List<TempoApiCodeInfo>  list = flowPublishServiceService.getServiceAuths(serviceid);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_get_service_auths_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return  list;
    }
    @RequestMapping(value = "/saveServiceAuth", method = RequestMethod.POST)
    @ResponseBody
    public void saveServiceAuth(@RequestParam String serviceid,@RequestParam String auths){
        // The rights are saved before the token refresh, so the refresh works from the updated
        // rights.
        flowPublishServiceService.saveServiceAuth(serviceid,auths);
        flowSyncService.updateLocalToken(serviceid);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_service_auths_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
    }
    @RequestMapping(value = "/cancelServiceAuth", method = RequestMethod.POST)
    @ResponseBody
    public void cancelServiceAuth(@RequestParam String serviceid,@RequestParam String auths){
        // Removes the given rights; unlike saveServiceAuth, no token refresh follows.
        flowPublishServiceService.cancelServiceAuth(serviceid,auths);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_cancel_service_auths_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
    }
    @RequestMapping(value = "/saveService", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object>  saveService(@RequestBody FlowPublishService service){
        // The existing-name check gets the service's own id, which is null for a service that has
        // not been saved.
        boolean exist = flowPublishServiceService.hasExist(service.getName(), service.getId(), service.getThemeId());
        boolean flag = false;
        Map<String,Object> map = null;
        if (exist) {
            map = new HashMap<>();
            map.put("status",false);
            map.put("error", I18nUtils.getMineI18nValue("mine_name_exist"));
        } else {
            // On the normal path the reply map comes from the service's save, so any keys it adds
            // beyond "status" reach the client.
            map = flowPublishServiceService.save(service);
        }
       // Both branches must leave a Boolean under "status"; if save returns a map without it,
       // unboxing null throws NullPointerException.
       flag =(Boolean) map.get("status");
        if(flag) {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_service_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_service_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        return  map;
    }
    @RequestMapping(value = "/editService", method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object>  editService(@RequestBody FlowPublishService service){
        Map<String,Object> map = new HashMap<>();
        boolean exist = flowPublishServiceService.hasExist(service.getName(), service.getId(), service.getThemeId());
        boolean flag = false;
        if (exist) {
            map.put("error", I18nUtils.getMineI18nValue("mine_name_exist"));
        } else {
            flag = flowPublishServiceService.update(service);
            if (!flag) {
                // The message for a failed update is read from a "log_" key, the same text the
                // failure audit entry uses.
                map.put("error", I18nUtils.getMineI18nValue("log_edit_service_failed"));
            }
        }
        if(flag) {
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_edit_service_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }else{
            LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_edit_service_failed"), "0", "0", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        map.put("status", flag);
        return  map;
    }

    @RequestMapping(value = "/deleteService", method = RequestMethod.POST)
    @ResponseBody
    public void deleteJob(@RequestParam String id){
        // This handler for /deleteService shares the Java name deleteJob with the job endpoint, as
        // a one-argument overload. The delete runs before the success audit entry, so an exception
        // skips the audit.
        flowPublishServiceService.delete(id);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_delete_service_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
    }

    @RequestMapping("/downloadServiceLog")
    public String downloadJobLog(@RequestParam(value="name")String name, @RequestParam(value="id")String id , @RequestParam(value="runResult")String runResult, HttpServletRequest request, HttpServletResponse response){
        String fileName = name;
        // The service log is fetched by the same id that becomes the execution key; unlike the job
        // variant, no log id is appended.
        FlowPublishServiceLog loger=serviceLog.getLog(id);
        if(loger!=null&&loger.getRunTime()!=null){
            fileName= DateUtils.format(loger.getRunTime(), "yyyy-MM-dd HH时mm分ss秒");
        }
        request.setAttribute("exeId",id);
        request.setAttribute("fileName",fileName);
        return "forward:/processController/downloadLog";

    }
    @RequestMapping(value = "/listServiceLog", method = RequestMethod.POST)
    @ResponseBody
    public GridView  listServiceLog(@RequestParam Map params){
        // Pages service logs and always writes a success audit entry.
        GridView view = serviceLog.page(params);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_search_service_log_succeed"), "0", "1", "logmanagement.funcmodule_mine", Integer.parseInt("0"));
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return  view;
    }
    @RequestMapping(value = "/graph/status", method = RequestMethod.POST)
    @ResponseBody
    public Map  status(@RequestParam Map params){
       // The four graph endpoints pass the request map to the service-log statistics methods and
       // return the results unchanged, without audit entries.
       return serviceLog.status(params);
    }
    @RequestMapping(value = "/graph/month", method = RequestMethod.POST)
    @ResponseBody
    public Map  month(@RequestParam Map params){
        return serviceLog.month(params);
    }
    @RequestMapping(value = "/graph/g3", method = RequestMethod.POST)
    @ResponseBody
    public Map  highestSuccessRates(@RequestParam Map params){
        return serviceLog.highestSuccessRates(params);
    }

    @RequestMapping(value = "/graph/g4", method = RequestMethod.POST)
    @ResponseBody
    public List  highestFailureRates(@RequestParam Map params){
        // Unlike the other three graph endpoints, this one returns a List rather than a Map.
        return serviceLog.highestFailureRates(params);
    }
}
