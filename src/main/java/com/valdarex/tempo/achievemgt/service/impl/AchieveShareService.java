/*
 * Copies a theme's design-time content (the theme record, its scenes, reports and free-form items,
 * data models and uploads) into runtime tables and the in-memory runtime caches, and unpublishes
 * or removes that copy again. savePublishResource and saveSync first delete the runtime rows they
 * are about to rewrite. They then call saveDataModel before saveRuntimeResource, because the
 * parameter id mapping it returns is applied to the copied content, and finally register the
 * models in RuntimeDataModelContainer and RuntimeParamSetContainer. deletePublishResource reverses
 * publication by clearing subscriptions, permission assignments keyed by MD5 hashes of publish
 * URLs, browse history and publish flags; with allFlag set it also drops the whole runtime copy.
 * The params maps carry the lists sceneCodes, tIds, reports and freedoms.
 */
package com.valdarex.tempo.achievemgt.service.impl;

import com.valdarex.tempo.achievemgt.dao.IAchieveShareDao;
import com.valdarex.tempo.achievemgt.dao.IPriviAssignDao;
import com.valdarex.tempo.achievemgt.service.IAchieveShareService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.runtime.container.TempoRuntimeResourceCache;
import com.valdarex.tempo.designer.bicommon.runtime.datasource.container.RuntimeDataModelContainer;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.runtime.parameter.container.RuntimeParamSetContainer;
import com.valdarex.tempo.designer.bicommon.runtime.service.impl.RuntimeUploadService;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.designer.bicommon.utils.ModelUtil;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.runtime.publish.dao.IAchievementBrowseHistoryDao;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * save sync data,prod resources
 */
@Service
public class AchieveShareService implements IAchieveShareService {

    /**
     * Appending a theme id and hashing the result with MD5 gives the code under which the
     * theme-wide permission records are deleted in deletePublishResource and
     * deleteCopyResourceInfo.
     */
    private static final String URL_PREFIX = "/preview/visualshow/";

    private static final Logger LOG = Logger.getLogger(AchieveShareService.class);

    @Autowired
    private IAchieveShareDao shareDao;
    @Autowired
    private IPriviAssignDao assignDao;
    @Autowired
    private IPermissionService permissionService;

    @Autowired
    private IAchievementBrowseHistoryDao sbhDao;

    @Autowired
    private RuntimeUploadService runtimeUploadService;

    @Autowired
    private ResourcePermissionContainer rpc;

    /**
     * Instance state on a Spring bean, so every call on that bean shares it; saveSync replaces it
     * with the upload ids returned for the theme being synced.
     */
    private List<String> ids = new ArrayList<String>();

    /**
     * Deletes browse history for each URL described by params, then republishes through
     * savePublishResource. The new map holds the caller's own list objects, so the additions
     * savePublishResource makes to tIds and sceneCodes are visible to the caller afterwards.
     */
    @Override
    public void saveSyncPublishResource(String themeId,
                                        Map<String, Object> params) {
        if (StringUtils.isBlank(themeId)) {
            return;
        }

        // An absent key gives a null list here, which getPublishUrl accepts; savePublishResource
        // needs sceneCodes, reports and tIds to be present.
        List<String> sceneCodes = (List<String>) params.get("sceneCodes");
        List<String> tIds = (List<String>) params.get("tIds");
        List<String> reports = (List<String>) params.get("reports");
        List<String> freedoms = (List<String>) params.get("freedoms");
        // For theme "t1" and scene "s2" the history entry removed is "/publish/show/t1/s2"; it is
        // removed before any runtime data is rewritten.
        sbhDao.deleteAchievementBrowseHistory(getPublishUrl(themeId, params));
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("sceneCodes", sceneCodes);
        param.put("tIds", tIds);
        param.put("reports", reports);
        param.put("freedoms", freedoms);

        savePublishResource(themeId, param);

    }

