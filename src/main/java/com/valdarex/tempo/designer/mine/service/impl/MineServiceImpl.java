/*
 * Manages mining analysis resources (themes, flows and their run records) and starts flow runs.
 * Most reads and simple writes go straight to IMineDao. Cascading deletes and sibling sort-order
 * changes run the query strings below through baseDao. Run-state records are written through
 * writeMessageService. executeFlow resolves a flow's theme and project, builds a job XML, submits
 * it through SparkSubmitterProxy and returns a fresh execution id. updateFlowStatusByKill,
 * updateFlowAppId and queryAppIdByExeId later look up AppInfo by that id.
 */
package com.valdarex.tempo.designer.mine.service.impl;

import com.ibm.icu.text.SimpleDateFormat;
import com.valdarex.tempo.designer.mine.dao.IMineDao;
import com.valdarex.tempo.designer.mine.service.IMineExecuteService;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.designer.mine.utils.ExecuteUtils;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.mine.writemessage.service.IWriteMessageService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MineServiceImpl implements IMineService {

    private Logger logger = Logger.getLogger(MineServiceImpl.class);
    @Autowired
    private IMineDao mineDao;
    @Autowired
    private IResourceService resourceService;
    @Autowired
    private IMineExecuteService executeService;
    @Autowired
    private IBaseDao<TempoResource, Long> baseDao;
    @Autowired
    private IWriteMessageService writeMessageService;

    /**
     * Each query removes rows belonging to one analysis theme id; deleteTheme runs them in array
     * order with the same single parameter.
     */
    private static final String DELETE_MINE_APP_INFO_BY_ANA_ID     = "delete AppInfo where analyseId = ?";
    private static final String DELETE_MINE_APP_LOG_BY_ANA_ID      = "delete AppLog where analyseId = ?";
    private static final String DELETE_MINE_INSIGHT_BY_ANA_ID      = "delete InsightInfo where analyseId = ?";
    private static final String DELETE_MINE_MODELINFO_BY_ANA_ID    = "delete ModelInfo where analyseId = ?";
    private static final String[] MINE_RELATED_TABLES_DEL_SQLS     =
            {DELETE_MINE_APP_INFO_BY_ANA_ID, DELETE_MINE_APP_LOG_BY_ANA_ID
           , DELETE_MINE_INSIGHT_BY_ANA_ID, DELETE_MINE_MODELINFO_BY_ANA_ID};

    /**
     * The same kind of cleanup keyed by flow id, although each table names the column differently
     * (flowSheetId, flowId, pid); this set has no ModelInfo query.
     */
    private static final String DELETE_MINE_APP_INFO_BY_FLOW_ID    = "delete AppInfo where flowSheetId = ?";
    private static final String DELETE_MINE_APP_LOG_BY_FLOW_ID     = "delete AppLog where flowId = ?";
    private static final String DELETE_MINE_INSIGHT_BY_FLOW_ID     = "delete InsightInfo where pid = ?";
    private static final String[] FLOW_RELATED_TABLES_DEL_SQLS     =
            {DELETE_MINE_APP_INFO_BY_FLOW_ID, DELETE_MINE_APP_LOG_BY_FLOW_ID, DELETE_MINE_INSIGHT_BY_FLOW_ID};

    private static final String QUERY_RESOURCE_BYID                = "from TempoResource t where t.id = ?";
    /**
     * Places a node right after its predecessor: a predecessor sort of 4 gives the node sort 5.
     */
    private static final String UPDATE_INDEX_BYPREID               = "update TempoResource t set sort = ?+1 where id = ?";
    private static final String UPDATE_INDEX                       = "update TempoResource t set t.sort = ? where t.id = ?";
    /**
     * Both shift queries add one to sibling sort values to open a gap; the first shifts every
     * child of the parent, the second only those past a given sort.
     */
    private static final String UPDATE_PLUSALLINDEX                = "update TempoResource  set sort = sort+1 where parentId = ?";
    private static final String UPDATE_PLUSINDEX                   = "update TempoResource  set sort = sort+1 where  parentId = ? and sort > ?";

    @Override
    public TempoResource queryAnaylseThemeById(String id) {
        return mineDao.queryAnaylseThemeById(id);
    }

    @Override
    public List<TempoResource> loadAllAnalyseChildrenById(String id) {
        return mineDao.loadAnalyseThemeAll(id);
    }

    @Override
    public boolean createAnalyseFlow(TempoResource resource) {
        return mineDao.createAnalyseFlow(resource);
    }

    @Override
    public Map<String, Object> deleteTheme(Map<String, Object> param) {
        // These casts sit outside the try block, so a non-String value throws to the caller
        // instead of producing flag=false.
        String id = (String) param.get("resourceId");
        String type = (String) param.get("type");
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // The resource itself goes first; only "mining" themes also lose their child resources
            // and rows in the four related tables. Any exception along the way yields flag=false,
            // with earlier deletes already issued in this method.
            resourceService.deleteResource(id);

            //删除数据挖掘主题时，还需对数据挖掘相关的表级联删除
            if ("mining".equals(type)) {
                resourceService.deleteResourceByPid(id);

                Object[] params = new Object[] {id};
                int count = 0;
                for (int i = 0; i < MINE_RELATED_TABLES_DEL_SQLS.length; i++) {
                    // count sums the rows deleted across all four tables and is only present in
                    // the map for mining themes.
                    count += baseDao.delete(MINE_RELATED_TABLES_DEL_SQLS[i], params);
                }
                map.put("count", count);
            }
            map.put("flag", true);
        } catch (Exception e) {
            e.printStackTrace();
            map.put("flag", false);
        }
        return map;
    }

    @Override
    public boolean removeProgress(String id) {
        Object[] params = new Object[] {id};
        // Related run rows are deleted first; the returned boolean reflects only the DAO removal,
        // not these deletes.
        for (int i = 0; i < FLOW_RELATED_TABLES_DEL_SQLS.length; i++) {
            baseDao.delete(FLOW_RELATED_TABLES_DEL_SQLS[i], params);
        }
        return mineDao.removeProgress(id);
    }


    @Override
    public boolean updateProgressName(String proid, String name) {
        return mineDao.updateProgressName(proid, name);
    }


    @Override
    public Map<String, Object> queryThemenameAndPnameById(String id) {
        return mineDao.queryThemenameAndPnameById(id);
    }

    @Override
    public String queryProjectNameByProjectId(String id) {
        Map<String, Object> map = mineDao.queryProjectNameByProjectId(id);
        return MapUtils.getString(map, "name");
    }

    @Override
    public void updateFlowStatusByKill(String exId, String status) {
        // A kill log entry is written whether or not a run record exists.
        AppInfo appInfo= mineDao.queryAppInfo(exId);
        updateFlowErrorLog(exId,status);
        if (null != appInfo) {
            logger.info("Current: " + appInfo.getStatus());
            String appid = appInfo.getAppId();
            // A new AppInfo is saved rather than the fetched one being updated; only the appId is
            // carried over, and no id is set in this branch, unlike the branch below, which
            // assigns a UUID.
            appInfo = new AppInfo();
            appInfo.setAppId(appid);
            appInfo.setExeId(exId);
            appInfo.setStatus(status);
            Date time = new Date();
            appInfo.setTime(time);
            appInfo.setTimemilsec(time.getTime());
            writeMessageService.saveAppInfo(appInfo);
        } else {
            appInfo = new AppInfo();
            appInfo.setExeId(exId);
            Date now = new Date();
            appInfo.setTime(now);
            appInfo.setTimemilsec(now.getTime());
            appInfo.setStatus(status);
            appInfo.setId(IDGenerator.getUUID());
            writeMessageService.saveAppInfo(appInfo);
        }
    }

    @Override
    public void updateFlowAppId(String exId, String appId) {
        // An existing record is reused with only appId and time refreshed; otherwise a new record
        // keyed by exId gets a UUID.
        AppInfo appInfo = mineDao.queryAppInfo(exId);
        if (null != appInfo) {
            appInfo.setAppId(appId);
            Date time = new Date();
            appInfo.setTime(time);
            appInfo.setTimemilsec(time.getTime());
            mineDao.updateFlowAppId(appInfo);
        } else {
            appInfo = new AppInfo();
            appInfo.setExeId(exId);
            Date now = new Date();
            appInfo.setTime(now);
            appInfo.setTimemilsec(now.getTime());
            appInfo.setAppId(appId);
            appInfo.setId(IDGenerator.getUUID());
            mineDao.updateFlowAppId(appInfo);
        }
    }

    /**
     * Records a forced stop as an AppLog whose message is JSON with a "yyyy-MM-dd HH:mm:ss" time,
     * the localized kill text, status FAILED and id "killed". The log row id is the constant
     * "forceKill", and the analysis, app and flow fields are empty strings.
     */
    private void updateFlowErrorLog(String exId, String status) {
        String msg = I18nUtils.getMineI18nValue("RUN-FLOWKILL");
        AppLog apl = new AppLog();
        JSONObject obj = new JSONObject();
        Date date = new Date();
        obj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        obj.put("text", msg);
        obj.put("status", "FAILED");
        obj.put("id", "killed");
        apl.setMessage(obj.toString());
        apl.setAnalyseId("");
        apl.setAppId("");
        apl.setAppName("");
        apl.setExeId(exId);
        apl.setFlowId("");
        apl.setTime(date);
        apl.setId("forceKill");
        writeMessageService.saveAppLog(apl);
    }

    @Override
    public Map<String, Object> executeFlow(String flowId,String masterType, User user) {
        // The flow's parent is its theme and the theme's parent is the project; a missing resource
        // at either step throws NullPointerException here.
        TempoResource resource = queryAnaylseThemeById(flowId);
        String flow = resource.getContent();//流程内容
        String analyseId = resource.getParentId();
        TempoResource resourceTheme = queryAnaylseThemeById(analyseId);
        String projectId = resourceTheme.getParentId();
        Map<String, Object> ps = queryThemenameAndPnameById(flowId);
        String projectName = MapUtils.getString(ps, "PNAME");
        String analyseName = MapUtils.getString(ps, "themeNAME");
        String userName = user.getUserName();
        String userId = user.getUserCode();

        // The execution id is created before submission so the caller can track the run even when
        // submission fails.
        String exid = IDGenerator.getUUID();
        boolean status = true;
        Map<String, Object> ressult = new HashMap<String, Object>();
        // 构建xml
        String genedXML = ExecuteUtils.buildFlowXMLWithProcess(flow, flowId, analyseId, projectId, projectName,
                                                               analyseName,
                                                               exid, userName, userId, I18nUtils.getLocale().toString());
        String message = I18nUtils.getMineI18nValue("RUN-FLOWREADING");
                                     String mineServiceInfo = "";
            try {
                // Earlier results are cleared only after a successful submit. On failure the old
                // insight data stays, status is false, mineServiceInfo stays "" and the message
                // switches to the submit-failure text.
                mineServiceInfo = SparkSubmitterProxy.submit(genedXML,masterType);
                // 清空之前的流程结果
                executeService.clearInsight(analyseId, flowId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
                status = false;
                message = I18nUtils.getMineI18nValue("RUN-SUBMITFAILURE");
            }
        ressult.put("status", status);
        ressult.put("exid", exid);
        ressult.put("flowId", flowId);
        ressult.put("analyseId", analyseId);
        ressult.put("mineServiceInfo", mineServiceInfo);

        ressult.put("message", message);
        return ressult;
    }


    @Override
    public List<TempoResource> loadAnalyseInfoByThemeId(String themeId) {
        return mineDao.loadAnalyseInfoByThemeId(themeId);
    }


    @Override
    public void plusAllIdx(String preId, String pid) {
        // "-1" means no predecessor, so every sibling under pid is shifted. Otherwise, only
        // siblings whose sort exceeds the predecessor's move: with a predecessor at 3, siblings at
        // 4 and 5 become 5 and 6. A null preId throws.
        if (preId.equals("-1"))
            plusAllSortByPid(pid);
        else
            plusAllSortById(preId, pid);
    }


    @Override
    public void updateIdx(String preId, String id) {
        // "-1" puts the node at sort 0; otherwise it takes the predecessor's sort plus one. Called
        // after plusAllIdx, this fills the gap just opened. In the other order, the shift would
        // also move the node if it shares the parent.
        if (preId.equals("-1"))
            updateIdxDao(id, 0);
        else
            updateIdxDao(preId, id);
    }

    public void updateIdxDao(String preId, String id) {
        // A predecessor id with no matching resource makes getSort throw NullPointerException.
        TempoResource resource = baseDao.get(QUERY_RESOURCE_BYID, new Object[] {preId});
        baseDao.update(UPDATE_INDEX_BYPREID, new Object[] {resource.getSort(), id});
    }

    public void updateIdxDao(String id, int idx) {
        baseDao.update(UPDATE_INDEX, new Object[] {idx, id});
    }

    public boolean plusAllSortByPid(String pid) {
        // True only when at least one sibling row was updated, so an empty parent reports false.
        return 0 < baseDao.update(UPDATE_PLUSALLINDEX, new Object[] {pid});
    }

    public boolean plusAllSortById(String id, String pid) {
        TempoResource resource = baseDao.get(QUERY_RESOURCE_BYID, new Object[] {id});
        return 0 < baseDao.update(UPDATE_PLUSINDEX, new Object[] {pid, resource.getSort()});
    }

    @Override
    public String queryAppIdByExeId(String exId) {
        // Returns null when no run record exists for the execution id.
        AppInfo appInfo = mineDao.queryAppInfo(exId);
        if (appInfo!=null){
            return appInfo.getAppId();
        }
        return null;
    }
}
