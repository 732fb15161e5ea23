/*
 * Implements my-analysis persistence through generic IBaseDao instances, one per entity type.
 * Entity reads use HQL strings, while deletes, updates and map-based queries use native SQL.
 * Queries with an IN clause keep a "#replace#" marker that is replaced by one "?" per id at call
 * time, so each value is still bound as a parameter.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.desiginer.bi.myanalyze.dao.IMyAnalyzeDao;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MyAnalyzeDao implements IMyAnalyzeDao {

    /**
     * Each DAO is typed to one entity, but native SQL sent through it can touch any table; for
     * example, getProjectId reads PF_TEMPO_RESOURCE through the data model DAO.
     */
    @Autowired
    private IBaseDao<RuntimeResource, Long> runtimeResourceDao;

    @Autowired
    private IBaseDao<RuntimeDataModel, Long> dataModelDao;

    @Autowired
    private IBaseDao<RuntimeUpload, Long> uploadDao;

    @Autowired
    private IBaseDao<TempoResource, Long> analyzeResourceDao;

    @Autowired
    private IBaseDao<SceneUpload, Long> analyzeUploadDao;

    @Autowired
    private IBaseDao<DataModel, Long> analyzeDataModelDao;

    @Autowired
    private IBaseDao<Privilege, Long> privilegeDao;

    private static final String GET_RUNTIMERESOURCE_BY_ID="from RuntimeResource where id = ?";

    /**
     * Only the desktop device row for a code is considered.
     */
    private static final String GET_RUNTIMERESOURCE_BY_CODE="from RuntimeResource where code = ? and device = 'desktop'";

    private static final String LIST_DATAMODEL_BY_RESOURCE_ID="from RuntimeDataModel where pid = ?";

    /**
     * At call time #replace# becomes a "?,?,..." list sized to the id list.
     */
    private static final String LIST_RUNTIMEUPLOAD_BY_IDS="from RuntimeUpload where id in (#replace#)";

    private static final String LIST_DATAMODEL_BY_TYPE_NOT_DATASET="from RuntimeDataModel where pid = ? and  type != 'dataset'";

    private static final String LIST_DATAMODEL_TABLES_BY_DATASOURCE_ID="from RuntimeDataModel where pid in (#replace#) and  type = 'table'";

    /**
     * Both my-analysis list queries accept the scene and freedom types, while
     * LIST_MY_ANALYZE_BY_ID accepts only scene.
     */
    private static final String LIST_MY_ANALYZE_BY_USERID_ORGID="from TempoResource where author = ? and rootOrgId = ? and is_myanalyze = '1' and (type = 'scene' or type = 'freedom')";

    private static final String LIST_MY_ANALYZE_BY_USERID="from TempoResource where author = ?  and is_myanalyze = '1'  and (type = 'scene' or type = 'freedom')";

    private static final String LIST_MY_ANALYZE_BY_ID = "from TempoResource where id = ?  and is_myanalyze = '1'  and type = 'scene'";

    private static final String GET_PROJECTID_BY_VISUALID ="SELECT PARENT_ID FROM PF_TEMPO_RESOURCE WHERE ID = ?";

    /**
     * Reads the runtime resource table rather than pf_tempo_resource and keeps only desktop rows
     * of one root organization. The string ends in a space so listMyShare can append an approval
     * filter.
     */
    private static final String LIST_MY_SHARE ="SELECT R.ID , R.AUTHOR , R.CODE, R.CREATETIME,R.NAME,  R.PARENT_ID,R.SORT, R.TYPE"+
            "  FROM  PF_TEMPO_RUNTIME_RESOURCE R  WHERE  R.IS_MYANALYZE = '1'  AND R.DEVICE = 'desktop' and r.ROOTORGID = ? ";

    private static final String REMOVE_IMAGE_BY_VISUAL_ID = "delete from pf_tempo_upload where pid = ? ";

    /**
     * Selects the grandchildren of the visual, meaning rows whose parent is a direct child of the
     * visual.
     */
    private static final String LIST_DATAMODEL_TABLEID_BY_VISUAL_ID = "select ID from pf_tempo_datamodel where pid in (select id from pf_tempo_datamodel where pid = ?)";

    private static final String REMOVE_DATAMODEL_BY_VISUAL_ID = "delete from pf_tempo_datamodel where pid  in (#replace#)";

    private static final String REMOVE_DATAMODEL_BY_IDS = "delete from pf_tempo_datamodel where id in (#replace#)";

    private static final String REMOVE_RESOURCE_BY_ID = "delete from pf_tempo_resource where id = ?";

    private static final String REMOVE_RESOURCE_BY_CODE_DEVICE = "delete from pf_tempo_resource where code = ? and device = ?";

    private static final String GET_RESOURCE_BY_ID = "from TempoResource where id = ?";

    private static final String UPDATE_RESOURCENAME_BY_CODE = "update pf_tempo_resource set name = ? where id = ?";

    /**
     * This is a prefix match: concat(?,'%') turns "Sales" into the pattern Sales%. A % or _ inside
     * the argument also acts as a wildcard.
     */
    private static final String LIST_SIMILAR_NAME = "select NAME from pf_tempo_resource where is_myanalyze = '1' and type = 'scene' and author = ? and name like concat(?,'%')";

    @Override
    public RuntimeResource getRuntimeResourceById(String id) {
        return runtimeResourceDao.get(GET_RUNTIMERESOURCE_BY_ID, new Object[]{id});
    }

    @Override
    public List<RuntimeDataModel> listDataModelByResId(String visualId) {
        return dataModelDao.list(LIST_DATAMODEL_BY_RESOURCE_ID, new Object[]{visualId});
    }

    @Override
    public List<RuntimeUpload> listImageByIds(List<String> ids) {
        // Example: three ids give the clause id in (?,?,?), and the ids are bound in list order.
        String[] ph=new String[ids.size()];
        Arrays.fill(ph, "?");
        return uploadDao.list(LIST_RUNTIMEUPLOAD_BY_IDS.replace("#replace#", StringUtils.join(ph, ",")), ids.toArray());
    }

    @Override
    public void saveMyAnalyzeResource(TempoResource visual) {
        analyzeResourceDao.save(visual);
    }

    @Override
    public void saveMyAnalyzeUpload(SceneUpload u) {
        analyzeUploadDao.save(u);
    }

    @Override
    public void saveMyAnalyzeDataModel(DataModel m) {
        analyzeDataModelDao.save(m);
    }

    @Override
    public RuntimeResource getRuntimeResourceByCode(String code) {
        return runtimeResourceDao.get(GET_RUNTIMERESOURCE_BY_CODE, new Object[]{code});
    }

    @Override
    public List<RuntimeDataModel> listDataModelNoDatasetId(String visualId) {
        // This first query loads the visual's direct children other than datasets; the loop then
        // collects the ids of the children whose type is datasource.
        List<RuntimeDataModel> models =dataModelDao.list(LIST_DATAMODEL_BY_TYPE_NOT_DATASET, new Object[]{visualId});
        List<String> datasourceIds=new ArrayList<String>();
        for(RuntimeDataModel m:models){
            if("datasource".equals(m.getType())){
                datasourceIds.add(m.getId());
            }
        }
        // The second query runs only when at least one datasource was found, which avoids an empty
        // in () clause. Its table rows are appended to the same list, after the direct children.
        if(datasourceIds.size()>0){
            String[] ph=new String[datasourceIds.size()];
            Arrays.fill(ph, "?");
            List<RuntimeDataModel> tables =dataModelDao.list(LIST_DATAMODEL_TABLES_BY_DATASOURCE_ID.replace("#replace#", StringUtils.join(ph, ",")), datasourceIds.toArray());
            models.addAll(tables);
        }
        return models;
    }

    @Override
    public void setPrivilege(String userId, String newAppId) {
        Privilege p=new Privilege();
        // Each call creates a new privilege row with a fresh UUID, so calling it twice for the
        // same user and app adds a second row.
        p.setId(IDGenerator.getUUID());
        p.setObjId(newAppId);
        p.setUserCode(userId);
        p.setType("1");
        privilegeDao.save(p);
    }

    @Override
    public List<TempoResource> listMyAnalyze(String userId, String rootOrgId) {
        // A null or empty root organization id drops the organization filter, so the author's
        // analyses from every organization are listed.
        return rootOrgId==null||"".equals(rootOrgId)?analyzeResourceDao.list(LIST_MY_ANALYZE_BY_USERID, new Object[]{userId}):
                analyzeResourceDao.list(LIST_MY_ANALYZE_BY_USERID_ORGID, new Object[]{userId, rootOrgId});
    }

    @Override
    public TempoResource queryResource(String id) {
        return analyzeResourceDao.get(LIST_MY_ANALYZE_BY_ID, new Object[]{id});
    }

    @Override
    public String getProjectId(String visualId){
        List<Map<String, Object>> result = analyzeDataModelDao.findByNativeSQLToListMap(GET_PROJECTID_BY_VISUALID, new Object[]{visualId});
        // Only the first returned row is used.
        return (String) result.get(0).get("PARENT_ID");
    }

    @Override
    public List<TempoResource> listMyShare(String rootOrgId) {
        String sql=LIST_MY_SHARE;
        // When approval is enabled for type 1, only rows whose APPROVESTATUS is 2 are listed.
        if(BusinessAudit.isEnableApprove(1)){ //需要开启审批状态；
            sql+= " and R.APPROVESTATUS=2";
        }
        List<Map<String, Object>> res = analyzeResourceDao.findByNativeSQLToListMap(sql, new Object[]{rootOrgId});
        // Rows are mapped by hand into TempoResource objects, and every row gets type scene
        // whatever its TYPE column holds.
        List<TempoResource> resources = new ArrayList<TempoResource>(res.size());
        for(Map<String, Object> m:res){
            TempoResource r =  new TempoResource();
            r.setId((String)m.get("ID"));
            r.setAuthor((String)m.get("AUTHOR"));
            r.setCode((String)m.get("CODE"));
            r.setCreateTime((Date)m.get("CREATETIME"));
            r.setName((String)m.get("NAME"));
            r.setParentId((String)m.get("PARENT_ID"));
            r.setType("scene");
            resources.add(r);
        }
        return resources;
    }

    @Override
    public void removeImageByVisualId(String visualId) {
        analyzeUploadDao.executeNativeSql(REMOVE_IMAGE_BY_VISUAL_ID, new Object[]{visualId});
    }

    @Override
    public void removeDataModelByVisualId(String visualId) {
        // Example: a visual V has a child D (pid V), D has a child T, and T has a child F. The
        // lookup yields [T], so ids = [V, T]. The first delete removes rows whose pid is V or T (D
        // and F), and the second removes T by id. The lookup has to run before the first delete,
        // because its subquery finds grandchildren through the children that delete removes.
        List<Map<String, Object>> tableIds = analyzeDataModelDao
                .findByNativeSQLToListMap(LIST_DATAMODEL_TABLEID_BY_VISUAL_ID, new Object[]{visualId});
        List<String> ids=new ArrayList<String>(tableIds.size()+1);
        ids.add(visualId);
        for (Map<String, Object> m:tableIds){
            ids.add((String)m.get("ID"));
        }
        String[] ph=new String[ids.size()];
        Arrays.fill(ph, "?");
        analyzeDataModelDao.executeNativeSql(REMOVE_DATAMODEL_BY_VISUAL_ID.replace("#replace#", StringUtils.join(ph, ",")), ids.toArray());
        // The delete by id is skipped when no grandchildren were found, since the list then holds
        // only the visual id.
        if (ids.size() > 1) {
            String[] tph = new String[ids.size() - 1];
            Arrays.fill(tph, "?");
            // subList(1, ...) drops the visual id, so only grandchild ids are bound.
            analyzeDataModelDao.executeNativeSql(REMOVE_DATAMODEL_BY_IDS.replace("#replace#", StringUtils.join(tph, ",")), ids.subList(1, ids.size()).toArray());
        }
    }

    @Override
    public void removeReourceById(String visualId) {
        analyzeResourceDao.executeNativeSql(REMOVE_RESOURCE_BY_ID, new Object[]{visualId});
    }

    @Override
    public void removeReourceByCodeDevice(String sceneCode, String device) {
        analyzeResourceDao.executeNativeSql(REMOVE_RESOURCE_BY_CODE_DEVICE, new Object[]{sceneCode, device});
    }

    @Override
    public TempoResource getResourceById(String visualId) {
        return analyzeResourceDao.get(GET_RESOURCE_BY_ID, new Object[]{visualId});
    }

    @Override
    public boolean updateName(String id, String name) {
        // The statement matches on id. It returns true when at least one row was updated, so an id
        // that matches no row gives false.
        return analyzeResourceDao.executeNativeSql(UPDATE_RESOURCENAME_BY_CODE, new Object[]{name, id}) > 0;
    }

    @Override
    public List<String> listSimilarName(User user, String oldName) {
        // Collects the NAME column of each matching row in query order; when nothing matches, the
        // list is empty.
        List<Map<String, Object>> names = analyzeResourceDao.findByNativeSQLToListMap(LIST_SIMILAR_NAME, new Object[]{user.getId(), oldName});
        List<String> result = new ArrayList();
        for(Map<String, Object> n:names){
            result.add((String) n.get("NAME"));
        }
        return result;
    }
}