    /**
     * Resyncs one theme, identified by param "id", in full. The result always has "flag", which is
     * true only when every step succeeds. "type" = "1" marks a theme whose scene query returned
     * null or that has no design record. An exception while copying is only printed; runtime rows
     * already deleted stay deleted and flag stays false.
     */
    @Override
    public Map<String, Object> saveSync(Map<String, Object> param) {
        String id = (String) param.get("id");

        Map<String, Object> map = new HashMap<String, Object>();
        List<TempoResource> scenes = shareDao.queryScenesByThemeId(id);
        map.put("flag", false);
        // A null scene list ends here, before anything is deleted.
        if (null == scenes) {
            map.put("type", "1");
            return map;
        }
        // The theme record is copied along with its scenes. saveRuntimeResource gets null
        // sceneCodes below, so it sets no publish state on these rows and each keeps what it
        // copied.
        TempoResource resource = shareDao.queryTempoResourceById(id);
        scenes.add(resource);

        // When the design record of the theme is missing, the method returns type "1" and deletes
        // nothing.
        if (resource == null || scenes == null || scenes.size() <= 0) {
            map.put("type", "1");
        } else {
            try {
                // data model
                List<DataModel> dataSources = shareDao.queryDataModelByPid(id);
                // uploads
                List<SceneUpload> uploads = shareDao.queryUploadsByThemeId(id);

                // delete runtime resource before update
                shareDao.removeRuntimeResourceById(id);
                // Together with the removal by id just above, this clears the runtime theme row
                // and its child rows, so the copy below starts from an empty runtime set for this
                // theme.
                shareDao.removeRuntimeResourceByPid(id);
                // delete runtime uploads before update
                shareDao.removeRuntimeUploadByPid(id);

                // Read after the runtime uploads for this pid have already been removed.
                ids = runtimeUploadService.selectIdsByPid(id);

                //删除数据模型
                deleteDataModel(id);

                // save to runtime
                Map<String, Object> dataModels = saveDataModel(dataSources, id);
                // With no data models, saveDataModel returns an empty map, so all of these are
                // null; only parameters is checked before use.
                List<RuntimeDataModel> allDataSources = (List<RuntimeDataModel>) dataModels.get("dataSources");
                List<RuntimeDataModel> allDataTables = (List<RuntimeDataModel>) dataModels.get("dataTables");
                List<RuntimeDataModel> allDataPackages = (List<RuntimeDataModel>) dataModels.get("dataPackages");
                List<RuntimeDataModel> parameters = (List<RuntimeDataModel>) dataModels.get("parameters");
                Map<String, Object> mapping = (Map<String, Object>) dataModels.get("idMapping");
                // Runs after saveDataModel because it needs the parameter id mapping produced
                // there.
                saveRuntimeResource(scenes, mapping, null);

                // Uploads are copied property by property, ids included.
                saveUploads(uploads);

                // save dataSource and datatable into runtime container
                RuntimeDataModelContainer.addToContainer(allDataSources, allDataTables, allDataPackages);
                // Parameters are registered in the runtime container only when at least one was
                // saved.
                if (parameters != null && parameters.size() > 0) {
                    RuntimeParamSetContainer.addToContainer(parameters);
                }

                map.put("flag", true);
            } catch (Exception e) {
                // Failure is only printed, so the caller sees flag false with no further detail.
                e.printStackTrace();
            }
        }
        return map;

    }

