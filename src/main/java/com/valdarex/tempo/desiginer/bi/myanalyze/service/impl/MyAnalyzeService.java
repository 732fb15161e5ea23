/*
 * Implements the service by passing most calls straight to the injected DAO, and adds
 * saveAsMyAnalyze, which clones a runtime scene with its parent visual, images and data models
 * under fresh UUIDs. The copy reads the user and root organization from the HTTP session and loads
 * runtime records through the DAO. It converts them with Spring BeanUtils into design-time types,
 * saves each copy, and records old-to-new id maps. Those maps are then used to rewrite ids inside
 * the scene content. The copied data sources are registered with DSUtil, parameter models with
 * ParamSetCache, and the user is given privilege on the new visual.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.service.impl;

import com.valdarex.tempo.desiginer.bi.myanalyze.dao.IMyAnalyzeDao;
import com.valdarex.tempo.desiginer.bi.myanalyze.service.IMyAnalyzeService;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceInfo;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceSet;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.parameter.cache.ParamSetCache;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MyAnalyzeService implements IMyAnalyzeService {

    /**
     * Every read and write in this class goes through this DAO; the class keeps no other state.
     */
    @Autowired
    private IMyAnalyzeDao myAnalyzeDao;

    @Override
    public List<TempoResource> listMyAnalyze(final String userId, final String rootOrgId) {
        return myAnalyzeDao.listMyAnalyze(userId, rootOrgId);
    }

    @Override
    public TempoResource queryResource(final String id) {
        return myAnalyzeDao.queryResource(id);
    }

    @Override
    public String getProjectId(final String visualId) {
        return myAnalyzeDao.getProjectId(visualId);
    }

    @Override
    public List<TempoResource> listMyShare(final String rootOrgId) {
        return myAnalyzeDao.listMyShare(rootOrgId);
    }

    @Override
    public void removeImageByVisualId(final String visualId) {
        myAnalyzeDao.removeImageByVisualId(visualId);
    }

    @Override
    public void removeDataModelByVisualId(final String visualId) {
        myAnalyzeDao.removeDataModelByVisualId(visualId);
    }

    @Override
    public void removeReourceById(final String visualId) {
        myAnalyzeDao.removeReourceById(visualId);
    }

    @Override
    public void removeReourceByCodeDevice(final String code, final String device) {
        myAnalyzeDao.removeReourceByCodeDevice(code, device);
    }

    @Override
    public TempoResource getResourceById(final String visualId) {
        return myAnalyzeDao.getResourceById(visualId);
    }

    @Override
    public boolean updateName(final String id, final String name) {
        return myAnalyzeDao.updateName(id, name);
    }

    @Override
    public List<String> listSimilarName(final User user, final String oldName) {
        return myAnalyzeDao.listSimilarName(user, oldName);
    }

    /**
     * Requires a User under the session attribute "userInfo", because its id is read later.
     */
    @Override
    public TempoResource saveAsMyAnalyze(final String code, final HttpServletRequest request) {
        final User user = (User)request.getSession().getAttribute("userInfo");
        // orgId stays null when this map is missing, has no "id" key, or maps "id" to null; null
        // is then stored as the root org of both copies.
        final Map<String, Object> rootOrg = (Map<String, Object>)request.getSession().getAttribute("rootorgnization");
        String orgId = null;
        if (null != rootOrg && rootOrg.containsKey("id")) {
            final Object orgIdo = rootOrg.get("id");
            if (null != orgIdo) {
                orgId = orgIdo.toString();
            }
        }
        final RuntimeResource runtimeScene = myAnalyzeDao.getRuntimeResourceByCode(code);

        if (runtimeScene != null) {
            // The scene's parent is the visual (app) that owns the data models and images being
            // copied.
            final String visualId = runtimeScene.getParentId();
            final RuntimeResource runtimeVisual = myAnalyzeDao.getRuntimeResourceById(visualId);

            final List<RuntimeDataModel> dataModel = myAnalyzeDao.listDataModelNoDatasetId(visualId);

            // The map is empty when the scene content is null, so both containsKey checks below
            // are skipped and no images are copied.
            final Map<String, List<String>> images = this.pickResourceImage(runtimeScene);
            final List<String> ids = new ArrayList<>();

            if (images.containsKey("sceneImg")) {
                ids.addAll(images.get("sceneImg"));
            }

            if (images.containsKey("picturenodeImg")) {

                ids.addAll(images.get("picturenodeImg"));
            }

            List<RuntimeUpload> imgs = new ArrayList<>();

            // The DAO is only queried when at least one image id was found; otherwise imgs stays
            // an empty list.
            if (ids.size() > 0) {
                imgs = myAnalyzeDao.listImageByIds(ids);
            }

            final TempoResource scene = new TempoResource();
            BeanUtils.copyProperties(runtimeScene, scene);

            final TempoResource visual = new TempoResource();
            BeanUtils.copyProperties(runtimeVisual, visual);

            final List<DataModel> models = new ArrayList<>();

            for (final RuntimeDataModel m : dataModel) {
                final DataModel dm = new DataModel();

                BeanUtils.copyProperties(m, dm);

                models.add(dm);

            }

            // Tables must come after their data sources, because the table branch below looks up
            // the data source's new id in dataModelIdMapping.
            this.sortDataModel(models);

            final List<SceneUpload> myImages = new ArrayList<>();

            for (final RuntimeUpload u : imgs) {
                final SceneUpload m = new SceneUpload();

                BeanUtils.copyProperties(u, m);

                myImages.add(m);
            }

            final String userId = user.getId();
            final String newAppId = IDGenerator.getUUID();
            // The old visual id is kept so parameter content can be rewritten from old to new
            // below.
            final String oldAppId = visual.getId();
            final Map<String, String> imgIdMapping = new HashMap<String, String>();

            visual.setId(newAppId);
            visual.setAuthor(userId);
            visual.setCreateTime(new Date());
            visual.setVisitTime(new Date());
            visual.setVisitUser(userId);
            visual.setIsMyAnalyze("1");
            visual.setState(0);
            // The current time in milliseconds makes the copied visual's name distinct, for
            // example "Sales" becomes "Sales_" followed by that number.
            visual.setName(visual.getName() + "_" + new Date().getTime());
            visual.setRootOrgId(orgId);

            myAnalyzeDao.saveMyAnalyzeResource(visual);

            for (final SceneUpload u : myImages) {
                final String newId = IDGenerator.getUUID();

                // Old-to-new image ids are collected here and later substituted into the scene
                // content.
                imgIdMapping.put(u.getId(), newId);
                u.setPid(newAppId);
                u.setId(newId);
                myAnalyzeDao.saveMyAnalyzeUpload(u);
            }

            final Map<String, String> dataModelIdMapping = new HashMap<String, String>();
            final Map<String, DataSourceInfo> finalDataSource = new HashMap<>();

            final List<DataModel> parameters = new ArrayList<DataModel>();

            for (final DataModel m : models) {

                final String newId = IDGenerator.getUUID();
                final String oldId = m.getId();

                dataModelIdMapping.put(oldId, newId);
                m.setId(newId);

                // Tables keep their old pid for now, because the table branch needs it to find the
                // parent data source's new id.
                if (!"table".equals(m.getType())) {
                    m.setPid(newAppId);
                }
                if ("datasource".equals(m.getType())) {
                    final DataSourceInfo dataSourceInfo = new DataSourceInfo();

                    // The data source is identified by the model's name, while recordId holds the
                    // model's new row id; finalDataSource is keyed by that new id.
                    dataSourceInfo.setId(m.getName());
                    dataSourceInfo.setRecordId(m.getId());
                    dataSourceInfo.setTables(new HashMap<String, DataTable>());
                    finalDataSource.put(m.getId(), dataSourceInfo);

                } else if ("parameter".equals(m.getType())) {
                    // replaceAll treats oldAppId as a regular expression and replaces every match
                    // with the new visual id.
                    m.setContent(m.getContent().replaceAll(oldAppId, newAppId));
                    parameters.add(m);
                } else if ("table".equals(m.getType())) {
                    // This maps the table's old parent id to the data source's new id. If that
                    // data source was not among the copied models, info is null and the put below
                    // throws a NullPointerException.
                    final String dsId = dataModelIdMapping.get(m.getPid());
                    final DataSourceInfo info = finalDataSource.get(dsId);

                    m.setPid(dsId);

                    // Table content is parsed as DataTable JSON and filed under its name, so two
                    // tables with the same name in one data source keep only the last one.
                    final DataTable table = (DataTable)JSONUtils.json2JavaBean(m.getContent(), DataTable.class);

                    table.setId(m.getId());
                    info.getTables().put(table.getName(), table);

                }
                // Each model is saved only after its id and pid have been rewritten.
                myAnalyzeDao.saveMyAnalyzeDataModel(m);

            }
            // Re-keys data sources from record id to data source id, which is the model name; two
            // data sources with the same name collapse into the one processed last.
            final Set<String> dsIds = finalDataSource.keySet();
            final Map<String, DataSourceInfo> copyDataSource = new HashMap<String, DataSourceInfo>();

            for (final String id : dsIds) {
                final DataSourceInfo info = finalDataSource.get(id);

                copyDataSource.put(info.getId(), info);
            }

            final DataSourceSet dataSourceSet = new DataSourceSet();
            dataSourceSet.setDataSources(copyDataSource);
            // The data sources are registered under the new visual id so the copy resolves its own
            // set.
            DSUtil.addDataSourceSet(newAppId, dataSourceSet);

            if (parameters.size() > 0) {

                ParamSetCache.addParams(parameters);

            }
            scene.setParentId(newAppId);
            scene.setAppId(newAppId);
            scene.setAuthor(userId);
            scene.setVisitTime(new Date());
            scene.setCreateTime(new Date());
            // The scene gets a new code and id, while parentId and appId point at the new visual.
            scene.setCode(IDGenerator.getUUID());
            scene.setId(IDGenerator.getUUID());
            scene.setIsMyAnalyze("1");
            scene.setName(this.genSceneName(user, scene.getName()));
            scene.setRootOrgId(orgId);

            String content = scene.getContent();

            if (content != null) {
                // Copied scenes are stored with this flag set to false.
                content = content.replaceAll("\"isMyAnalyzeRstree\":true", "\"isMyAnalyzeRstree\":false");

                for (final Map.Entry<String, String> entry : dataModelIdMapping.entrySet()) {
                    // Each old data model id is replaced with its new id wherever it appears in
                    // the content, matched as a regular expression.
                    content = content.replaceAll(entry.getKey(), entry.getValue());

                }

                for (final Map.Entry<String, String> entry : imgIdMapping.entrySet()) {
                    content = content.replaceAll(entry.getKey(), entry.getValue());

                }
                scene.setContent(content);

            }

            myAnalyzeDao.saveMyAnalyzeResource(scene);

            // Privilege is granted on the new visual id, not on the scene id.
            myAnalyzeDao.setPrivilege(userId, newAppId);

            return scene;

        } else {
            return null;
        }
    }

    /**
     * Appends "_副本" to oldName and adds the first counter that is not already in use. For example,
     * if "Report_副本" and "Report_副本0" already exist, index goes from -1 to 0 to 1, and the result
     * is "Report_副本1".
     */
    private String genSceneName(final User user, final String oldName) {
        final List<String> names = myAnalyzeDao.listSimilarName(user, oldName);
        final String newName = oldName + "_副本";
        int index;

        // find the first free name: newName, newName0, newName1, ...
        for (index = -1; names.contains(newName + (index == -1 ? "" : index + "")); index++) {
            ;
        }

        // index stays -1 only when the plain "_副本" name is not already in the list.
        if (index == -1) {
            return newName;
        } else {
            return newName + index;
        }

    }

    /**
     * Extracts 32-word-character image ids under two keys: "sceneImg" from quoted
     * "sceneImage/loadImage/<id>.bmp" paths, and "picturenodeImg" from "imgSrcId" fields. Both
     * keys are absent when the content is null.
     */
    private Map<String, List<String>> pickResourceImage(final RuntimeResource resource) {
        final Map<String, List<String>> result = new HashMap<String, List<String>>();
        final String content = resource.getContent();

        if (content != null) {
            result.put("sceneImg", this.getInfoByReg("\"sceneImage/loadImage/(\\w{32})\\.bmp\"", content));
            result.put("picturenodeImg", this.getInfoByReg("\"imgSrcId\":\"(\\w{32})\"", content));
        }

        return result;
    }

    /**
     * Returns capture group 1 of every match, in order of appearance, keeping duplicates; returns
     * an empty list when nothing matches.
     */
    private List<String> getInfoByReg(final String regexp, final String str) {
        final Pattern reg = Pattern.compile(regexp);
        final Matcher matcher = reg.matcher(str);
        final List<String> result = new ArrayList<String>();

        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }

    // tables go last so their data source has already been remapped
    private void sortDataModel(final List<DataModel> models) {
        // Orders non-table models before tables, which pushes tables toward the end.
        Collections.sort(models, new Comparator<DataModel>() {

            @Override
            public int compare(final DataModel o1, final DataModel o2) {
                // Boolean.compare ranks false before true. Collections.sort is stable, so models
                // keep their DAO order within each group; for example, [table A, datasource B,
                // table C] becomes [B, A, C].
                return Boolean.compare("table".equals(o1.getType()), "table".equals(o2.getType()));
            }
        });
    }
}
