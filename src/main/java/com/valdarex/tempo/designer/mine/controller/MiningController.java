/*
 * Serves the mining designer's HTTP endpoints under the "mine" path. It manages flows and subjects
 * and writes an audit log entry for each change. It deletes models and node caches on local disk
 * or HDFS, and submits, stops and logs Spark flow runs. It exports and imports flows as zip
 * packages, and reports resource usage from the local machine and from the YARN REST API. The only
 * instance state is the injected services, so each request works only through them and through
 * static utilities. Export gathers model, data, script and dictionary files before it writes the
 * .flow file and zips everything together. Import unzips the package, reads the single .flow file
 * and restores insights, models, data bank files, script files and dictionaries, in that order.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;
import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.PlatformUtil;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.designer.mine.model.MineResource;
import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.designer.mine.service.IMineExecuteService;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.designer.mine.service.IMineResourceService;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.designer.mine.utils.ExecuteUtils;
import com.valdarex.tempo.designer.mine.utils.FlowCopyUtil;
import com.valdarex.tempo.designer.mine.utils.MSWordUtils;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.CompactAlgorithm;
import com.valdarex.tempo.mine.base.utils.EncodingDetect;
import com.valdarex.tempo.mine.base.utils.MineBaseUtil;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.base.utils.ZipFileUtil;
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ReadDataBankUtil;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.mine.insight.service.IInsightService;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.jobproxy.TempoYarnClient;
import com.valdarex.tempo.mine.jobproxy.YarnLogger;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.MonitorInfoBean;
import com.valdarex.tempo.mine.jobproxy.service.IJobQueueService;
import com.valdarex.tempo.mine.jobproxy.utils.ComputerMonitorUtil;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.mine.writemessage.util.ServiceUrlUtils;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.HttpClientUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "mine")
public class MiningController {

    private static final Logger LOGGER = Logger
            .getLogger(MiningController.class);

    /**
     * <p>mineService<br>
     */
    @Autowired
    private IMineService mineService;

    /**
     * <p>mineProcess<br>
     */
    @Autowired
    private IMineProcessService mineProcess;
    
    /**
     * <p>insightService<br>
     */
    @Autowired
    private IInsightService insightService;

    /**
     * <p>executeService<br>
     */
    @Autowired
    private IMineExecuteService executeService;
    
    /**
     * <p>resourceService<br>
     */
    @Autowired
    private IResourceService resourceService;
    
    /**
     * <p>mineResourceService<br>
     */
    @Autowired
    private IMineResourceService mineResourceService;

    /**
     * index() splits the "roleCodes" session attribute on commas and sets isAdmin only when one
     * entry equals this code exactly, with case and spacing significant.
     */
    private static final String ADMIN_ROLE_CODE = "XTGLY";

    /**
     * <p>
     * 更新专题或流名称<br>
     *
     * @param proid proid
     * @param name  name
     * @return boolean
     */
    @RequestMapping(value = "/updateProgressName", method = RequestMethod.POST)
    @ResponseBody
    public boolean updateProgressName(String proid, String name) {
        // The rename runs first and its boolean result decides both the log outcome and the
        // response. The log prefix with project, subject and flow names is looked up afterwards.
        boolean flag = mineService.updateProgressName(proid, name);
        String logMsg = getThemeAndProjectLogInfoByFlowId(proid);
        // Both branches log the same text. Only the third LogMessage argument differs: "1" on
        // success and "0" on failure, the same convention every logging endpoint in this
        // controller follows.
        if (flag) {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_updatename") + "[" + name + "]",
                    "2", "1", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        } else {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_updatename") + "[" + name + "]",
                    "2", "0", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        return flag;
    }


    /**
     * <p>
     * activeSession<br>
     *
     * @return String
     */
    @RequestMapping(value = "/activeSession", method = RequestMethod.POST)
    @ResponseBody
    public String activeSession() {
        // Returns the constant "true" without calling any service.
        return "true";
    }

    /**
     * <p>
     * removeProgress<br>
     *
     * @param id id
     * @return boolean
     */
    @RequestMapping(value = "/removeProgress", method = RequestMethod.POST)
    @ResponseBody
    public boolean removeProgress(String id) {
        // The log prefix is built before removeProgress runs, so the flow, subject and project
        // names are looked up while the record still exists.
        String logMsg = getThemeAndProjectLogInfoByFlowId(id);
        boolean flag = mineService.removeProgress(id);
        if (flag) {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_delete_succeed"),
                    "1", "1", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        } else {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_delete_failed"),
                    "1", "0", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        return flag;
    }

    /**
     * <p>
     * 删除专题<br>
     *
     * @param param param
     * @return Map
     */
    @RequestMapping(value = "removeTheme", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> removeTempoResource(@RequestParam Map<String, Object> param) {
        // The theme id for the log text comes from the "resourceId" request parameter and is read
        // before deleteTheme runs. The service result map must hold a Boolean under "flag",
        // because the cast and unboxing below throw if it is missing.
        String logMsg = getThemeAndProjectLogInfoByThemeId(MapUtils.getString(param, "resourceId"));
        Map<String, Object> map = mineService.deleteTheme(param);
        if ((Boolean) map.get("flag")) {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_delete_succeed"),
                    "1", "1", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        } else {
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_delete_failed"),
                    "1", "0", "logmanagement.funcmodule_mine", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        return map;
    }

    /**
     * <p>
     * 批量删除模型<br>
     *
     * @param params params
     */
    @RequestMapping(value = "batchRemoveModel", method = RequestMethod.POST)
    @ResponseBody
    public void batchRemoveModel(@RequestParam Map<String, Object> params) {
        // Each of the five parameters is a comma-separated list, and position i of every list
        // describes the same model. The path list sets the loop length, so a shorter pid, name,
        // node or time list makes the array access throw. String.split drops trailing empty items,
        // so "a,b," yields two entries, not three. For example, paths "/m/1,/m/2" with pids
        // "p1,p2" give deleteModel calls for p1 then p2.
        String modelSaveRootPaths = (String) params.get("modelSaveRootPaths");
        String pids = (String) params.get("pids");
        String names = (String) params.get("names");
        String producerNodeIds = (String) params.get("producerNodeIds");
        String createTimes = (String) params.get("createTimes");
        String[] modelSaveRootPathArr = modelSaveRootPaths.split(",");
        String[] pidArr = pids.split(",");
        String[] nameArr = names.split(",");
        String[] producerNodeIdArr = producerNodeIds.split(",");
        String[] createTimeArr = createTimes.split(",");
        int modelLen = modelSaveRootPathArr.length;
        for (int i = 0; i < modelLen; i++) {
            String modelSaveRootPath = modelSaveRootPathArr[i];
            String pid = pidArr[i];
            String name = nameArr[i];
            String producerNodeId = producerNodeIdArr[i];
            String createTime = createTimeArr[i];

            // The model record is deleted before the path check. A path outside the model save
            // roots therefore still loses its record, and only its files are left in place.
            executeService.deleteModel(pid, producerNodeId, name, createTime);
            try {
                // Paths that fail the root check are skipped silently, and the loop moves on to
                // the next model.
                if (!isInModelSaveRoot(modelSaveRootPath)) {
                    continue;
                }
                // On Windows the path is first converted to a local form. A local directory is
                // removed if it exists; otherwise the original path is tried on HDFS, which covers
                // local-mode runs. On other systems the HDFS delete runs with no existence check,
                // unlike in removeModel.
                if (OsUtils.isWindows()) {
                    String newModelSaveRootPath = MineBaseUtil.dealWithWindowsPath(modelSaveRootPath);
                    File srcDir = new File(newModelSaveRootPath);
                    if (srcDir.exists()) {
                        FileUtils.deleteDirectory(srcDir);
                    } else if (HdfsUtil.pathIsExist(modelSaveRootPath)) { //考虑local模式
                        HdfsUtil.deleteFileByDirectory(modelSaveRootPath);
                    }
                } else { // linux上
                    HdfsUtil.deleteFileByDirectory(modelSaveRootPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * 删除模型<br>
     *
     * @param params params
     */
    @RequestMapping(value = "removeModel", method = RequestMethod.POST)
    @ResponseBody
    public void removeModel(@RequestParam Map<String, Object> params) {
        // Single-model version of batchRemoveModel with the same parameter names in singular form.
        // The record is deleted first, and files are removed only when the path passes
        // isInModelSaveRoot.
        String modelSaveRootPath = (String) params.get("modelSaveRootPath");
        String pid = (String) params.get("pid");
        String name = (String) params.get("name");
        String producerNodeId = (String) params.get("producerNodeId");
        String createTime = (String) params.get("createTime");
        executeService.deleteModel(pid, producerNodeId, name, createTime);
        try {
            if (!isInModelSaveRoot(modelSaveRootPath)) {
                return;
            }
            // Windows tries the converted local directory first, then HDFS. Elsewhere HDFS is
            // touched only when the path exists there.
            if (OsUtils.isWindows()) {
                String newModelSaveRootPath =  MineBaseUtil.dealWithWindowsPath(modelSaveRootPath);
                File srcDir = new File(newModelSaveRootPath);
                if (srcDir.exists()) {
                    FileUtils.deleteDirectory(srcDir);
                } else if (HdfsUtil.pathIsExist(modelSaveRootPath)) { //考虑local模式
                    HdfsUtil.deleteFileByDirectory(modelSaveRootPath);
                }
            } else if (HdfsUtil.pathIsExist(modelSaveRootPath)) { // linux上
                HdfsUtil.deleteFileByDirectory(modelSaveRootPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Whether the path lies below a folder that flows save their models in (the model_save_rootpath
     * of designer runs or of jobs), after "." and ".." are resolved; the folder itself is not below.
     */
    private static boolean isInModelSaveRoot(String path) throws IOException {
        // Tries the designer-run root (false) first and then the job root (true), and returns true
        // at the first root that contains the path.
        for (boolean isJob : new boolean[]{false, true}) {
            // The root comes from the "value" attribute of the element that ExecuteUtils returns
            // for the chosen kind of run.
            String root = ExecuteUtils.exetactModelFileSavePath(isJob).attributeValue("value");
            if (OsUtils.isWindows()) {
                String rootDir = new File(MineBaseUtil.dealWithWindowsPath(root)).getCanonicalPath();
                // Both sides are canonicalised, and the root gets a trailing separator before the
                // prefix test. So with root "C:\models", "C:\models\a" matches, while "C:\models"
                // itself and the sibling "C:\models2\a" do not.
                if (new File(MineBaseUtil.dealWithWindowsPath(path)).getCanonicalPath().startsWith(rootDir + File.separator)) {
                    return true;
                }
            } else if (HdfsUtil.isBelow(root, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * deleteNodeCache<br>
     *
     * @param params params
     */
    @RequestMapping(value = "deleteNodeCache", method = RequestMethod.POST)
    @ResponseBody
    public void deleteNodeCache(@RequestParam Map<String, Object> params) {
        // Both "eid" and "portCodes" must be present, since toString is called on each directly.
        // "portCodes" is a JSON array text such as ["out1","out2"], and each entry becomes one
        // cache folder.
        String eid = params.get("eid").toString();
        Object portCodes = params.get("portCodes");
        if (StringUtils.isNotBlank(portCodes.toString())) {
            JSONArray portCodeArr = JSONArray.fromObject(portCodes);
            Map<String, String> properties = LoadProperties.getProp();
            // With no "tempo_mine_checkpoint_cache_path" property the root is null, and the built
            // path then starts with the text "null".
            String checkpointCacheRootPath = MapUtils.getString(properties, "tempo_mine_checkpoint_cache_path", null);
            for (int i = 0; i < portCodeArr.size(); i++) {
                Object portCodesItem = portCodeArr.get(i);
                if (portCodesItem != null) {
                    String portCode = portCodesItem.toString();
                    // An entry whose eid or port code contains ".." is skipped, and nothing is
                    // deleted for it.
                    if (eid.contains("..") || portCode.contains("..")) {
                        continue;
                    }
                    // Cache folders are named "<eid>_<portCode>" directly under the checkpoint
                    // root. Root "/cache", eid "n1" and port "out1" give "/cache/n1_out1".
                    String nodeCachePath = checkpointCacheRootPath + File.separator + eid + "_" + portCode;
                    // Each folder has its own try, so one failed delete does not stop the rest.
                    try {
                        if (OsUtils.isWindows()) {
                            String newModelSaveRootPath =  MineBaseUtil.dealWithWindowsPath(nodeCachePath);
                            File srcDir = new File(newModelSaveRootPath);
                            if (srcDir.exists()) {
                                FileUtils.deleteDirectory(srcDir);
                            } else if (HdfsUtil.pathIsExist(nodeCachePath)) { //考虑local模式
                                HdfsUtil.deleteFileByDirectory(nodeCachePath);
                            }
                        } else if (HdfsUtil.pathIsExist(nodeCachePath)) { // linux上
                            HdfsUtil.deleteFileByDirectory(nodeCachePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Deletes one node-port cache folder for deleteMineCache, using the same
     * Windows-local-then-HDFS order as the other deletes. Errors are printed and logged, never
     * thrown, so the caller's loop keeps going.
     */
    private void deleteNodePortCache(String nodePortCachePath) {
        try {
            if (OsUtils.isWindows()) {
                String newModelSaveRootPath =  MineBaseUtil.dealWithWindowsPath(nodePortCachePath);
                File srcDir = new File(newModelSaveRootPath);
                if (srcDir.exists()) {
                    FileUtils.deleteDirectory(srcDir);
                } else if (HdfsUtil.pathIsExist(nodePortCachePath)) { //考虑local模式
                    HdfsUtil.deleteFileByDirectory(nodePortCachePath);
                }
            } else if (HdfsUtil.pathIsExist(nodePortCachePath)) { // linux上
                HdfsUtil.deleteFileByDirectory(nodePortCachePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * <p>
     * 删除流中各节点端口对应的缓存
     * deleteMineCache<br>
     *
     * @param params params
     */
    @RequestMapping(value = "deleteMineCache", method = RequestMethod.POST)
    @ResponseBody
    public void deleteMineCache(@RequestParam Map<String, Object> params) {
        // "flowCacheInfo" is optional. When it is absent, blank or an empty array, nothing
        // happens.
        Object flowCacheInfoObj = params.get("flowCacheInfo");
        String flowCacheInfo = null;
        if (flowCacheInfoObj != null) {
            flowCacheInfo = params.get("flowCacheInfo").toString();
        }
        if (StringUtils.isNotBlank(flowCacheInfo)) {
            Map<String, String> properties = LoadProperties.getProp();
            String checkpointCacheRootPath = MapUtils.getString(properties, "tempo_mine_checkpoint_cache_path", null);
            // Expected shape: an array of objects, each mapping an eid to an array of port codes.
            // [{"n1":["o1","o2"]},{"n2":["o1"]}] deletes n1_o1, n1_o2 and n2_o1 under the
            // checkpoint root.
            JSONArray flowCacheInfoArr = JSONArray.fromObject(flowCacheInfo);
            if (flowCacheInfoArr != null && flowCacheInfoArr.size() > 0) {
                for (int i = 0; i < flowCacheInfoArr.size(); i++) {
                    JSONObject nodeCacheInfoJSON = flowCacheInfoArr.getJSONObject(i);
                    // One object may hold several eids. Each key is handled with its own port
                    // array, and null port entries are skipped.
                    Iterator<String> iter = nodeCacheInfoJSON.keys();
                    while (iter.hasNext()) {
                        String eid = iter.next();
                        JSONArray portCodeArr = nodeCacheInfoJSON.getJSONArray(eid);
                        if (portCodeArr != null && portCodeArr.size() > 0) {
                            for (int j = 0; j < portCodeArr.size(); j++) {
                                Object portCodesItem = portCodeArr.get(j);
                                if (portCodesItem != null) {
                                    String portCode = portCodesItem.toString();
                                    String nodePortCachePath = checkpointCacheRootPath + File.separator + eid + "_" + portCode;
                                    deleteNodePortCache(nodePortCachePath);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * <p>
     * 重命名模型名<br>
     *
     * @param params params
     */
    @RequestMapping(value = "renameModelName", method = RequestMethod.POST)
    @ResponseBody
    public void renameModelName(@RequestParam Map<String, Object> params) throws Exception {
        // "ids" is split on commas. For any category other than "tensorflow" each id is a model
        // record renamed through executeService. For "tensorflow" each id is an HDFS path to a
        // JSON description file that is rewritten in place. A missing "category" makes equals
        // throw.
        String ids = (String) params.get("ids");
        String name = (String) params.get("name");
        String[] idArr = ids.split(",");
        String category = (String) params.get("category");
        if (!category.equals("tensorflow")) {
            if (idArr != null && idArr.length > 0) {
                for (int i = 0; i < idArr.length; i++) {
                    executeService.saveModelName(idArr[i], name);
                }
            }
        } else {
            if (idArr != null && idArr.length > 0) {
                for (int i = 0; i < idArr.length; i++) {
                    // The whole description file is read as UTF-8 text, and only its "modelName"
                    // key is replaced before the text is written back to the same path.
                    String content = HdfsUtil.readContent(idArr[i], "utf-8");
                    try {
                        JSONObject jsonObj = JSONObject.fromObject(content);
                        jsonObj.put("modelName", name);
                        String descInfo = jsonObj.toString();
                        HdfsUtil.copyString(descInfo, idArr[i]);
                    } catch (Exception e) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("modelName", name);
                        String descInfo = JSONObject.fromObject(map).toString();
                        HdfsUtil.copyString(descInfo, idArr[i]);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * saveModelDescript<br>
     *
     * @param params params
     */
    @RequestMapping(value = "saveModelDescript", method = RequestMethod.POST)
    @ResponseBody
    public void saveModelDescript(@RequestParam Map<String, Object> params) throws Exception {
        // Same split as renameModelName, keyed on "type": non-tensorflow ids go to executeService
        // and return early, while tensorflow ids are HDFS description files.
        String id = (String) params.get("id");
        String descript = (String) params.get("descript");
        String type = (String) params.get("type");
        if (!type.equals("tensorflow")) {
            executeService.saveModelDescript(id, descript);
            return;
        }
        // tensorflow备注信息
        String content = HdfsUtil.readContent(id, "utf-8");
        try {
            JSONObject jsonObj = JSONObject.fromObject(content);
            jsonObj.put("modelDesc", descript);
            String descInfo = jsonObj.toString();
            HdfsUtil.copyString(descInfo, id);
        } catch (Exception e) {
            Map<String, Object> map = new HashMap<>();
            map.put("modelDesc", descript);
            String descInfo = JSONObject.fromObject(map).toString();
            HdfsUtil.copyString(descInfo, id);
        }


    }


    /**
     * <p>
     * saveModelDescriptVersion<br>
     *
     * @param params params
     */
    @RequestMapping(value = "saveModelDescriptVersion", method = RequestMethod.POST)
    @ResponseBody
    public void saveModelDescriptVersion(@RequestParam Map<String, Object> params) throws Exception {
        // All four request values are passed to the service unchanged. Any absent parameter
        // arrives there as null.
        String id = (String) params.get("id");
        String descript = (String) params.get("descript");
        String versionId = (String) params.get("versionId");
        String modelInfo = (String) params.get("modelInfo");

        executeService.saveModelDescriptVersion(id, descript, versionId, modelInfo);
    }


    /**
     * <p>
     * saveModelVersionBackupInfo<br>
     *
     * @param params params
     */
    @RequestMapping(value = "saveModelVersionBackupInfo", method = RequestMethod.POST)
    @ResponseBody
    public void saveModelVersionBackupInfo(@RequestParam Map<String, Object> params) throws Exception {
        // Passes the id and backup text straight through to executeService.
        String id = (String) params.get("id");
        String versionBackupInfo = (String) params.get("versionBackupInfo");
        executeService.saveModelVersionBackupInfo(id, versionBackupInfo);
    }

    /**
     * <p>
     * queryThemenameAndPnameById<br>
     *
     * @param id id
     * @return Map
     */
    @RequestMapping(value = "queryThemenameAndPnameById", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> queryThemenameAndPnameById(@RequestParam String id) {
        // Returns the service map as is. Callers elsewhere in this controller read its "PNAME" and
        // "themeNAME" keys.
        Map<String, Object> map = mineService.queryThemenameAndPnameById(id);
        return map;
    }

    /**
     * <p>
     * 首页<br>
     *
     * @param request
     * @param subjectId subjectId
     * @return ModelAndView
     */
    @RequestMapping(value = "index")
    public ModelAndView index(HttpServletRequest request, @RequestParam String subjectId) {
        // The session must hold a User under "userInfo". Without one, the user.getId() call below
        // throws.
        User user = (User) request.getSession().getAttribute("userInfo");
        ModelAndView view = new ModelAndView();
        // The mining authority check runs first. A user without it gets the "/noaccess" view
        // before any resource lookup.
        if (!AuthorityIdentifier.isGrantedForMining()) {
            view.setViewName("/noaccess");
            return view;
        }
        // The subject's resource map for this user must carry "PRIVITYPE" with string value "1". A
        // missing value or any other value also leads to "/noaccess".
        Map<String, Object> resource = resourceService.queryTempoResourceMapById(subjectId, user.getId());
        Object privi = resource.get("PRIVITYPE");
        if (privi == null || !"1".equals(privi.toString())) {
            view.setViewName("/noaccess");
            return view;
        }
        String roleCode = (String) request.getSession().getAttribute("roleCodes");
        boolean isAdmin = false;
        if (roleCode != null && roleCode.length() > 0) {
            String[] roleCodes = roleCode.split(",");
            List<String> codes = Arrays.asList(roleCodes);
            if (codes.contains(ADMIN_ROLE_CODE)) {
                isAdmin = true;
            }
        }

        // The organisation name comes from the "rootorgnization" session map and falls back to the
        // i18n text "mine_institutional_framework" when that map is absent.
        Map<String, String> orgMap = (Map<String, String>) request.getSession().getAttribute("rootorgnization");
        String orgName = orgMap == null ? I18nUtils.getMineI18nValue("mine_institutional_framework") : orgMap.get("name");
        view.addObject("orgName", orgName);
        String userName = (String) request.getSession().getAttribute("username");
        view.addObject("isAdmin", isAdmin);
        view.addObject("userName", userName);

        // The live request object itself is placed in the model for the view.
        view.addObject("request", request);

        view.addObject("platformProp", JSONUtils.object2String(PlatformUtil.loadPropMap()));
        view.addObject("roleCode", roleCode);
        // 页面显示需要
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        view.addObject("graph", JSONObject.fromObject(pluginI18n.get("graph")).toString());
        int maxInactiveInterval = request.getSession().getMaxInactiveInterval();
        view.addObject("maxInactiveInterval", maxInactiveInterval);
        view.addObject("i18ndict", JSONObject.fromObject(pluginI18n.get("i18ndict")).toString());
        view.addObject("tempo_use_independent_portal",LoadProperties.getPro("tempo_use_independent_portal"));
        // When "tempo_use_independent_portal" is exactly "true" the page links to the portal page.
        // Any other value, including absent, links to the index page with shortcuts hidden.
        view.addObject("portal_url","true".equals(LoadProperties.getPro("tempo_use_independent_portal"))?"/portal/portal.jsp":"/index.jsp?showshortcut=false");
        view.setViewName("/mine/index");
        return view;
    }

    // 加载页面显示所需的多语言信息
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        // Collects the i18n entries of the four listed types for the current request into a map
        // under "i18ndict". That map is the only key callers can rely on.
        Map<String, Object> result = new HashMap<String, Object>();
        // 加载当前语言包的使用到的语言信息。
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{
                "sysheader", "mine",
                "votingbase",
                "script"});
        result.put("i18ndict", i18ns);
        return result;
    }

    /**
     * <p>
     * loadPage<br>
     *
     * @param file      file
     * @param childfile childfile
     * @param page      page
     * @return String
     */
    @RequestMapping(value = "{file}/{childfile}/{page}")
    public String loadPage(@PathVariable String file,
                           @PathVariable String childfile, @PathVariable String page,
                           HttpServletRequest request) {
        // Turns three path segments into a view name after trimming each one. "mine/a/b/c"
        // resolves to the view "/a/b/c".
        return "/" + file.trim() + "/" + childfile.trim() + "/" + page.trim();
    }

    @RequestMapping(value = "/insightView")
    public ModelAndView insightView(HttpServletRequest request) {
        // Builds the insight view with the same i18n data as index(), but without the access,
        // resource or session checks that index() performs.
        ModelAndView view = new ModelAndView();
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        view.addObject("graph", JSONObject.fromObject(pluginI18n.get("graph")).toString());
        view.addObject("i18ndict", JSONObject.fromObject(pluginI18n.get("i18ndict")).toString());
        view.setViewName("/mine/viewing/view/insightView");
        return view;
    }

    @RequestMapping(value = "/downloadInsight")
    public void downloadInsight(@RequestParam String html, @RequestParam double width, HttpServletRequest request, HttpServletResponse response) {
        // A blank html parameter ends the request with an empty response body.
        if (StringUtils.isBlank(html)) {
            return;
        }
        // Rewrites custom "ig" tags into "img" tags while keeping their attributes. '<ig
        // src="a.png">' becomes '<img src="a.png">', and "</ig>" becomes "</img>".
        html = html.replaceAll("<ig(.*?)>", "<img$1>").replaceAll("</ig>", "</img>");
        // When the classpath stylesheet exists, its text is placed in a style element and the
        // fragment is wrapped in html and head tags. Otherwise the bare fragment is exported.
        Resource res = new ClassPathResource("META-INF/resources/mine/css/mining.css");
        if (res.exists()) {
            try (InputStream cssIn = res.getInputStream()) {
                String css = IOUtils.toString(cssIn);
                html = "<html><head><style>" + css + "</style></head>" + html + "</html>";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OutputStream os = null;
        try {
            // The output stream is obtained before reset. Reset clears any buffered data and
            // headers, so the headers set below are the ones sent.
            os = response.getOutputStream();
            response.reset();
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/msword");
            // The download name is the i18n text "insight_export" plus ".docx", encoded for the
            // requesting browser by the platform IOUtils helper.
            response.setHeader("Content-disposition", "attachment;" + com.valdarex.tempo.utils.IOUtils.encodeFileName(I18nUtils.getMineI18nValue("insight_export") + ".docx", request));
            MSWordUtils.exportHtml(html, width, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            LOGGER.error(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }

    }


    /**
     * <p>
     * loadPage<br>
     *
     * @param file file
     * @param page page
     * @return String
     */
    @RequestMapping(value = "{file}/{page}")
    public String loadPage(@PathVariable String file, @PathVariable String page,
                           HttpServletRequest request) {
        // Two-segment version of the page loader above: "mine/a/b" resolves to the view "/a/b".
        return "/" + file.trim() + "/" + page.trim();
    }

    /**
     * <p>
     * 根据类型获取多语言id<br>
     *
     * @param type type
     * @return Map
     */
    @RequestMapping(value = "/listI18nDict", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> listI18nDict(@RequestParam String type, HttpServletRequest request) {
        return I18nUtils.getI18nByType(type, request);
    }

    /**
     * <p>
     * load<br>
     *
     * @return Map
     */
    @RequestMapping(value = "load", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> load(HttpServletRequest request) {
        // Plugin lists are loaded for the seventeen algorithm groups named below, keyed by group.
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> plugins = I18nUtils.listPluginbyLanguage(request,
                new String[]{"dm_commonoper", "datamine", "dm_model",
                        "dm_preprocess", "dm_funsion", "dm_data", "minechart", "dm_control", "user_defined",
                        "dm_extend", "dm_autolearning", "dm_cf", "dm_deeplearning", "dm_featureeng",
                        "dm_integratedlearning", "dm_statistics", "dm_textminging"});
        List<String> tps = new ArrayList<String>();
        // Each group's value is itself a map. All of its keys are gathered as extra i18n types, so
        // a group holding keys k1 and k2 leads to i18n lookups for types "k1" and "k2".
        for (String key : plugins.keySet()) {
            Map<String, Object> m = (Map<String, Object>) plugins.get(key);
            List<String> keyS = new ArrayList<>();
            Iterator<String> iter = m.keySet().iterator();
            while (iter.hasNext()) {
                keyS.add(iter.next());
            }
            tps.addAll(keyS);
        }
        boolean isYarn = true;
        // isYarn stays true unless the configured execute way equals
        // SparkSubmitterProxy.MERIT_PROCESS or MERIT_SERVER.
        if (SparkSubmitterProxy.MERIT_PROCESS.equals(
                MinePathConstantsUtils.getExecute_way())
                ||
                SparkSubmitterProxy.MERIT_SERVER.equals(
                        MinePathConstantsUtils.getExecute_way())) {
            isYarn = false;
        }
        Map<String, Object> i18ns = I18nUtils.listI18n(request, tps.toArray(new String[0]));
        result.put("alg", plugins);
        result.put("i18ndict", i18ns);
        result.put("isYarn", isYarn);
        return result;
    }

    /**
     * 执行流接口
     */
    @RequestMapping(value = "/excuteFlow", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> excuteFlow(final HttpServletRequest request,
                                          @RequestParam String flow,
                                          @RequestParam String flowId,
                                          @RequestParam String analyseId) {
        // The locale, i18n map and default message are read before the try, so the failure message
        // can use them.
        Locale locale = I18nUtils.getLocale(request);
        Map<String, Object> i18n = I18nUtils.getI18nByType("mine", request);
        String message = I18nUtils.getMineI18nValue("RUN-FLOWREADING");
        String mineServiceInfo = "";
        // The execution id is generated up front. The response always carries it, even when
        // submission fails.
        String exid = IDGenerator.getUUID();
        boolean status = true;
        Map<String, Object> ressult = new HashMap<String, Object>();
        String logMsg = "";
        // Lookups, XML building and submission all sit in this try. Any Throwable, including a
        // missing session user or flow, ends as status false with the exception text in "message"
        // rather than as an error response.
        try {
            User user = (User) request.getSession().getAttribute("userInfo");
            TempoResource f = mineService.queryAnaylseThemeById(flowId);
            Map<String, Object> ps = mineService.queryThemenameAndPnameById(flowId);
            logMsg = constructLogMessage(f, ps);
            String pname = MapUtils.getString(ps, "PNAME");
            String themeName = MapUtils.getString(ps, "themeNAME");
            // 建立流的xml
            String genedXML = ExecuteUtils.buildFlowXML(flow, flowId, analyseId, f.getParentId(), pname, themeName, exid, user.getUserName(), user.getUserCode(), false, locale.toString());
            // The returned service info is sent back to the client. stopFlow needs it to know
            // which service to kill.
            mineServiceInfo = SparkSubmitterProxy.submit(genedXML, MinePathConstantsUtils.getExecute_way());
            // Insight results of this analyse and flow are cleared only after a successful
            // submission.
            executeService.clearInsight(analyseId, flowId);
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_submit_succeed"), "0", "1", "logmanagement.funcmodule_execute_flow", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            status = false;
            // The failure text is looked up in the request-locale "mine" map and followed by the
            // exception message.
            message = i18n.get("RUN-SUBMITFAILURE") + e.getMessage();
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_submit_failed"),
                    "0", "0", "logmanagement.funcmodule_execute_flow", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        // The response keys are the same on success and failure: status, exid, flowId, analyseId,
        // mineServiceInfo and message.
        ressult.put("status", status);
        ressult.put("exid", exid);
        ressult.put("flowId", flowId);
        ressult.put("analyseId", analyseId);
        ressult.put("mineServiceInfo", mineServiceInfo);
        ressult.put("message", message);
        return ressult;
    }

    /**
     * 重试节点，执行流接口
     */
    @RequestMapping(value = "/startNodeExcuteFlow", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> startNodeExcuteFlow(final HttpServletRequest request,
                                                   @RequestParam String flow,
                                                   @RequestParam String flowId,
                                                   @RequestParam String analyseId) {
        // Unlike excuteFlow, the lookups, session reads and XML building run outside the try. A
        // failure there propagates as an exception instead of a status-false map. Insights are not
        // cleared here.
        TempoResource f = mineService.queryAnaylseThemeById(flowId);
        Map<String, Object> ps = mineService.queryThemenameAndPnameById(flowId);
        String logMsg = constructLogMessage(f, ps);
        String exid = IDGenerator.getUUID();
        boolean status = true;
        Map<String, Object> ressult = new HashMap<String, Object>();
        User user = (User) request.getSession().getAttribute("userInfo");
        // The user code comes from the "usercode" session attribute, not from the User object as
        // in excuteFlow.
        String userCode = (String) request.getSession().getAttribute("usercode");
        Locale locale = I18nUtils.getLocale(request);
        String pname = MapUtils.getString(ps, "PNAME");
        String themeName = MapUtils.getString(ps, "themeNAME");
        // 建立流的xml
        String genedXML = ExecuteUtils.buildFlowXML(flow, flowId, analyseId, f.getParentId(), pname, themeName, exid, user.getUserName(), userCode, false, locale.toString());
        String message = I18nUtils.getMineI18nValue("RUN-FLOWREADING");
        String mineServiceInfo = "";
        try {
            mineServiceInfo = SparkSubmitterProxy.submit(genedXML, MinePathConstantsUtils.getExecute_way());
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_submit_succeed"), "0", "1", "logmanagement.funcmodule_execute_flow", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            status = false;
            message = I18nUtils.getMineI18nValue("RUN-SUBMITFAILURE") + e.getMessage();
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_submit_failed"),
                    "0", "0", "logmanagement.funcmodule_execute_flow", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }
        ressult.put("status", status);
        ressult.put("exid", exid);
        ressult.put("flowId", flowId);
        ressult.put("analyseId", analyseId);
        ressult.put("mineServiceInfo", mineServiceInfo);
        ressult.put("message", message);
        return ressult;
    }

    /**
     * 执行流接口
     */
    @RequestMapping(value = "/excuteFlowById", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> excuteFlow(final HttpServletRequest request,
                                          @RequestParam String flowId) {
        // Delegates the whole run to mineService with the configured execute way. The flow is
        // loaded by id, not sent by the client.
        User user = (User) request.getSession().getAttribute("userInfo");
        return mineService.executeFlow(flowId, MinePathConstantsUtils.getExecute_way(), user);
    }


    @RequestMapping(value = "/getDebugFlowXML", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getDebugFlowXML(final HttpServletRequest request,
                                               @RequestParam String flow,
                                               @RequestParam String flowId,
                                               @RequestParam String analyseId) {
        Locale locale = I18nUtils.getLocale(request);
        String exid = IDGenerator.getUUID();
        // The project id used here is the parent of the flow's parent, two levels up. excuteFlow
        // passes the flow's direct parent id in the same position.
        TempoResource f = mineService.queryAnaylseThemeById(flowId);
        TempoResource f1 = mineService.queryAnaylseThemeById(f.getParentId());
        Map<String, Object> ps = mineService.queryThemenameAndPnameById(flowId);
        String pojectName = MapUtils.getString(ps, "PNAME");
        String analyseName = MapUtils.getString(ps, "themeNAME");
        Map<String, Object> ressult = new HashMap<String, Object>();
        User user = (User) request.getSession().getAttribute("userInfo");
        String userCode = (String) request.getSession().getAttribute("usercode");
        String projectId = f1.getParentId();
        String userName = user.getUserName();
        // 建立流的xml，供调试用
        String genedXML = ExecuteUtils.buildFlowXML(flow, flowId, analyseId, projectId, pojectName, analyseName, exid, userName, userCode, false, locale.toString());
        ressult.put("flowxml", genedXML);
        return ressult;
    }


    @RequestMapping(value = "/downloadFlowXml", method = RequestMethod.POST)
    @ResponseBody
    public void downloadFlowXml(@RequestParam String flowXml, final HttpServletRequest request, HttpServletResponse response) {
        // Echoes the posted XML back as a download named flowXmlFile.xml. The bytes come from
        // getBytes() with the platform default charset, while the header declares utf-8.
        String log = flowXml;
        OutputStream os = null;
        try {
            os = response.getOutputStream();
            response.reset();
            response.setHeader("Content-disposition", "attachment;filename=flowXmlFile.xml");
            response.setContentType("text/plain;charset=utf-8");
            os.write(log.getBytes());
            os.flush();
        } catch (IOException e) {
            LOGGER.error(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }
    }


    /**
     * 终止执行流接口
     */
    @RequestMapping(value = "/stopFlow", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> stopFlow(@RequestParam String exId,
                                        @RequestParam String mineServiceInfo) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // "".endsWith(exId) is true only when exId is empty. Together with the null and "null"
            // checks, this rejects a missing id and returns early.
            if (null == exId || "".endsWith(exId)
                    || "null".equalsIgnoreCase(exId)) {
                map.put("status", false);
                map.put("msg", "exeId is empty!");
                return map;
            }
            // When the client has no service info, the job type of the in-memory process
            // registered under this exId is used instead. Without such a process the call returns
            // early with status false.
            if (null == mineServiceInfo || "".endsWith(mineServiceInfo)
                    || "null".equalsIgnoreCase(mineServiceInfo)) {
                MineProcess process = TempoJobProcessManager
                        .getProcessesInAll(exId);
                if (process != null) {
                    mineServiceInfo = process.getJobType().getValue();
                } else {
                    String eMes = "mineServiceInfo is empty and not found process with exeId"
                            + exId;
                    LOGGER.error(eMes);
                    map.put("status", false);
                    map.put("msg", eMes);
                    return map;
                }
            }
            //调用mine-job-proxy服务杀进程
            String baseUrl = ServiceUrlUtils.extractBaseUrl();
            String logServiceUrl = ServiceUrlUtils.extractLogServiceUrl(baseUrl);
            String statusServiceUrl = ServiceUrlUtils.extractStatusServiceUrl(baseUrl);
            // Double quotes are stripped from the service info, so "\"yarn\"" becomes "yarn".
            String service = mineServiceInfo.replaceAll("\"", "");
            Map<String, String> param = new HashMap<>();
            param.put("exid", exId);
            // The run's log is scanned for further YARN application ids, so that they can be
            // killed along with the main job.
            String logMessage = mineProcess.getExecuteLog(param);
            List<String> otherApplicationIds = getOtherApplicationIds(logMessage);
            try {
                SparkSubmitterProxy.kill(service, exId, logServiceUrl,
                        statusServiceUrl, otherApplicationIds);
                map.put("status", true);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                map.put("status", false);
                map.put("msg", e.getMessage());
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            map.put("status", false);
            map.put("msg", e.getMessage());
            return map;
        } finally {
            // 更改数据库流记录状态
            mineService.updateFlowStatusByKill(exId, "KILLED");
        }
        return map;
    }

    /**
     * Collects every "application_<digits>_<digits>" match in the log, sorts the matches as
     * strings and drops the first one, so the smallest id is left out. For example, ids ending
     * _06927 and _06916 leave only the one ending _06927. Sorting is lexicographic, so "_999"
     * sorts after "_1000". An id found twice stays in the result once after the removal. An empty
     * or null log gives an empty list.
     */
    public static List<String> getOtherApplicationIds(String log) {
        List<String> apps = new ArrayList<String>();
        if (log != null && log.length() > 0) {
            final Pattern p = Pattern.compile("(application_\\d+_\\d+)");
            Matcher m = p.matcher(log);
            while (m.find()) {
                apps.add(m.group());
            }

            if (apps.size() > 0) {
                Collections.sort(apps);
                apps.remove(0);
            }
        }
        return apps;
    }

    public static void main(String[] args) {
        List<String> apps = new ArrayList<String>();
        apps.add("application_1523591318396_06927");
        apps.add("application_1523591318396_06916");
        Collections.sort(apps);
        apps.remove(0);
        for (String app : apps) {
            System.out.println(app);
        }
    }

    /**
     * 根据流id 查询流基本信息,供用户自定义挖掘结果展示
     */
    @RequestMapping(value = "/searchInsightInfo", method = RequestMethod.POST)
    @ResponseBody
    public List<InsightInfo> searchInsightInfo(@RequestParam String flowId) {
        // The logged count comes from listInsightInfoById, while the returned list comes from
        // listInsightInfoByPid, which is a separate query.
        LOGGER.info("流id: " + flowId);
        LOGGER.info(insightService.listInsightInfoById(flowId).size());
        return insightService.listInsightInfoByPid(flowId);
    }

    /**
     * 根据流id 查询流内容,供用户自定义挖掘结果展示
     */
    @RequestMapping(value = "/getFlowInfoForView", method = RequestMethod.POST)
    @ResponseBody
    public String getFlowInfoForView(@RequestParam String flowId) {
        LOGGER.info("流id: " + flowId);
        // Logs the flow id and returns the service's flow content text unchanged.
        return insightService.getFlowInfoForView(flowId);
    }


    @RequestMapping(value = "/loadAnalyseInfo", method = RequestMethod.POST)
    @ResponseBody
    public TempoResource loadAnaylseThemeById(String analyseId) {
        // Returns the resource record for the given id, or whatever the service yields when it is
        // absent.
        return mineService.queryAnaylseThemeById(analyseId);
    }

    @RequestMapping(value = "/loadAllAnalyseInfo", method = RequestMethod.POST)
    @ResponseBody
    public List<TempoResource> loadAllAnalyseInfo(String analyseId) {
        return mineService.loadAllAnalyseChildrenById(analyseId);
    }

    @RequestMapping(value = "/createAnalyseFlow", method = RequestMethod.POST)
    @ResponseBody
    public TempoResource createAnalyseFlow(@RequestJsonParam TempoResource resource, @RequestParam String copyId, HttpServletRequest request) {
        // Matches names of the form "<localised flow word><digits>" and captures the number, e.g.
        // a word W and name "W12" give 12.
        Pattern pt = Pattern.compile("^" + I18nUtils.getMineI18nValue("mine_flow") + "(\\d+)$");
        int idx = 0;
        boolean isRepeat = false;
        List<TempoResource> list = mineService.loadAllAnalyseChildrenById(resource.getParentId());
        // When copyId is given, every sibling is skipped, so isRepeat stays false and the
        // requested name is kept. Otherwise any sibling sets isRepeat, and the highest number
        // among matching names is tracked.
        for (TempoResource r : list) {
            if (StringUtils.isNotBlank(copyId)) {
                continue;
            }
            isRepeat = true;
            Matcher m = pt.matcher(r.getName());
            if (m.matches()) {
                // parseInt throws for digit runs beyond the int range, so a sibling name with such
                // a number fails the request.
                idx = Math.max(idx, Integer.parseInt(m.group(1)));
            }
        }
        // Siblings "W1", "W4" and "other" give the name "W5". Siblings with no matching name give
        // "W1". With no siblings the client's name stays.
        if (isRepeat) {
            // When the highest number is already Integer.MAX_VALUE, null is returned so that idx +
            // 1 never wraps to a negative number.
            if (idx >= Integer.MAX_VALUE) {
                return null;
            }
            resource.setName(I18nUtils.getMineI18nValue("mine_flow") + (idx + 1));
        }

        // Author and visitor are both set to the session user, and creation and visit times to
        // now. A missing session user makes getId() throw.
        HttpSession session = request.getSession();
        Object obj = session.getAttribute("userInfo");
        User user = (User) obj;
        resource.setAuthor(user.getId());
        resource.setCreateTime(new Date());
        resource.setVisitUser(user.getId());
        resource.setVisitTime(new Date());
        // A copy takes the source flow's content without its run state (logger, status,
        // mineServiceInfo and exid). FlowCopyUtil then rewrites the copied nodes, starting from an
        // empty id map.
        if (StringUtils.isNotBlank(copyId)) {
            TempoResource origin = resourceService.getResourceById(copyId);
            if (StringUtils.isNotBlank(origin.getContent())) {
                JSONObject flow = JSONObject.fromObject(origin.getContent());
                flow.remove("logger");
                flow.remove("status");
                flow.remove("mineServiceInfo");
                flow.remove("exid");
                Map<String, String> idMap = new HashMap<String, String>();
                FlowCopyUtil.replaceCopyNode(flow, idMap);
                resource.setContent(flow.toString());
            }
        }
        mineService.createAnalyseFlow(resource);
        // 增加分析（流）创建，成功。
        if (resource.getId() != null) {
            String logMsg = getThemeAndProjectLogInfoByFlowId(resource.getId());
            LogMessage logMessage = new LogMessage(logMsg + I18nUtils.getMineI18nValue("log_new_flow_succeed"), "0", "1",
                    "logmanagement.funcmodule_execute_flow", 0);
            LogServiceFacade.noteDataAnalyseLog(logMessage);
        }

        return resource;
    }


    /**
     * 日志下载
     */

    @RequestMapping(value = "/downloadMineLog", method = RequestMethod.POST)
    @ResponseBody
    public void downloadMinieLog(@RequestParam String exeId, final HttpServletRequest request, HttpServletResponse response) {
        // The execution log is read by exid, and the YARN application id is read from the database
        // by exeId. Both are fetched before any output is written.
        Map<String, String> param = new HashMap<>();
        param.put("exid", exeId);
        String log = mineProcess.getExecuteLog(param);
        String appId = mineService.queryAppIdByExeId(exeId);
        try {
            // The log is treated as a comma-joined list of JSON values: wrapping it in brackets
            // and printing with indent 2 pretty-prints it. Text that does not parse is logged and
            // kept as is.
            JSONArray arr = JSONArray.fromObject("[" + log + "]");
            log = arr.toString(2, 2);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        OutputStream os = null;
        try {
            Charset charset = StandardCharsets.UTF_8;
            os = response.getOutputStream();
            response.reset();
            // The attachment is named "<exeId>_all.log" and is made of sections written in order:
            // execution log, then stderr file, then stdout file, then the YARN log, each file only
            // when it exists.
            response.setHeader("Content-disposition", "attachment;filename=" + exeId + "_all" + ".log");
            response.setContentType("text/plain;charset=utf-8");
            os.write(log.getBytes(charset));
            String fileStdErrorPath = YarnLogger.buildStdErrorFilePath(exeId);
            File fileStd = new File(fileStdErrorPath);
            if (fileStd.exists()) {
                os.write("std error start ==============================\n".getBytes(StandardCharsets.UTF_8.name()));
                com.valdarex.tempo.mine.jobproxy.utils.FileUtils.writeFileToOs(os, fileStd);
            }

            String fileStdOut = YarnLogger.buildStdOutFilePath(exeId);
            File fileOut = new File(fileStdOut);
            if (fileOut.exists()) {
                os.write("std out start ==============================\n".getBytes(charset));
                com.valdarex.tempo.mine.jobproxy.utils.FileUtils.writeFileToOs(os, fileOut);
            }
            // The YARN section has its own try, so a failure there keeps the sections already
            // written.
            try {
                TempoMineYarnAppIdController control = new TempoMineYarnAppIdController(exeId);
                StringBuilder yarnLog = new StringBuilder("yarn log start ==============================\n");
                // When the database has no appId, the id is read from the appId file kept for this
                // exeId. The note lines record which source failed.
                if (appId == null) { // 若数据库取不到appId，则从文件中取后再读日志文件
                    yarnLog.append("Can't get appId from DB ,try from appId file by exeId[" + exeId + "]. \n");
                    appId = control.extractYarnAppid();
                    if (appId == null) {
                        yarnLog.append("Can't get appId from appId file!\n");
                    }
                }
                // Only ids starting with "application" are fetched from YARN. Otherwise the
                // section holds just its header and notes.
                if (appId != null && appId.startsWith("application")) {
                    yarnLog.append(TempoYarnClient.logByYarnClient(appId, control.exeId()));
                }
                os.write(yarnLog.toString().getBytes(charset));
            } catch (Exception iDEx) {
                LOGGER.error(iDEx.getMessage(), iDEx);
            }

            os.flush();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * <p>
     * loadI18nByType<br>
     *
     * @param type     type
     * @param request  request
     * @param response response
     * @return Map
     */
    @RequestMapping(value = "/loadI18nByType", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> loadI18nByType(@RequestParam String type,
                                              HttpServletRequest request, HttpServletResponse response) {
        // Returns the i18n entries of the given type for the request's language. The response
        // argument is not used.
        return I18nUtils.getI18nByType(type, request);
    }

    /**
     * 获取Server服务类型
     *
     * @return String
     */
    @RequestMapping(value = "/getServerMasterType", method = RequestMethod.POST)
    @ResponseBody
    public String getServerMasterType() {
        // Returns the raw "tempo_mine_server_master_type" property, which is null when it is not
        // set.
        return LoadProperties.getPro("tempo_mine_server_master_type");
    }


    /**
     * 获取Server模式可配置的参数
     *
     * @return Map
     */
    @RequestMapping(value = "/getClusterParams", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getClusterParams(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, String> properties = LoadProperties.getProp();
        // Every value is returned as a string, with a default when its property is absent: driver
        // CPU "2", manager memory "2", processes "1", executor cores "1" and executor memory "1".
        String driverCpu = MapUtils.getString(properties, "tempo_driver_cpu", "2");
        String manageMemory = MapUtils.getString(properties, "tempo_manage_memory", "2");
        String exeProcessNum = MapUtils.getString(properties, "tempo_exe_processnum", "1");
        String totalExecutorCores = MapUtils.getString(properties, "tempo_total_executorcores", "1");
        String executorMemory = MapUtils.getString(properties, "tempo_executor_memory", "1");
        map.put("driverCpu", driverCpu);
        map.put("manageMemory", manageMemory);
        map.put("exeProcessNum", exeProcessNum);
        map.put("totalExecutorCores", totalExecutorCores);
        map.put("executorMemory", executorMemory);

        String masterType = LoadProperties.getPro("tempo_mine_server_master_type");
        map.put("masterType", masterType);
        return map;
    }


    /**
     * 获取Local和Yarn资源使用情况
     *
     * @return Map
     */
    @RequestMapping(value = "/getResMonitor", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getResMonitor(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // The "Local" list has a fixed order: available processors, CPU ratio, 100 minus the
            // CPU ratio, total memory and free memory. Both memory sizes are divided by 1024 twice
            // and rounded to two decimals, so 1500000 becomes 1.43. A failure here leaves "Local"
            // out of the map.
            MonitorInfoBean monitorInfo = ComputerMonitorUtil.getMonitorInfoBean();
            List<Object> obList = new ArrayList<>();
            obList.add(Runtime.getRuntime().availableProcessors());
            obList.add(monitorInfo.getCpuRatio());
            obList.add(100 - monitorInfo.getCpuRatio());
            obList.add(Math.round((monitorInfo.getTotalMemorySize() / 1024.0 / 1024.0) * 100.0) / 100.0);
            obList.add(Math.round((monitorInfo.getFreePhysicalMemorySize() / 1024.0 / 1024.0) * 100.0) / 100.0);
            map.put("Local", obList);
        } catch (Exception e) {
            LOGGER.info(e.getMessage(), e);
        }
        // 查询对应的用户是否有配置队列，若有，则取用户的队列名
        Map<String, String> properties = LoadProperties.getProp();
        // The queue name defaults to "tempo-queue" unless the property sets another. The current
        // user's configured queue code replaces it when it is not blank.
        String queueName = MapUtils.getString(properties, "tempo_mine_job_queue_name", "tempo-queue");
        Object obj = null;
        // A missing security subject or session is swallowed, and the default queue is then used.
        try {
            obj = SecurityUtils.getSubject().getSession().getAttribute("userInfo");
        } catch (Exception e) {
        }
        if (obj != null) {
            User userInfo = (User) obj;
            String userid = userInfo.getUserId();

            IJobQueueService queueService = MupBeanUtils.getBean(IJobQueueService.class);
            if (queueService != null) {
                JobQueue queue = queueService.getQueueByUserid(userid);
                if (queue != null) {
                    String queueCode = queue.getCode();
                    if (StringUtils.isNotBlank(queueCode)) {
                        queueName = queueCode;
                    }
                }
            }
        }
        map.put("jobQueueName", queueName);
        // "Yarn" always holds a two-element list: cluster metrics and queue usage, each null when
        // it could not be read.
        map.put("Yarn", getYarnList(queueName));
        return map;
    }


    /**
     * <p>
     * 根据流id获取挖掘结果<br>
     *
     * @param flowId flowId
     * @return Map
     */
    @RequestMapping(value = "/searchProcessInsightInfo", method = RequestMethod.POST)
    @ResponseBody
    public Map searchProcessInsightInfo(@RequestParam String flowId) {
        // The flow's names are copied into the insight map with upper-cased keys, so "themeNAME"
        // becomes "THEMENAME" and overwrites any existing value under that key. When either map is
        // null, the insight result is returned unchanged.
        Map result = insightService.getProcessInsightInfo(flowId);
        Map<String, Object> map = mineService.queryThemenameAndPnameById(flowId);
        if (result != null && map != null) {
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                result.put(key.toUpperCase(), map.get(key));
            }
        }
        return result;
    }

    /**
     * <p>
     * 获取单个图表的挖掘结果<br>
     *
     * @return Map
     */
    @RequestMapping(value = "/searchInsightInfoById", method = RequestMethod.POST)
    @ResponseBody
    public Map searchInsightInfoById(@RequestParam String id) {
        // Returns the service's map for one chart id unchanged.
        return insightService.searchInsightInfoById(id);
    }


    /**
     * <p>
     * 获取单个节点的挖掘结果<br>
     *
     * @return List
     */
    @RequestMapping(value = "/searchInsightNodeInfo", method = RequestMethod.POST)
    @ResponseBody
    public List<InsightInfo> searchInsightNodeInfo(@RequestParam String nodeId, @RequestParam String pid) {
        // Looks up the insight entries of one node within the flow given by pid.
        List<InsightInfo> info = insightService.searchInsightNodeInfo(nodeId, pid);
        return info;
    }

    /**
     * <p>
     * 根据流id获取日志及所属主题和项目名称by flow id<br>
     *
     * @return String
     */
    private String getThemeAndProjectLogInfoByFlowId(String flowid) {
        // Fetches the flow record and its project and subject names, then formats them through
        // constructLogMessage.
        TempoResource f = mineService.queryAnaylseThemeById(flowid);
        Map<String, Object> ps = mineService.queryThemenameAndPnameById(flowid);
        String logMsg = constructLogMessage(f, ps);
        return logMsg;
    }
    
    /**
     * The project part appears only when PNAME is present. The subject and flow parts appear
     * together, and only when themeNAME is present. With project P, subject T and flow F the text
     * is "<project>[P] <subject>[T]<flow>[F]". With no subject name it is just "<project>[P] ". A
     * null flow record leaves its brackets empty.
     */
    private String constructLogMessage(TempoResource f, Map<String, Object> ps) {
        String pname = MapUtils.getString(ps, "PNAME");
        String themeName = MapUtils.getString(ps, "themeNAME");
        String logMsg = (pname == null ? "" : I18nUtils.getMineI18nValue("mine_project") + "[" + pname + "] ")
                + (themeName == null ? "" : I18nUtils.getMineI18nValue("mine_subject") + "[" + themeName + "]"
                + I18nUtils.getMineI18nValue("mine_flow")
                + "[" + (f == null ? "" : f.getName()) + "]");
        return logMsg;
    }

    /**
     * <p>
     * 根据主题ID获取主题日志及所属项目名称by theme id<br>
     *
     * @return String
     */
    private String getThemeAndProjectLogInfoByThemeId(String themeId) {
        // Returns an empty string when the theme is not found or has no parent. The project prefix
        // is added only when the parent's project name is found.
        TempoResource theme = mineService.queryAnaylseThemeById(themeId);
        String logMsg = "";
        if (theme != null && theme.getParentId() != null) {
            logMsg = I18nUtils.getMineI18nValue("mine_subject") + "[" + theme.getName() + "] ";
            String pid = theme.getParentId();
            String project = mineService.queryProjectNameByProjectId(pid);
            if (project != null) {
                logMsg = I18nUtils.getMineI18nValue("mine_project") + "[" + project + "] " + logMsg;
            }
        }
        return logMsg;
    }



    /**
     * Adds the flow's full insight list and its read-model records to the flow JSON as two JSON
     * texts, changing the passed object. The result is the text written into the exported .flow
     * file.
     */
    private String exportSheetWithInsightInfo(JSONObject jsonObject, String pid) {
        List<InsightInfo> insights = insightService.listInsightAllInfoByPid(pid);
        String flowInsightInfo = JSONUtils.object2String(insights);
        String modelInfo = getModelInfo(jsonObject);
        jsonObject.put("flowInsightInfo", flowInsightInfo);// 流的挖掘结果
        jsonObject.put("modelInfo", modelInfo);// 模型的导出
        String content = jsonObject.toString();
        return content;
    }

    /**
     * 通过流id，获取流内容
     */
    @RequestMapping(value = "/searchFlowInfo", method = RequestMethod.POST)
    @ResponseBody
    public String searchFlowInfo(@RequestParam String id) throws IOException {
        // A flow with no content is returned as an empty string instead of null.
        TempoResource resource = resourceService.getResourceById(id);
        String content = resource.getContent();
        if (content == null) {
            return "";
        }
        return content;
    }

    private String getServerFilePath(String themeId, String flowId, String fileId, String fileName) {
        // Files live under <tempo
        // home>/appdata/minedatabank/<themeId>/<flowId>/<fileId>/<fileName>; for ids t1, f1, d1
        // and name data.csv the path ends in minedatabank/t1/f1/d1/data.csv.
        String filePath = PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "minedatabank"
                + File.separator + themeId + File.separator + flowId
                + File.separator + fileId + File.separator + fileName;
        return filePath;
    }

    /**
     * Whether a file of getServerFilePath lies below the data bank folder that it builds on, after
     * "." and ".." in the ids and name are resolved.
     */
    private static boolean isInDataBank(File file) {
        File base = new File(PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "minedatabank");
        return ReadDataBankUtil.isInsideDir(base, file);
    }

    /**
     * Returns the "children" array of the "flow" object, or null when the JSON or its "flow" key
     * is absent.
     */
    private JSONArray getChildrenNodes(JSONObject contentJsonObj) {
        JSONArray childrenNodes = null;
        if (contentJsonObj != null) {
            JSONObject flowJsonObj = (JSONObject) contentJsonObj.get("flow");
            if (flowJsonObj != null) {
                childrenNodes = (JSONArray) flowJsonObj.get("children");
            }
        }
        return childrenNodes;
    }

    /**
     * Collects the data bank files used by "readdatabank" nodes whose curFileName is set and whose
     * file exists. A node without a nodeType makes the equals call throw.
     */
    private List<String> processReaddatabankExport(JSONObject jsonObject) {
        List<String> readdataFilePaths = new ArrayList<String>();
        Set<String> readdataFilePathSet = new HashSet<String>();
        Set<String> nameSet = new HashSet<String>();
        JSONArray childrenNodes = getChildrenNodes(jsonObject);
        if (childrenNodes != null && childrenNodes.size() > 0) {
            for (int i = 0; i < childrenNodes.size(); i++) {
                JSONObject nodeJson = (JSONObject) childrenNodes.get(i);
                String nodeType = (String) nodeJson.get("nodeType");
                if (nodeType.equals("readdatabank")) {
                    JSONObject paramsJson = (JSONObject) nodeJson.get("parameters");
                    String themeId = paramsJson.getString("themeId");
                    String flowId = paramsJson.getString("flowId");
                    String fileId = paramsJson.getString("fileId");
                    String fileName = paramsJson.getString("curFileName");
                    if (StringUtils.isNotBlank(fileName)) {
                        String readdataFilePath = getServerFilePath(themeId, flowId, fileId, fileName);
                        File readdataFile = new File(readdataFilePath);
                        if (readdataFile.exists()) {
                            // Only the first file with a given bare name is kept. On import,
                            // uploadReaddatabankData matches package files by name alone, so a
                            // second file with the same name could not be told apart. The set
                            // makes the order of the returned paths unspecified.
                            if (!nameSet.contains(readdataFile.getName())) {
                                readdataFilePathSet.add(readdataFilePath);
                                nameSet.add(readdataFile.getName());
                            }
                        }
                    }
                }
            }
        }
        readdataFilePaths.addAll(readdataFilePathSet);
        return readdataFilePaths;
    }

    /**
     * Collects files uploaded into the five script node types. The names come from the
     * uploadFileName entries of each node's relationShipGridData JSON list.
     */
    private List<String> processScriptExport(JSONObject jsonObject) {
        //脚本类节点集合
        Set<String> scriptNodeSet = new HashSet<String>() {{
            addAll(Arrays.asList(
                    "sparksql", "javacode", "pythonscript", "rscript", "scalascript"
            ));
        }};
        List<String> readdataFilePaths = new ArrayList<String>();
        Set<String> readdataFilePathSet = new HashSet<String>();
        JSONArray childrenNodes = getChildrenNodes(jsonObject);
        if (childrenNodes != null && childrenNodes.size() > 0) {
            for (int i = 0; i < childrenNodes.size(); i++) {
                JSONObject nodeJson = (JSONObject) childrenNodes.get(i);
                String nodeType = (String) nodeJson.get("nodeType");
                //如果是脚本相关的节点
                if (scriptNodeSet.contains(nodeType)) {
                    JSONObject paramsJson = (JSONObject) nodeJson.get("parameters");
                    String themeId = paramsJson.getString("themeId");
                    String flowId = paramsJson.getString("flowId");
                    String fileId = paramsJson.getString("fileId");
                    String relationShipGridData = paramsJson.getString("relationShipGridData");
                    // 处理relationShipGridData
                    ObjectMapper objectMapper = new ObjectMapper();
                    List<Map<String, String>> lsMap = null;
                    // A node whose grid data does not parse is printed and skipped, and the loop
                    // continues with the next node. Unlike the data bank export, files are not
                    // de-duplicated by name here.
                    try {
                        lsMap = objectMapper.readValue(relationShipGridData, List.class);
                        for (Map<String, String> mapNode : lsMap) {
                            if (mapNode.get("uploadFileName") != null && !mapNode.get("uploadFileName").toString().trim().equals("")) {
                                String fileName = mapNode.get("uploadFileName").toString();
                                String readdataFilePath = getServerFilePath(themeId, flowId, fileId, fileName);
                                File readdataFile = new File(readdataFilePath);
                                if (readdataFile.exists()) {
                                    readdataFilePathSet.add(readdataFilePath);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        readdataFilePaths.addAll(readdataFilePathSet);
        return readdataFilePaths;
    }

    /**
     * Writes a stored dictionary resource to "<dicId>.dic" in the script work folder and returns
     * its absolute path. Blank ids, unknown ids and write errors give null. An existing file of
     * that name is reused without being rewritten. The "<id>.dic" name lets uploadTextminingData
     * recover the id on import.
     */
    private String textminingCustomDicFile(String dicId) {
        if (StringUtils.isNotBlank(dicId)) {
            MineResource mr = mineResourceService.getFileById(dicId);
            if (mr == null) {
                LOGGER.error("Not found fictionary file: " + dicId);
                return null;
            }
            byte[] fileContent = mr.getFilecontent();
            String customDicFilePath = ScriptCommUtil.getPath(dicId + ".dic");
            File customDicFile = new File(customDicFilePath);
            if (!customDicFile.exists()) {
                try {
                    customDicFile.createNewFile();
                    OutputStream flowOs = new FileOutputStream(customDicFile);
                    flowOs.write(fileContent);
                    flowOs.flush();
                    flowOs.close();
                    return customDicFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return customDicFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Maps node types to the parameter keys that name dictionary resources. textfilter uses
     * stopId; wordseg, featuregenerator, tmlda and keywords use customDicId; informationextract
     * uses ruleTemplateFileId, slotDictFileId and negligibleFileId. sentiment uses posDictFileId,
     * negDictFileId and forceRuleFileId; spamdetect uses posDictFileId and forceRuleFileId. The
     * list is not de-duplicated, so a dictionary shared by two nodes appears twice.
     */
    private List<String> processTextminingFileExport(JSONObject jsonObject) {
        List<String> textminingFilePaths = new ArrayList<String>();
        JSONArray childrenNodes = getChildrenNodes(jsonObject);
        if (childrenNodes != null && childrenNodes.size() > 0) {
            for (int i = 0; i < childrenNodes.size(); i++) {
                JSONObject nodeJson = (JSONObject) childrenNodes.get(i);
                String nodeType = (String) nodeJson.get("nodeType");
                JSONObject paramsJson = (JSONObject) nodeJson.get("parameters");
                //停用词过滤用户自定义词文件
                if (nodeType.equals("textfilter")) {
                    if (paramsJson.has("stopId")) {
                        String stopId = paramsJson.getString("stopId");
                        String customDicFilePath = textminingCustomDicFile(stopId);
                        if (StringUtils.isNotBlank(customDicFilePath)) {
                            textminingFilePaths.add(customDicFilePath);
                        }
                    }
                } //分词、特征抽取、主题挖掘用户自定义字典
                else if (nodeType.equals("wordseg") || nodeType.equals("featuregenerator") || nodeType.equals("tmlda")) {
                    if (paramsJson.has("customDicId")) {
                        String customDicId = paramsJson.getString("customDicId");
                        String customDicFilePath = textminingCustomDicFile(customDicId);
                        if (StringUtils.isNotBlank(customDicFilePath)) {
                            textminingFilePaths.add(customDicFilePath);
                        }
                    }
                } //信息抽取用户自定义词文件
                else if (nodeType.equals("informationextract")) {
                    if (paramsJson.has("ruleTemplateFileId")) {
                        String ruleTemplateFileId = paramsJson.getString("ruleTemplateFileId");
                        String ruleTemplateFilePath = textminingCustomDicFile(ruleTemplateFileId);
                        if (StringUtils.isNotBlank(ruleTemplateFilePath)) {
                            textminingFilePaths.add(ruleTemplateFilePath);
                        }
                    }
                    if (paramsJson.has("slotDictFileId")) {
                        String slotDictFileId = paramsJson.getString("slotDictFileId");
                        String slotDicFilePath = textminingCustomDicFile(slotDictFileId);
                        if (StringUtils.isNotBlank(slotDicFilePath)) {
                            textminingFilePaths.add(slotDicFilePath);
                        }
                    }
                    if (paramsJson.has("negligibleFileId")) {
                        String negligibleFileId = paramsJson.getString("negligibleFileId");
                        String negligibleFilePath = textminingCustomDicFile(negligibleFileId);
                        if (StringUtils.isNotBlank(negligibleFilePath)) {
                            textminingFilePaths.add(negligibleFilePath);
                        }
                    }
                } //情感分析用户自定义词文件
                else if (nodeType.equals("sentiment")) {
                    if (paramsJson.has("posDictFileId")) {
                        String posDictFileId = paramsJson.getString("posDictFileId");
                        String posDictFilePath = textminingCustomDicFile(posDictFileId);
                        if (StringUtils.isNotBlank(posDictFilePath)) {
                            textminingFilePaths.add(posDictFilePath);
                        }
                    }
                    if (paramsJson.has("negDictFileId")) {
                        String negDictFileId = paramsJson.getString("negDictFileId");
                        String negDictFilePath = textminingCustomDicFile(negDictFileId);
                        if (StringUtils.isNotBlank(negDictFilePath)) {
                            textminingFilePaths.add(negDictFilePath);
                        }
                    }
                    if (paramsJson.has("forceRuleFileId")) {
                        String forceRuleFileId = paramsJson.getString("forceRuleFileId");
                        String forceRuleFilePath = textminingCustomDicFile(forceRuleFileId);
                        if (StringUtils.isNotBlank(forceRuleFilePath)) {
                            textminingFilePaths.add(forceRuleFilePath);
                        }
                    }
                } //灌水检测用户自定义词文件
                else if (nodeType.equals("spamdetect")) {
                    if (paramsJson.has("posDictFileId")) {
                        String posDictFileId = paramsJson.getString("posDictFileId");
                        String posDictFilePath = textminingCustomDicFile(posDictFileId);
                        if (StringUtils.isNotBlank(posDictFilePath)) {
                            textminingFilePaths.add(posDictFilePath);
                        }
                    }
                    if (paramsJson.has("forceRuleFileId")) {
                        String forceRuleFileId = paramsJson.getString("forceRuleFileId");
                        String forceRuleFilePath = textminingCustomDicFile(forceRuleFileId);
                        if (StringUtils.isNotBlank(forceRuleFilePath)) {
                            textminingFilePaths.add(forceRuleFilePath);
                        }
                    }
                } //关键字提取
                else if (nodeType.equals("keywords")) {
                    if (paramsJson.has("customDicId")) {
                        String customDicId = paramsJson.getString("customDicId");
                        String customDicIdPath = textminingCustomDicFile(customDicId);
                        if (StringUtils.isNotBlank(customDicIdPath)) {
                            textminingFilePaths.add(customDicIdPath);
                        }
                    }
                }
            }
        }
        return textminingFilePaths;
    }

    /**
     * 导出流定义及相关的模型、数据、字典文件，打包为zip供下载。
     */
    @RequestMapping(value = "/exportSheet", method = RequestMethod.GET)
    public void exportSheet(@RequestParam String id, HttpServletResponse response) throws IOException {
        // The model zips and file lists are gathered from the unmodified flow JSON before
        // exportSheetWithInsightInfo adds the insight and model texts to it.
        TempoResource resource = resourceService.getResourceById(id);
        byte[] buffer = null;
        String content = resource.getContent();
        JSONObject jsonObject = JSONObject.fromObject(content);
        List<String> modelZipPathList = downLoadModeldata(jsonObject);
        List<String> readdataFilePaths = processReaddatabankExport(jsonObject);
        List<String> scriptDataFilePaths = processScriptExport(jsonObject);
        List<String> textminingFilePaths = processTextminingFileExport(jsonObject);
        content = exportSheetWithInsightInfo(jsonObject, id);
        try {
            // Blank content gives an empty .flow file; otherwise the text is written as UTF-8.
            if (StringUtils.isBlank(content)) {
                buffer = new byte[0];
            } else {
                buffer = content.getBytes("utf-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        OutputStream os = null;
        try {
            String zipFile = File.createTempFile(IDGenerator.getUUID(), ".zip").getAbsolutePath();
            String mergezipFile = File.createTempFile(IDGenerator.getUUID(), ".zip").getAbsolutePath();

            // The .flow file is named after the resource, with the characters \ / : ? * " < > |
            // each replaced by "-", so "a/b:c" becomes "a-b-c.flow". An existing file of that name
            // is overwritten.
            String flowFilePath = ScriptCommUtil.getPath(resource.getName().replaceAll("[\\\\/:?*\"<>|]", "-") + ".flow");
            File flowFile = new File(flowFilePath);
            if (!flowFile.exists()) {
                flowFile.createNewFile();
            }

            OutputStream flowOs = new FileOutputStream(flowFile);
            flowOs.write(buffer);
            flowOs.flush();
            flowOs.close();
            // All entries go into one zip: model zips first, then the .flow file, then data bank,
            // script and dictionary files.
            modelZipPathList.add(flowFile.getAbsolutePath());
            if (readdataFilePaths.size() > 0) {
                for (int i = 0; i < readdataFilePaths.size(); i++) {
                    modelZipPathList.add(readdataFilePaths.get(i));
                }
            }
            if (scriptDataFilePaths.size() > 0) {
                for (int i = 0; i < scriptDataFilePaths.size(); i++) {
                    modelZipPathList.add(scriptDataFilePaths.get(i));
                }
            }
            if (textminingFilePaths.size() > 0) {
                for (int i = 0; i < textminingFilePaths.size(); i++) {
                    modelZipPathList.add(textminingFilePaths.get(i));
                }
            }
            String[] zipPaths = modelZipPathList.toArray(new String[modelZipPathList.size()]);
            ZipFileUtil.zipFiles(zipPaths, mergezipFile);
            LOGGER.info(zipFile);
            os = response.getOutputStream();
            response.reset();
            // The download name uses the filename* form with URL-encoded UTF-8, which encodes
            // spaces as "+".
            response.setHeader("Content-disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(resource.getName(), "utf-8") + ".zip");
            response.setContentType("application/octet-stream");
            ZipFileUtil.copy(mergezipFile, os);
            os.flush();
            new File(zipFile).delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For each "readmodel" node, the model record named by its uniqueId parameter is fetched, and
     * the list is returned as JSON text. A flow without "flow" or "children" makes this throw.
     */
    private String getModelInfo(JSONObject jsonObject) {
        List<ModelInfo> modelInfodata = new ArrayList<ModelInfo>();
        JSONObject flowObject = (JSONObject) jsonObject.get("flow");
        JSONArray childrenObject = (JSONArray) flowObject.get("children");
        for (int i = 0; i < childrenObject.size(); i++) {
            JSONObject nodeOject = (JSONObject) childrenObject.get(i);
            String nodeType = (String) nodeOject.get("nodeType");
            if (nodeType.equals("readmodel")) {
                JSONObject parameters = (JSONObject) nodeOject.get("parameters");
                String uniqueId = (String) parameters.get("uniqueId");
                ModelInfo modelInfo = executeService.listModelInfoById(uniqueId);
                modelInfodata.add(modelInfo);
            }
        }
        return JSONUtils.object2String(modelInfodata);

    }

    /**
     * Uses two fresh folders: a staging folder that receives one model at a time and a folder for
     * the resulting zips.
     */
    private List<String> downLoadModeldata(JSONObject jsonObject) {
        List<String> modelZipPathList = new ArrayList<String>();
        JSONObject flowObject = (JSONObject) jsonObject.get("flow");
        JSONArray childrenObject = (JSONArray) flowObject.get("children");
        String modeldataFolderPath = ScriptCommUtil.getPath(IDGenerator.getUUID());
        String modeldataZipFolderPath = ScriptCommUtil.getPath(IDGenerator.getUUID());
        File modeldataFolder = new File(modeldataFolderPath);
        File modeldataZipFolder = new File(modeldataZipFolderPath);
        if (!modeldataFolder.exists()) {
            modeldataFolder.mkdirs();
        }
        if (!modeldataZipFolder.exists()) {
            modeldataZipFolder.mkdirs();
        }
        for (int i = 0; i < childrenObject.size(); i++) {
            JSONObject nodeOject = (JSONObject) childrenObject.get(i);
            String eid = (String) nodeOject.get("eid");
            String nodeType = (String) nodeOject.get("nodeType");
            if (nodeType.equals("readmodel")) {
                JSONObject parameters = (JSONObject) nodeOject.get("parameters");
                String modelSaveRootPath = (String) parameters.get("modelSaveRootPath");
                if (modelSaveRootPath != null) {
                    try {
                        // The staging folder is emptied before each model, so files from the
                        // previous model never end up in the next zip.
                        FileUtils.cleanDirectory(modeldataFolder);
                        if (OsUtils.isWindows()) {
                            String newModelSaveRootPath =  MineBaseUtil.dealWithWindowsPath(modelSaveRootPath);
                            File targetDir = new File(modeldataFolderPath);
                            File srcDir = new File(newModelSaveRootPath);
                            FileUtils.copyDirectory(srcDir, targetDir);
                        } else { // linux上
                            // On non-Windows systems the model folder is downloaded from HDFS into
                            // the staging folder.
                            HdfsUtil.downloadFolder(modelSaveRootPath, modelSaveRootPath, modeldataFolderPath);
                        }
                        // Each zip is named "<eid>.zip" after its node. uploadModeldata finds it
                        // again by that suffix. A copy or zip failure skips that node only.
                        File zipF = new File(modeldataZipFolderPath, eid + ".zip");
                        new CompactAlgorithm(zipF).zipFiles(modeldataFolder);
                        modelZipPathList.add(zipF.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return modelZipPathList;
    }

    /**
     * 导入流文件，并恢复其中的挖掘结果、模型、数据及字典文件
     */
    @RequestMapping(value = "/importSheet", method = RequestMethod.POST)
    @ResponseBody
    public String importSheet(@RequestParam Map<String, Object> param, final MultipartFile file) {
        // "id" is the target flow id and "themeId" the target subject id that imported insights
        // are moved to. The response is the .flow text, or "ok" when nothing was imported.
        String curPid = (String) param.get("id");
        String curThemeId = (String) param.get("themeId");
        String content = "ok";
        try {
            byte[] buffer = file.getBytes();
            String path = ZipFileUtil.saveTempFile(buffer, ".zip");
            // The package is unpacked beside the saved temp file, into a folder named after it
            // without ".zip".
            String dir = path.substring(0, path.length() - 4) + File.separator;
            ZipFileUtil.unzipFile(path, dir);
            LOGGER.info(dir);
            File[] files = new File(dir).listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.getName().endsWith(".flow");
                }
            });
            // Import proceeds only when exactly one .flow file is at the top of the package.
            // Otherwise the call returns "ok" and restores nothing.
            if (files.length == 1) {
                File f = files[0];
                ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                ZipFileUtil.copy(f.getAbsolutePath(), bout);
                bout.close();

                byte[] fbyte = bout.toByteArray();
                content = new String(fbyte, "utf-8");
                JSONObject jsonObject = JSONObject.fromObject(content);
                JSONArray jsonArray = null;
                if (jsonObject.get("flowInsightInfo") != null) {
                    jsonArray = jsonObject.getJSONArray("flowInsightInfo");
                }
                // Restores in this order: insight records, model folders, data bank files, script
                // files, dictionaries. Any IOException is rethrown as a RuntimeException.
                importSaveInsightInfo(jsonArray, curPid, curThemeId);
                uploadModeldata(dir, jsonObject);
                uploadReaddatabankData(dir, jsonObject);
                uploadScriptData(dir, jsonObject);
                uploadTextminingData(dir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return content;
    }

    /**
     * <p>
     * 导入模型信息并保存<br>
     *
     * @param param param
     */
    @RequestMapping(value = "/importModel", method = RequestMethod.POST)
    @ResponseBody
    private void importModel(@RequestParam Map<String, Object> param) {
        // Builds a ModelInfo from the twelve request values and always gives it a new UUID,
        // ignoring any id the client sends.
        String type = (String) param.get("type");
        String pid = (String) param.get("pid");
        String producerNodeId = (String) param.get("producerNodeId");
        String modelId = (String) param.get("modelId");
        String name = (String) param.get("name");
        String evaluation = (String) param.get("evaluation");
        String modelInfo = (String) param.get("modelInfo");
        String description = (String) param.get("description");
        String modelPath = (String) param.get("path");
        String analyseId = (String) param.get("analyseId");
        String createTime = (String) param.get("createTime");
        String saveMaxNum = (String) param.get("saveMaxNum");
        ModelInfo m = new ModelInfo(type, pid, producerNodeId, modelId, name,
                evaluation, modelInfo, modelPath, description, analyseId, createTime, saveMaxNum);
        m.setId(IDGenerator.getUUID());
        executeService.saveModel(m);
    }

    /**
     * 保存挖掘结果信息
     */
    private void importSaveInsightInfo(JSONArray jsonArray, String curPid, String curThemeId) throws UnsupportedEncodingException {
        // Each exported insight is saved again under the current flow and subject. A null or empty
        // array saves nothing.
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                String oriAnalyseId = jsonObj.getString("analyseId");
                String oriPid = jsonObj.getString("pid");
                String pid = curPid;
                String analyseId = curThemeId;
                String oriId = jsonObj.getString("id");
                String id = null;
                if (oriId != null && oriId.length() > 0) {
                    // Ids are remapped by text replacement: the old analyse id is replaced by the
                    // new subject id, then the old pid by the new flow id. With old ids A1/P1 and
                    // new T9/F7, "A1_P1_n3" becomes "T9_F7_n3".
                    id = oriId.replace(oriAnalyseId, analyseId)
                            .replace(oriPid, pid);
                }
                String type = jsonObj.getString("type");
                String info = jsonObj.getString("info");
                JSONObject jsonInfo = JSONObject.fromObject(info);
                // 处理info中base64编码的flowInfo字段
                if (jsonInfo.containsKey("flowInfo")) {
                    String flowInfo = jsonInfo.get("flowInfo").toString();
                    if (StringUtils.isNotBlank(flowInfo)) {
                        // 先解base64编码，再按utf-8生成字符串
                        Base64Encoder base = new Base64Encoder();
                        String realFlowInfo = flowInfo;
                        if (flowInfo.startsWith("utf-8-")) {
                            realFlowInfo = flowInfo.substring(6);
                        }
                        String processInfoInInsight = new String(base.decode(realFlowInfo), "utf-8");
                        JSONObject obj2 = JSONObject.fromObject(processInfoInInsight);
                        JSONArray jsonArr = obj2.getJSONArray("children");
                        JSONArray newArr = new JSONArray();

                        for (int j = 0; j < jsonArr.size(); j++) {
                            JSONObject o = (JSONObject) jsonArr.get(j);
                            JSONObject oo = (JSONObject) o.get("parameters");
                            // 移除cachestatus和iscachesucess
                            oo.remove("iscachesucess");
                            oo.remove("cachestatus");
                            o.put("parameters", oo);
                            newArr.add(o);
                        }
                        obj2.put("children", newArr);
                        String newStr = JSONObject.fromObject(obj2).toString();
                        String newEncode = "utf-8-" + base.encode(newStr.getBytes("utf-8"));
                        jsonInfo.put("flowInfo", newEncode);
                        info = JSONObject.fromObject(jsonInfo).toString();
                    }
                }
                String nodeId = jsonObj.getString("nodeId");
                String nodeType = jsonObj.getString("nodeType");
                String nodeLabel = jsonObj.getString("nodeLabel");
                String nodeConfigId = jsonObj.getString("nodeConfigId");
                String port = jsonObj.getString("port");
                String portType = jsonObj.getString("portType");
                String portLabel = jsonObj.getString("portLabel");
                String locType = jsonObj.getString("locType");
                // Records whose nodeConfigId is "PROCESS" get version Integer.MAX_VALUE; all
                // others keep their stored version.
                int version = nodeConfigId.equals("PROCESS") ? Integer.MAX_VALUE
                        : jsonObj.getInt("version");
                InsightInfo insightInfo = new InsightInfo(id, analyseId, pid, type, nodeId, nodeType, nodeLabel, nodeConfigId, port, portType, portLabel, locType, version, new Date());
                insightInfo.setInfo(info);
                LOGGER.info(String.format("导入节点[%s]洞察信息", insightInfo.getNodeLabel()));
                insightService.saveInsightInfo(insightInfo);
            }
        }
    }

    /**
     * Each top-level ".dic" file becomes a stored resource whose id, theme id and flow id are all
     * the file name without ".dic"; "abc.dic" gives id "abc". The encoding is detected from the
     * bytes. A read failure skips that file.
     */
    private void uploadTextminingData(String dir) {
        File[] textminingfiles = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".dic");
            }
        });
        if (textminingfiles.length > 0) {
            for (int i = 0; i < textminingfiles.length; i++) {
                File textminingFile = textminingfiles[i];
                String textminingFileName = textminingFile.getName();
                String fileId = textminingFileName.substring(0, textminingFileName.length() - (".dic".length()));
                MineResource res = new MineResource();
                byte[] fileContent = null;
                try {
                    res.setId(fileId);
                    res.setThemeid(fileId);
                    res.setFlowid(fileId);
                    fileContent = FileUtils.readFileToByteArray(textminingFile);
                    res.setFilecontent(fileContent);
                    res.setFileEncoding(EncodingDetect.getEncode(fileContent));
                    res = mineResourceService.saveOrUpdate(res);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only .csv, .txt, .xls and .xlsx files at the top of the package are considered. Files that
     * no readdatabank node names are ignored.
     */
    private void uploadReaddatabankData(String dir, JSONObject jsonObject) {
        File[] readdatabankfiles = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".csv") || f.getName().endsWith(".txt") || f.getName().endsWith(".xls") || f.getName().endsWith(".xlsx");
            }
        });
        if (readdatabankfiles.length > 0) {
            JSONArray childrenNodes = getChildrenNodes(jsonObject);
            if (childrenNodes != null && childrenNodes.size() > 0) {
                for (int i = 0; i < childrenNodes.size(); i++) {
                    JSONObject nodeJson = (JSONObject) childrenNodes.get(i);
                    String nodeType = (String) nodeJson.get("nodeType");
                    if (nodeType.equals("readdatabank")) {
                        JSONObject paramsJson = (JSONObject) nodeJson.get("parameters");
                        String themeId = paramsJson.getString("themeId");
                        String flowId = paramsJson.getString("flowId");
                        String fileId = paramsJson.getString("fileId");
                        String fileName = paramsJson.getString("curFileName");
                        String destFilePath = getServerFilePath(themeId, flowId, fileId, fileName);
                        File destFile = new File(destFilePath);
                        for (File srcFile : readdatabankfiles) {
                            // A package file is copied when its name equals the node's
                            // curFileName, and only when the destination stays below the data bank
                            // folder.
                            if (srcFile.getName().equals(fileName)) {
                                try {
                                    if (isInDataBank(destFile)) {
                                        FileUtils.copyFile(srcFile, destFile);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores script uploads the same way as data bank files: each uploadFileName in a script
     * node's grid data is matched by name to a package file and copied into the data bank when the
     * destination stays below it.
     */
    private void uploadScriptData(String dir, JSONObject jsonObject) {
        //脚本类节点集合
        Set<String> scriptNodeSet = new HashSet<String>() {{
            addAll(Arrays.asList(
                    "sparksql", "javacode", "pythonscript", "rscript", "scalascript"
            ));
        }};
        File[] readdatabankfiles = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".csv") || f.getName().endsWith(".txt") || f.getName().endsWith(".xls") || f.getName().endsWith(".xlsx");
            }
        });
        if (readdatabankfiles.length > 0) {
            JSONArray childrenNodes = getChildrenNodes(jsonObject);
            if (childrenNodes != null && childrenNodes.size() > 0) {
                for (int i = 0; i < childrenNodes.size(); i++) {
                    JSONObject nodeJson = (JSONObject) childrenNodes.get(i);
                    String nodeType = (String) nodeJson.get("nodeType");

                    //如果是脚本相关的节点
                    if (scriptNodeSet.contains(nodeType)) {
                        JSONObject paramsJson = (JSONObject) nodeJson.get("parameters");
                        String themeId = paramsJson.getString("themeId");
                        String flowId = paramsJson.getString("flowId");
                        String fileId = paramsJson.getString("fileId");
                        String relationShipGridData = paramsJson.getString("relationShipGridData");
                        // 处理relationShipGridData
                        ObjectMapper objectMapper = new ObjectMapper();
                        List<Map<String, String>> lsMap = null;
                        try {
                            lsMap = objectMapper.readValue(relationShipGridData, List.class);
                            for (Map<String, String> mapNode : lsMap) {
                                if (mapNode.get("uploadFileName") != null && !mapNode.get("uploadFileName").toString().trim().equals("")) {
                                    String fileName = mapNode.get("uploadFileName").toString();
                                    String destFilePath = getServerFilePath(themeId, flowId, fileId, fileName);
                                    File destFile = new File(destFilePath);
                                    for (File srcFile : readdatabankfiles) {
                                        if (srcFile.getName().equals(fileName)) {
                                            try {
                                                if (isInDataBank(destFile)) {
                                                    FileUtils.copyFile(srcFile, destFile);
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each "readmodel" node, a package zip whose name ends in "<eid>.zip" is restored to the
     * node's modelSaveRootPath, and only when that path is below a model save root.
     */
    private void uploadModeldata(String dir, JSONObject jsonObject) {
        File[] modelfiles = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".zip");
            }
        });
        JSONObject flowObject = (JSONObject) jsonObject.get("flow");
        JSONArray childrenObject = (JSONArray) flowObject.get("children");
        // One try covers the whole loop, so an IOException stops the models not yet restored.
        try {
            for (int i = 0; i < childrenObject.size(); i++) {
                JSONObject nodeOject = (JSONObject) childrenObject.get(i);
                String eid = (String) nodeOject.get("eid");
                String nodeType = (String) nodeOject.get("nodeType");
                if (nodeType.equals("readmodel")) {
                    JSONObject parameters = (JSONObject) nodeOject.get("parameters");
                    String modelSaveRootPath = (String) parameters.get("modelSaveRootPath");
                    for (File modeFile : modelfiles) {
                        if (modeFile.getName().endsWith(eid + ".zip") && isInModelSaveRoot(modelSaveRootPath)) {
                            // Each zip is unpacked into its own new temp folder, which is then
                            // copied locally on Windows or uploaded to HDFS elsewhere.
                            String tempDirStr = ScriptCommUtil.getPath(IDGenerator.getUUID()) + File.separator;
                            File tempDir = new File(tempDirStr);
                            if (!tempDir.exists()) {
                                tempDir.mkdirs();
                            }
                            ZipFileUtil.unzipFile(modeFile.getAbsolutePath(), tempDirStr);
                            if (OsUtils.isWindows()) {
                                String newModelSaveRootPath = MineBaseUtil.dealWithWindowsPath(modelSaveRootPath);
                                File targetDir = new File(newModelSaveRootPath);
                                File srcDir = new File(tempDirStr);
                                FileUtils.copyDirectory(srcDir, targetDir);

                            } else { // linux上
                                HdfsUtil.uploadFileOrDirToHdfs(tempDirStr, modelSaveRootPath, false, null);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * <p>
     * 更新索引顺序<br>
     *
     * @param id    id
     * @param preId preId
     * @param pid   pid
     * @return boolean
     */
    @RequestMapping(value = "/updatePageIndex", method = RequestMethod.POST)
    @ResponseBody
    public boolean updatePageIndex(String id, String preId, String pid) {
        // plusAllIdx runs before updateIdx, and the pair is the only step of this endpoint. The
        // method returns true without checking either call.
        mineService.plusAllIdx(preId, pid);
        mineService.updateIdx(preId, id);
        return true;
    }

    /**
     * 获取Yarn的资源使用情况
     *
     * @return List
     */
    private Object getYarnList(String queueName) {
        // The result always has two slots: cluster metrics and then queue usage, either of which
        // may be null.
        List<Object> yarnList = new ArrayList<>();
        Configuration conf = new Configuration();
        // The resource manager web address is read from yarn-site.xml on the classpath and put in
        // place of "<address>" in the REST apps address template.
        conf.addResource("yarn-site.xml");
        String address = conf.get("yarn.resourcemanager.webapp.address");
        String restAddress = TempoYarnClient.getRestAppsAddress();
        if (address != null) {
            restAddress = restAddress.replace("<address>", address);
        }
        // If the placeholder is still present, no address was known and both slots are null.
        // Otherwise the text before "apps" is reused, so a template ending in "cluster/apps" gives
        // "cluster/metrics" and "cluster/scheduler".
        if (restAddress.indexOf("<address>") == -1) {
            String url = restAddress.substring(0, restAddress.indexOf("apps")) + "metrics";
            String url1 = restAddress.substring(0, restAddress.indexOf("apps")) + "scheduler";
            try {
                String rs = HttpClientUtils.httpGet(url);
                ReadContext context = JsonPath.parse(rs);
                yarnList.add(parseJsonStr(context,
                        new String[]{"availableMB", "allocatedMB", "availableVirtualCores", "allocatedVirtualCores"}));
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
                yarnList.add(null);
            }
            try {
                String rs1 = HttpClientUtils.httpGet(url1);
                ReadContext context1 = JsonPath.parse(rs1);
                yarnList.add(parseJsonStrGetCurrentUser(context1, queueName));
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
                yarnList.add(null);
            }

        } else {
            yarnList.add(null);
            yarnList.add(null);
        }
        return yarnList;
    }

    /**
     * Reads each named field from the clusterMetrics object of the metrics response into a map
     * with the same keys.
     */
    private Map parseJsonStr(ReadContext context, String[] strArr) {
        Map<String, Object> map = new HashMap<>();
        for (String str : strArr) {
            map.put(str, context.read("$.clusterMetrics." + str));
        }
        return map;
    }

    private Map parseJsonStrGetCurrentUser(ReadContext context1, String queueName) {
        Map<String, Object> map = new HashMap<>();
        // The full queue name is the root queue name, a dot and the configured name, e.g. "root"
        // and "tempo-queue" give "root.tempo-queue".
        String fullQueueName = context1.read("$.scheduler.schedulerInfo.rootQueue.queueName") + "." + queueName;
        // Each filter returns a list of the matching child queue's values, and the first entry is
        // used. When no child queue matches, get(0) throws, and getYarnList records a null slot.
        List<Object> ls = context1.read("$.scheduler.schedulerInfo.rootQueue.childQueues[?(@.queueName==" + fullQueueName + ")]['maxResources']['memory']");
        String maxMermory = ls.get(0).toString();
        List<Object> ls1 = context1.read("$.scheduler.schedulerInfo.rootQueue.childQueues[?(@.queueName==" + fullQueueName + ")]['maxResources']['vCores']");
        String maxCores = ls1.get(0).toString();
        List<Object> ls2 = context1.read("$.scheduler.schedulerInfo.rootQueue.childQueues[?(@.queueName==" + fullQueueName + ")]['usedResources']['memory']");
        String usedMemory = ls2.get(0).toString();
        List<Object> ls3 = context1.read("$.scheduler.schedulerInfo.rootQueue.childQueues[?(@.queueName==" + fullQueueName + ")]['usedResources']['vCores']");
        String usedCores = ls3.get(0).toString();
        // The key "maxMermory" is spelled this way in the response map, and clients read it by
        // that name.
        map.put("maxMermory", maxMermory);
        map.put("maxCores", maxCores);
        map.put("usedMemory", usedMemory);
        map.put("usedCores", usedCores);
        map.put("fullQueueName", fullQueueName);
        return map;
    }

}