    /**
     * Publishes the selected items of one theme. It returns early on a blank theme id, on null
     * sceneCodes, or when scenes, reports and freedoms are all empty. Otherwise it clears runtime
     * rows and cache entries for every touched id and code, and copies the theme (only when it has
     * no runtime row) plus the scenes that have none. It then copies models and uploads, and
     * finally marks the theme synced and the affected codes published in both caches.
     */
    @Override
    public void savePublishResource(String themeId,
                                    Map<String, Object> params) {
        List<String> sceneCodes = (List<String>) params.get("sceneCodes");
        List<String> tIds = (List<String>) params.get("tIds");
        List<String> reports = (List<String>) params.get("reports");
        List<String> freedoms = (List<String>) params.get("freedoms");
        if (StringUtils.isBlank(themeId)) {
            return;
        }
        if (sceneCodes == null) {
            return;
        }
        // reports must be non-null at this point, while freedoms may be null.
        if (sceneCodes.size() == 0 && reports.size() == 0 && (freedoms == null || freedoms.size() == 0)) {
            return;
        }
        // Makes sure the theme itself is among the ids whose runtime row and visual cache entry
        // are cleared; this changes the caller's list.
        if (!tIds.contains(themeId)) {
            tIds.add(themeId);
        }
        LOG.info("场景同步：同步开始");
        // 删除已有同步记录
        for (String tid : tIds) {
            shareDao.removeRuntimeResourceById(tid);
            TempoRuntimeResourceCache.deleteVisual(tid);
        }

        // 获取报告中所有的场景
        Set<String> reportScenes = new HashSet<String>();
        // Each report's content is read as JSON, and its "scenes" list is collected. For example,
        // content holding "scenes": ["a","b"] adds a and b to reportScenes.
        List<TempoResource> reportTRs = shareDao.queryTempoResourceInCodes(reports);
        for (TempoResource reportTR : reportTRs) {
            Map<String, Object> map = (Map<String, Object>) JSONUtils.json2JavaBean(reportTR.getContent(), Map.class);
            if (map != null) {
                List<String> scenes = (List<String>) map.get("scenes");
                if (scenes != null && scenes.size() > 0) {
                    reportScenes.addAll(scenes);
                }
            }
        }
        reportTRs = null;
        // 取出报告中已发布的场景Code
        List<Map<String, Object>> scenereportRRs = shareDao.queryRRBycodes(reportScenes);
        Set<String> publishScenes = new HashSet<String>();
        for (Map<String, Object> scenereportRR : scenereportRRs) {
            if ("1".equals((String) scenereportRR.get("PUBLISHSTATE"))) {
                publishScenes.add((String) scenereportRR.get("CODE"));
            }
        }
        scenereportRRs = null;
        // Every code touched by this sync: its runtime rows are deleted and both its "mobile" and
        // "desktop" cache entries are dropped before it is recreated. Report scenes that were not
        // published are deleted too, but they are not marked published again.
        List<String> deleteRRs = new ArrayList<String>();
        deleteRRs.addAll(sceneCodes);
        deleteRRs.addAll(reports);
        deleteRRs.addAll(reportScenes);
        if (freedoms != null && freedoms.size() > 0) {
            deleteRRs.addAll(freedoms);
        }
        shareDao.removeRuntimeResourceInCodes(deleteRRs);
        for (String code : deleteRRs) {
            TempoRuntimeResourceCache.delete(themeId, code, "mobile");
            TempoRuntimeResourceCache.delete(themeId, code, "desktop");
        }

        // 添加新改变的资源
        // tempo resource
        List<TempoResource> resource = new ArrayList<TempoResource>();
        // theme

        TempoResource theme = null;
        //当场景首次从设计器进行同步时需要执行此步.
        RuntimeResource runtimeTheme = shareDao.getRuntimeById(themeId);
        // The design record of the theme is reloaded for copying only when no runtime row with its
        // id exists at this point.
        if (runtimeTheme == null) {
            theme = shareDao.queryTempoResourceById(themeId);
        }

        // scenes 从scenes中移除之前同步过的场景，避免重复同步
        Set<String> runtimeSceneIds = new HashSet<String>();
        // Scenes whose runtime rows are still present as children of the theme are left out of the
        // copy, so only scenes without a runtime row are written again.
        List<RuntimeResource> runtimeScene = shareDao.queryRuntimeByPid(themeId);
        for (RuntimeResource r : runtimeScene) {
            runtimeSceneIds.add(r.getId());
        }
        runtimeScene = null;
        List<TempoResource> scenes = shareDao.queryScenesByThemeId(themeId);
        if (scenes != null) {
            Iterator<TempoResource> iterator = scenes.iterator();
            while (iterator.hasNext()) {
                TempoResource next = iterator.next();
                if (runtimeSceneIds.contains(next.getId())) {
                    iterator.remove();
                }
            }
        }

        if (scenes != null) {
            resource.addAll(scenes);
        }

        // theme
        if (theme != null) {
            resource.add(theme);
        }
        // With nothing to copy, the sync stops before models, uploads and the theme state are
        // touched; the deletions above are not undone.
        if (resource.size() == 0) {
            return;
        }

        // data model 查询数据模型以及删除需要更新的的主题下所有模型
        List<DataModel> dataSources = shareDao.queryDataModelByPid(themeId);
        // The theme's existing runtime models are deleted before saveDataModel writes new ones.
        deleteDataModel(themeId);
        // save to runtime 将模型同步到发布版
        LOG.info("场景同步：保存数据模型");
        // An empty model list yields an empty map, so every value read below is null.
        Map<String, Object> dataModels = saveDataModel(dataSources, themeId);
        List<RuntimeDataModel> allDataSources = (List<RuntimeDataModel>) dataModels.get("dataSources");
        List<RuntimeDataModel> allDataTables = (List<RuntimeDataModel>) dataModels.get("dataTables");
        List<RuntimeDataModel> allDataPackages = (List<RuntimeDataModel>) dataModels.get("dataPackages");
        List<RuntimeDataModel> parameters = (List<RuntimeDataModel>) dataModels.get("parameters");
        Map<String, Object> idMapping = (Map<String, Object>) dataModels.get("idMapping");

        // save to runtime 将场景目录和场景同步到发布版
        sceneCodes.addAll(publishScenes);
        sceneCodes.addAll(reports);
        if (freedoms != null && freedoms.size() > 0) {
            sceneCodes.addAll(freedoms);
        }
        LOG.info("场景同步：保存场景信息");
        saveRuntimeResource(resource, idMapping, sceneCodes);
        LOG.info("场景同步：更改场景信息" + sceneCodes);

        // uploads 将图片同步到发布版
        List<SceneUpload> uploads = shareDao.queryUploadsByThemeId(themeId);
        // The design uploads are read first, then the runtime copies for the theme are removed and
        // rewritten.
        shareDao.removeRuntimeUploadByPid(themeId);
        LOG.info("场景同步：保存图片信息");
        saveUploads(uploads);

        // save dataSource and datatable into runtime container 把模型写入发布版缓存中
        RuntimeDataModelContainer.addToContainer(allDataSources, allDataTables, allDataPackages);
        if (parameters != null && parameters.size() > 0) {
            RuntimeParamSetContainer.addToContainer(parameters);
        }
        //更改主题状态为已同步
        LOG.info("场景同步：更改主题信息");
        // State 1 on the design record marks the theme as synced; deletePublishResource sets it
        // back to 0 when allFlag is true.
        shareDao.editTempoResourceState(1, themeId);
        for (String code : sceneCodes) {
            TempoRuntimeResourceCache.updatePublishState(themeId, code, "mobile", "1");
            TempoRuntimeResourceCache.updatePublishState(themeId, code, "desktop", "1");
        }
        LOG.info("场景同步：同步完成");

    }

    /**
     * Unpublishes items of a theme. Codes gathered from scenes, reports and freedoms are hashed
     * with the theme segment in their URL. When tIds is present, the theme ids join the codes and
     * every code is hashed again without the theme segment. For theme "t1", scene "s1" and tIds
     * ["t1"] this hashes "/publish/show/t1/s1", then "/publish/show/s1" and "/publish/show/t1".
     */
    @Override
    public void deletePublishResource(String themeId, Map<String, Object> params, boolean allFlag) {
        List<String> sceneCodes = (List<String>) params.get("sceneCodes");
        List<String> tIds = (List<String>) params.get("tIds");
        List<String> reports = (List<String>) params.get("reports");
        List<String> freedoms = (List<String>) params.get("freedoms");
        if (StringUtils.isBlank(themeId)) {
            return;
        }
        List<String> urlCodes = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();
        if (sceneCodes != null) {
            codes.addAll(sceneCodes);
        }
        if (reports != null) {
            codes.addAll(reports);
        }
        if (freedoms != null) {
            codes.addAll(freedoms);
        }
        for (String code : codes) {
            // Only these theme-relative URLs are trimmed before hashing.
            urlCodes.add(MD5.get(getUrl(code, themeId).trim()));
        }
        if (tIds != null) {
            codes.addAll(tIds);
            for (String code : codes) {
                urlCodes.add(MD5.get(getUrl(code, null)));
            }
        }
        // 删除订阅资源
        shareDao.deleteSubscribeInCodes(codes);
        // 删除同步资源
        shareDao.deleteAchieveResourceInIds(codes);
        // 安全管理用删除
        if (urlCodes != null && urlCodes.size() > 0) {
            // Cached assignments are looked up and evicted before their database rows are deleted
            // on the next line, since the lookup reads those rows.
            for (String string : urlCodes) {
                List<TempoAssign> tas = assignDao.queryTempoAssign(string);
                rpc.removeCache(tas);
            }
        }
        assignDao.deleteTempoAssignByCode(urlCodes);
        // Only the first theme id gets its runtime publish state and visual cache state reset to
        // "0".
        if (tIds != null && tIds.size() > 0) {
            //修改主题状态为准备同步
            shareDao.updateRuntimeResourcePublishStateById("0", tIds.get(0));
            TempoRuntimeResourceCache.updateVisualPublishState(tIds.get(0), "0");
        }
        // When tIds is present, codes includes the theme ids, so they are reset to "0" as well.
        shareDao.updateRuntimeResourcePublishStateByCode("0", codes);
        for (String code : codes) {
            TempoRuntimeResourceCache.updatePublishState(themeId, code, "mobile", "0");
            TempoRuntimeResourceCache.updatePublishState(themeId, code, "desktop", "0");
        }
        // 删除主题上的所有浏览历史
        sbhDao.deleteAchievementBrowseHistory(getPublishUrl(themeId, params));
        // Full removal: theme and child runtime rows, uploads, runtime models, theme-level
        // permission records and the container entry, ending with design state 0.
        if (allFlag) {
            // 删除资源
            shareDao.removeRuntimeResourceById(themeId);
            TempoRuntimeResourceCache.deleteVisual(themeId);
            List<RuntimeResource> res = shareDao.queryRuntimeByPid(themeId);
            List<String> ids = new ArrayList<String>(res.size());
            for (RuntimeResource r : res) {
                ids.add(r.getId());
            }
            ids = runtimeUploadService.selectIdsByPid(themeId);
            shareDao.removeRuntimeResourceByPid(themeId);
            shareDao.removeRuntimeUploadByPid(themeId);
            deleteDataModel(themeId);
            //安全管理用删除
            String url = URL_PREFIX + themeId;
            // This hashes the preview URL, not a publish URL, so these permission records differ
            // from the ones deleted through urlCodes above.
            String code = MD5.get(url);
            assignDao.deletePfAassign(code);
            assignDao.deletePfResource(code);
            RuntimeDataModelContainer.removeFromRunTimeContainer(themeId);
            /*
             * 修改数据库中资源的同步状态为0
             */
            shareDao.editTempoResourceState(0, themeId);
        }
    }

    /**
     * 获取主题下被分享的主题\场景\报告URL
     *
     * @param themeId
     * @param params
     * @return
     */
    private List<String> getPublishUrl(String themeId, Map<String, Object> params) {
        List<String> sceneCodes = (List<String>) params.get("sceneCodes");
        List<String> tIds = (List<String>) params.get("tIds");
        List<String> reports = (List<String>) params.get("reports");
        List<String> freedoms = (List<String>) params.get("freedoms");
        List<String> urls = new ArrayList<String>();
        // Scene, report and free-form URLs carry the theme id as a path segment, while theme URLs
        // do not. For theme "t1", reports ["r9"] and tIds ["t1"] this gives "/publish/show/t1/r9"
        // and "/publish/show/t1".
        String prefix = "/publish/show/";
        if (sceneCodes != null && sceneCodes.size() > 0) {
            for (String sceneCode : sceneCodes) {
                urls.add(prefix + themeId + "/" + sceneCode);
            }
        }
        if (reports != null && reports.size() > 0) {
            for (String report : reports) {
                urls.add(prefix + themeId + "/" + report);
            }
        }
        if (freedoms != null && freedoms.size() > 0) {
            for (String freedom : freedoms) {
                urls.add(prefix + themeId + "/" + freedom);
            }
        }
        if (tIds != null && tIds.size() > 0) {
            for (String tId : tIds) {
                urls.add(prefix + tId);
            }
        }
        return urls;
    }

    /**
     * delete TempoResource and all RuntimeResource
     *
     * @param id
     * @return
     */
    private boolean deleteCopyResourceInfo(String id) {
        // 删除订阅资源
        shareDao.removeSubscribeById(id);

        // 删除同步资源
        shareDao.removeRuntimeResourceById(id);
        // Removes the runtime and achieve rows for the id itself, then the rows whose parent is
        // the id, then uploads and models.
        shareDao.removeAchieveResourceById(id);

        shareDao.removeAchieveResourceByPid(id);
        // 删除资源
        shareDao.removeRuntimeResourceByPid(id);

        // 删除上传文件
        shareDao.removeRuntimeUploadByPid(id);

        deleteDataModel(id);

        // 安全管理用删除
        String url = URL_PREFIX + id;
        // The same preview-URL hash as in deletePublishResource, used to delete the theme-level
        // permission records.
        String code = MD5.get(url);
        assignDao.deletePfAassign(code);
        assignDao.deletePfResource(code);

        RuntimeDataModelContainer.removeFromRunTimeContainer(id);

        // Returns true unconditionally.
        return true;
    }


    /**
     * 从获取主题,场景下查询出所有数据模型,并删除
     *
     * @param id
     */
    private void deleteDataModel(String id) {
        // Passes the theme id plus the id of every runtime model found for the theme to the
        // removal as parent ids. For example, theme T with runtime data source D yields [T, D].
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        List<RuntimeDataModel> rDataModel = shareDao.queryRuntimeDataModelByThemeId(id);
        if (rDataModel != null && rDataModel.size() > 0) {
            for (RuntimeDataModel runtimeDataModel : rDataModel) {
                ids.add(runtimeDataModel.getId());
            }
        }
        shareDao.removeRuntimeDataModelByPids(ids);
    }

    /**
     * Runs in two passes. The first pushes visual resources into the visual cache; transResource
     * is called again in the second pass, so the cached object is a separate instance. The second
     * pass rewrites parameter ids, saves every resource and caches the non-visual ones under their
     * parent id. Always returns true.
     */
    private boolean saveRuntimeResource(List<TempoResource> resources, Map<String, Object> mapping, List<String> sceneCodes) {
        // transform TempoResource to RuntimeResource and save to database
        for (TempoResource resource : resources) {
            // Every resource must have a non-null type at this point.
            if (resource.getType().equals("visual")) {
                RuntimeResource runtimeResource = transResource(resource);
                TempoRuntimeResourceCache.updateVisual(runtimeResource);
            }
        }
        for (TempoResource resource : resources) {
            RuntimeResource runtimeResource = transResource(resource);
            // Publish state "1" is set only for codes listed in sceneCodes; with null sceneCodes,
            // as from saveSync, each row keeps its copied state.
            if (sceneCodes != null && sceneCodes.contains(runtimeResource.getCode())) {
                runtimeResource.setPublishState("1");
            }
            //将场景中关于dataModel的code替换为新的dataModel
            String content = runtimeResource.getContent();
            // The mapping holds only parameter ids, mapping each design id to its runtime id (the
            // same id, as saveDataModel keeps it for parameters).
            // No other model references are rewritten. Without data models the mapping is null,
            // and the content is saved unchanged.
            if (mapping != null && mapping.size() > 0) {
                for (Map.Entry<String, Object> c : mapping.entrySet()) {
                    String source = c.getKey();
                    String target = (String) c.getValue();
                    if (content != null && content.indexOf(source) >= 0) {
                        content = content.replaceAll(source, target);
                    }
                }
                // Content is set back even when no id occurred in it.
                runtimeResource.setContent(content);
            }
            shareDao.saveRuntimeResource(runtimeResource);
            if (!"visual".equals(runtimeResource.getType())) {
                // Visual resources were cached in the first pass, so they are skipped here.
                TempoRuntimeResourceCache.update(runtimeResource.getParentId(), runtimeResource);
            }
        }
        return true;
    }

    /**
     * Each design model is copied with a new UUID, except parameters, which keep their design id,
     * and saved. Only when the save returns non-null is a model registered and, for a data source,
     * are its child tables and data packages copied under the new runtime id. Returns an empty map
     * when there are no models.
     */
    private Map<String, Object> saveDataModel(List<DataModel> dataSources, String appId) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (dataSources != null && dataSources.size() > 0) {
            List<RuntimeDataModel> allDataSources = new ArrayList<RuntimeDataModel>();
            List<RuntimeDataModel> allDataTables = new ArrayList<RuntimeDataModel>();
            List<RuntimeDataModel> allDataPackages = new ArrayList<RuntimeDataModel>();
            List<RuntimeDataModel> parameters = new ArrayList<RuntimeDataModel>();
            Map<String, Object> paramIdMapping = new HashMap<String, Object>();
            for (DataModel dataSource : dataSources) {
                RuntimeDataModel runtimeDataModel = transDataModel(dataSource);
                // Parameters keep their design id, so scenes that are not copied again still point
                // at a parameter that exists.
                if ("parameter".equals(runtimeDataModel.getType())) {
                    runtimeDataModel.setId(dataSource.getId());
                }
                // A null result leaves the model out of every returned list and the id mapping,
                // although the rows above may already be written.
                Object obj = shareDao.saveRuntimeDataModel(runtimeDataModel);
                if (obj != null) {
                    if ("datasource".equals(runtimeDataModel.getType())) {
                        allDataSources.add(runtimeDataModel);
                        // Children are looked up by the design id of the data source, not by its
                        // new runtime id.
                        List<DataModel> dataTables = shareDao.queryDataModelByPid(dataSource.getId());
                        for (DataModel dataTable : dataTables) {
                            if ("table".equals(dataTable.getType())) {
                                // The data source name is passed as the code used to look up the
                                // data source for compiling the SQL.
                                RuntimeDataModel dataModel = transDataModelTable(dataTable, dataSource.getName(), appId);
                                dataModel.setPid(runtimeDataModel.getId());
                                shareDao.saveRuntimeDataModel(dataModel);
                                allDataTables.add(dataModel);
                            } else if ("datapackage".equals(dataTable.getType())) {
                                RuntimeDataModel dataModel = new RuntimeDataModel();
                                dataModel.setId(IDGenerator.getUUID());
                                dataModel.setName(dataTable.getName());
                                dataModel.setContent(dataTable.getContent());
                                dataModel.setPid(runtimeDataModel.getId());
                                dataModel.setType(dataTable.getType());
                                shareDao.saveRuntimeDataModel(dataModel);
                                allDataPackages.add(dataModel);
                            }
                        }
                    }
                    if ("parameter".equals(runtimeDataModel.getType())) {
                        // Design id maps to runtime id; for parameters the two are equal because
                        // of the setId above.
                        paramIdMapping.put(dataSource.getId(), runtimeDataModel.getId());
                        // Holds the object returned by the save call rather than runtimeDataModel.
                        parameters.add((RuntimeDataModel) obj);
                    }
                }
            }
            map.put("dataSources", allDataSources);
            map.put("dataTables", allDataTables);
            map.put("dataPackages", allDataPackages);
            map.put("parameters", parameters);
            map.put("idMapping", paramIdMapping);
        }
        return map;
    }

    /**
     * A null or empty list does nothing; always returns true.
     */
    private boolean saveUploads(List<SceneUpload> uploads) {
        // transform SceneUpload to RuntimeUpload and save to database
        if (uploads != null && uploads.size() > 0) {
            for (SceneUpload upload : uploads) {
                RuntimeUpload runtimeUpload = transUpload(upload);
                shareDao.saveRuntimeUpload(runtimeUpload);
            }
        }

        return true;
    }

    private RuntimeResource transResource(TempoResource tempoResource) {
        RuntimeResource runtimeResource = new RuntimeResource();
        // Properties are copied by name, so id and code stay those of the design record; only the
        // create time is new.
        BeanUtils.copyProperties(tempoResource, runtimeResource);
        runtimeResource.setCreateTime(new Date());
        return runtimeResource;
    }

    private RuntimeDataModel transDataModel(DataModel dataModel) {
        RuntimeDataModel runtimeDataModel = new RuntimeDataModel();
        BeanUtils.copyProperties(dataModel, runtimeDataModel);
        // Every copy gets a fresh UUID; saveDataModel puts the design id back for parameters.
        runtimeDataModel.setId(IDGenerator.getUUID());
        return runtimeDataModel;
    }

    private RuntimeDataModel transDataModelTable(DataModel dataModel, String dataSourceCode, String appId) {
        RuntimeDataModel runtimeDataModel = new RuntimeDataModel();
        // modify sql of datatable
        String content = dataModel.getContent();
        // The content must parse as a DataTable, because table.getType() is called on the result
        // without a null check.
        DataTable table = (DataTable) JSONUtils.json2JavaBean(content, DataTable.class);
        String tableType = table.getType();
        // Only "sql" and "msql" tables have the "sql" entry of their SQL set compiled against the
        // app id and the data source found by the given code.
        if ("msql".equals(tableType) || "sql".equals(tableType)) {
            Map<String, Object> sqlSet = table.getDataSqlSet();
            String sql = (String) sqlSet.get("sql");
            DataSourceModel dataSourceModel = permissionService.getDataSourceByCode(dataSourceCode);
            try {
                sql = ModelUtil.compileRule(sql, appId, dataSourceModel);
            } catch (ODAException e) {
                // On ODAException the SQL keeps its uncompiled value and the copy goes ahead.
                e.printStackTrace();
            }
            table.getDataSqlSet().put("sql", sql);
        }
        // Re-serialized for every table type, including those whose SQL was not touched.
        content = JSONUtils.object2String(table);
        // transform DataModel to RuntimeDataModel
        BeanUtils.copyProperties(dataModel, runtimeDataModel);
        runtimeDataModel.setId(IDGenerator.getUUID());
        // BeanUtils copied the original content above, so this must come after it to keep the
        // rewritten JSON.
        runtimeDataModel.setContent(content);
        return runtimeDataModel;
    }

    private RuntimeUpload transUpload(SceneUpload upload) {
        RuntimeUpload runtimeUpload = new RuntimeUpload();
        BeanUtils.copyProperties(upload, runtimeUpload);
        return runtimeUpload;
    }

    @Override
    public TempoResource queryTempoResourceById(String id) {
        return shareDao.queryTempoResourceById(id);
    }

    /**
     * Drops the parent segment when pid is null or empty: getUrl("s1", "t1") gives
     * "/publish/show/t1/s1" and getUrl("t1", null) gives "/publish/show/t1", matching the URLs
     * built by getPublishUrl.
     */
    private static String getUrl(String objId, String pid) {
        String url = "/publish/show/";
        if (pid != null && !"".equals(pid)) {
            url += pid + "/";
        }
        url += objId;
        return url;
    }


    @Override
    public boolean updateEnableComment(String enableComment, String id) {
        return shareDao.updateEnableComment(enableComment, id);
    }

}
