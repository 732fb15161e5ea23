/*
 * Reads design-time resources, data models and uploads that sit under a parent id, and saves,
 * updates or deletes their runtime counterparts, along with publish state, the comment flag,
 * classify rows and subscription rows. Each entity type has its own injected generic DAO, and the
 * only state the methods share is those DAOs. Entity statements are HQL, while the subscription
 * tables and the code/publish-state lookup use native SQL against table names. Methods that take a
 * list build one "?" per value and splice the joined placeholders into the query text, so the
 * values themselves are always sent as bound parameters.
 */
package com.valdarex.tempo.achievemgt.dao.impl;

import com.valdarex.tempo.achievemgt.dao.IAchieveShareDao;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.resource.model.TempoResource;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AchieveShareDao implements IAchieveShareDao{

    private static final String QUERY_RESOURCE_BY_ID = "from TempoResource where id = ?";
    /**
     * The "in (" is left open; queryTempoResourceInCodes appends the placeholders and the closing
     * parenthesis.
     */
    private static final String QUERY_RESOURCE_IN_CODES = "from TempoResource where code in ( ";
    private static final String QUERY_SCENES_BY_THEMEID = "from TempoResource where parentId = ?";
    /**
     * Rows of type 'dataset' are excluded, so only the remaining data model types are returned for
     * a parent.
     */
    private static final String QUERY_DATASOURCE_BY_THEMEID = "from DataModel where pid = ? and type != 'dataset'";
    private static final String QUERY_UPLOAD_BY_THEMEID = " from SceneUpload where pid = ?";
    private static final String QUERY_RUNTIMEDATAMODEL_BY_THEMEID = " from RuntimeDataModel where pid = ?";
    private static final String QUERY_RUNTIME_SCENES_BY_THEMEID = "from RuntimeResource where parentId = ?";
    private static final String QUERY_RUNTIME_BY_ID = "from RuntimeResource where id = ?";

    private static final String UPDATE_TEMPORESOURCE_STATE = "update TempoResource t set t.state = ? where t.id = ?";
    private static final String DELETE_RESOURCE_BY_ID = "delete RuntimeResource where id = ?";
    private static final String DELETE_RESOURCE_BY_PID = "delete RuntimeResource where parentId=?";
    /**
     * "#replace#" marks where the list-based methods put their comma-joined "?" placeholders, for
     * example "?,?,?" for three codes.
     */
    private static final String DELETE_RESOURCE_IN_CODES = "delete RuntimeResource where code in (#replace#)";

    private static final String DELETE_DATAMODEL_BY_PID = "delete RuntimeDataModel where pid = ? ";
    /**
     * Ends at "where"; removeRuntimeDataModelByPids appends one or more or-joined "pid in (...)"
     * groups.
     */
    private static final String DELETE_DATAMODEL_BY_PIDS = "delete RuntimeDataModel where ";
    private static final String DELETE_UPLOAD_BY_PID = "delete RuntimeUpload where pid = ?";

    private static final String UPDATE_RR_PUBLISH_BY_ID = "update RuntimeResource t set t.publishState = ? where t.id = ?";
    private static final String UPDATE_RR_PUBLISH_IN_CODE = "update RuntimeResource t set t.publishState = ? where t.code in (#replace#)";

    private static final String QUERY_RUNTIME_RESOURCE_IN_CODES = "from RuntimeResource where code in (#replace#) ";

    private static final String DELETE_ACHIEVET_RESOURCE_BY_ID = "delete ClassifyInfo where id=?";
    private static final String DELETE_ACHIEVET_RESOURCE_IN_IDS = "delete ClassifyInfo where id in (#replace#)";
    private static final String DELETE_ACHIEVET_RESOURCE_BY_PID="delete ClassifyInfo where parent_id=?";
    /**
     * Send rows are matched through their parent subscribe row's code, so they must be deleted
     * while those subscribe rows still exist.
     */
    private static final String DELETE_SUBSCRIBESEND_BY_CODES = "delete from pf_tempo_subscribesend where exists(select id from pf_tempo_subscribe sub where  sub.id = subscribeid and sub.code in (#replace#))";
    private static final String DELETE_SUBSCRIBE_BY_CODES = "delete from pf_tempo_subscribe where code in(#replace#)";
    /**
     * The CODE and PUBLISHSTATE aliases become the keys of the maps that queryRRBycodes returns.
     */
    private static final String QUERY_RR_BY_CODES = "SELECT T.CODE AS CODE,T.PUBLISHSTATE AS PUBLISHSTATE FROM PF_TEMPO_RUNTIME_RESOURCE T WHERE T.CODE IN (#replace#)";
    private static final String UPDATE_RR_PUBLISH_ENABLECOMMENT_BY_CODE = "update RuntimeResource t set t.enableComment = ? where t.code = ?";

    @Autowired
    private IBaseDao<TempoResource, Serializable> baseResourceDao;

    @Autowired
    private IBaseDao<DataModel, Serializable> baseDataModelDao;

    @Autowired
    private IBaseDao<SceneUpload, Serializable> baseSceneUploadDao;

    @Autowired
    private IBaseDao<RuntimeDataModel, Serializable> baseRDataModelDao;

    @Autowired
    private IBaseDao<RuntimeResource, Serializable> baseRuntimeResourceDao;

    @Autowired
    private IBaseDao<RuntimeUpload, Serializable> baseRuntimeUploadDao;

    @Override
    public TempoResource queryTempoResourceById(String id){
        return baseResourceDao.get(QUERY_RESOURCE_BY_ID, id);
    }

    @Override
    public List<TempoResource> queryScenesByThemeId(String pid) {
        return baseResourceDao.list(QUERY_SCENES_BY_THEMEID, pid);
    }

    @Override
    public List<DataModel> queryDataModelByPid(String pid) {
        return baseDataModelDao.list(QUERY_DATASOURCE_BY_THEMEID, pid);
    }

    @Override
    public List<RuntimeDataModel> queryRuntimeDataModelByThemeId(String pid) {
        return baseRDataModelDao.list(QUERY_RUNTIMEDATAMODEL_BY_THEMEID, pid);
    }

    @Override
    public List<SceneUpload> queryUploadsByThemeId(String pid) {
        return baseSceneUploadDao.list(QUERY_UPLOAD_BY_THEMEID, pid);
    }

    @Override
    public boolean editTempoResourceState(int state, String id) {
        // Returns true only if at least one row's state changed, so an unknown id yields false.
        return baseResourceDao.update(UPDATE_TEMPORESOURCE_STATE, state, id)>0;
    }

    @Override
    public RuntimeUpload saveRuntimeUpload(RuntimeUpload runtimeUpload) {
        return baseRuntimeUploadDao.save(runtimeUpload);
    }

    @Override
    public RuntimeResource saveRuntimeResource(RuntimeResource runtimeResource) {
        // On Oracle the thumbnail is written by a separate update after the entity is saved
        if (baseRuntimeResourceDao.getDialectString().toLowerCase().indexOf("oracle") > -1) {
            // The thumbnail is held aside so the entity is first inserted without it; the save
            // also gives the entity the id that the later update needs.
            byte[] thumb = runtimeResource.getThumb();
            runtimeResource.setThumb(null);
            baseRuntimeResourceDao.save(runtimeResource);
            // A null or zero-length thumbnail is not written back, so in that case the returned
            // entity keeps a null thumb, not an empty array.
            if (thumb != null && thumb.length > 0){
                runtimeResource.setThumb(thumb);
                baseRuntimeResourceDao.update("update RuntimeResource set thumb = ? where id = ?", thumb, runtimeResource.getId());
            }
            return runtimeResource;
        } else {
            // On other dialects the thumbnail is stored in the same save as the rest of the
            // entity.
            return baseRuntimeResourceDao.save(runtimeResource);
        }
    }

    @Override
    public RuntimeDataModel saveRuntimeDataModel(RuntimeDataModel runtimeDataModel) {
        return baseRDataModelDao.save(runtimeDataModel);
    }

    @Override
    public boolean removeRuntimeResourceById(String id) {
        return baseResourceDao.delete(DELETE_RESOURCE_BY_ID, id) > 0;
    }

    @Override
    public boolean removeRuntimeResourceByPid(String pid) {
        return baseResourceDao.delete(DELETE_RESOURCE_BY_PID, pid) > 0;
    }

    @Override
    public boolean removeRuntimeDataModelByPid(String pid) {
        return baseRDataModelDao.delete(DELETE_DATAMODEL_BY_PID, pid) > 0;
    }

    @Override
    public boolean removeRuntimeDataModelByPids(List<String> pids) {
    	 // A null or empty list deletes nothing and still reports true.
    	 if (pids != null && pids.size() > 0) {
             StringBuffer sql = new StringBuffer(DELETE_DATAMODEL_BY_PIDS);
             // Split the ids into groups of at most 999 per "in" clause
             List<Set<String>> list = new ArrayList<>();
             Set<String> sets = new HashSet<>();
             for (int i = 0; i < pids.size(); i++) {
            	 // A new group starts at indexes 999, 1998 and so on. With 2000 pids this gives
            	 // groups of 999, 999 and 2, and the statement becomes "pid in (999 ?) or pid in
            	 // (999 ?) or pid in (?,?)".
            	 if (i % 999 == 0 && i != 0) {
            		 list.add(sets);
            		 sets = new HashSet<>();
            	 }
            	 // The groups are HashSets, so a pid repeated within one group is kept only once.
            	 // The placeholder count below comes from the set size, so it still matches the
            	 // parameters.
            	 sets.add(pids.get(i));
             }
             list.add(sets);
             List<String> params = new ArrayList<>();
             for (int i = 0; i < list.size(); i++) {
                 // Parameters are appended from the same set that the placeholder loop sizes, so
                 // the order of values lines up with the order of "?" in the statement.
                 params.addAll(list.get(i));
                 sql.append(" pid ");
                 sql.append(" in ");
                 sql.append(" ( ");
                 for (int j = 0; j < list.get(i).size(); j++) {
                     sql.append("?");
                     if (j != list.get(i).size() - 1) {
                         sql.append(",");
                     }
                 }
                 sql.append(" ) ");
                 if (i != list.size() - 1) {
                     sql.append(" or ");
                 }
             }
             // Returns true when at least one row across all groups was removed.
             return baseRDataModelDao.delete(sql.toString(), params.toArray()) > 0;
         }
    	 return true;
    }

    @Override
    public boolean removeRuntimeUploadByPid(String pid) {
        return baseRuntimeUploadDao.delete(DELETE_UPLOAD_BY_PID, pid) > 0;
    }

    @Override
    public boolean removeAchieveResourceById(String id){
        return baseResourceDao.delete(DELETE_ACHIEVET_RESOURCE_BY_ID, id) > 0;
    }
    @Override
    public boolean removeAchieveResourceByPid(String pid){
        return baseResourceDao.delete(DELETE_ACHIEVET_RESOURCE_BY_PID, pid)>0;
    }
    @Override
    public void removeSubscribeById(String id) {
        // Gathers the codes of every runtime resource whose parent is this id. The id itself is
        // also added as a code, so both the parent's subscriptions and those of its children are
        // removed.
        List<RuntimeResource> rs = baseRuntimeResourceDao.list(QUERY_RUNTIME_SCENES_BY_THEMEID, id);
        List<String> ids = new ArrayList<>(rs.size() + 1);
        ids.add(id);
        for (RuntimeResource r: rs) {
            ids.add(r.getCode()); 
        }
        List<String> pars = new ArrayList<>(ids.size());
        for (int i = 0;i < ids.size(); i++) {
            pars.add("?");
        }
        // Send rows go first because their delete finds its targets through the subscribe rows. If
        // the subscribe rows were deleted first, the exists check would match nothing and the send
        // rows would remain.
        baseResourceDao.executeNativeSql(DELETE_SUBSCRIBESEND_BY_CODES.replace("#replace#", StringUtils.join(pars, ",")), ids.toArray());
        baseRDataModelDao.executeNativeSql(DELETE_SUBSCRIBE_BY_CODES.replace("#replace#", StringUtils.join(pars, ",")), ids.toArray());
    }

    @Override
    public List<TempoResource> queryTempoResourceInCodes(List<String> codes) {
        // A null or empty list returns an empty list without querying, since an empty "in ()"
        // would not form a usable statement.
        if (codes == null || codes.size() == 0){
            return new ArrayList<>();
        }
        String[] s = new String[codes.size()];
        Object[] param = new Object[codes.size()];
        for (int i = 0; i < param.length; i++) {
            param[i] = codes.get(i);
            s[i] = "?";
        }
        // Three codes produce "from TempoResource where code in ( ?,?,?)". The list is not split
        // into groups, unlike removeRuntimeDataModelByPids.
        return baseResourceDao.list(QUERY_RESOURCE_IN_CODES + StringUtils.join(s, ",") + ")", param);
    }

	@Override
	public void deleteSubscribeInCodes(List<String> codes) {
		// Does nothing for a null or empty list. Otherwise it keeps the same send-then-subscribe
		// order as removeSubscribeById.
		if (codes != null && codes.size() != 0) {
			List<String> pars = new ArrayList<>(codes.size());
			for (int i = 0;i < codes.size(); i++) {
				pars.add("?");
			}
			baseResourceDao.executeNativeSql(DELETE_SUBSCRIBESEND_BY_CODES.replace("#replace#", StringUtils.join(pars, ",")), codes.toArray());
			baseRDataModelDao.executeNativeSql(DELETE_SUBSCRIBE_BY_CODES.replace("#replace#", StringUtils.join(pars, ",")), codes.toArray());
		}
	}
	@Override
    public boolean deleteAchieveResourceInIds(List<String> ids) {
        // A null or empty list deletes nothing and returns true. Otherwise the result is true only
        // when at least one classify row was removed.
        if (ids != null && ids.size() != 0) {
        	List<String> pars = new ArrayList<>(ids.size());
        	for (int i = 0;i < ids.size();i++) {
        		pars.add("?");
        	}
        	return baseResourceDao.delete(DELETE_ACHIEVET_RESOURCE_IN_IDS.replace("#replace#", StringUtils.join(pars, ",")), ids.toArray()) > 0;
        } 
        return true;
    }
	@Override
    public boolean removeRuntimeResourceInCodes(List<String> codes) {
        // Same contract as deleteAchieveResourceInIds: true for an empty input, otherwise true
        // only when some row was deleted.
        if (codes != null && codes.size() != 0) {
        	List<String> pars = new ArrayList<>(codes.size());
        	for (int i = 0;i < codes.size(); i++) {
        		pars.add("?");
        	}
        	int num = baseResourceDao.delete(DELETE_RESOURCE_IN_CODES.replace("#replace#", StringUtils.join(pars, ",")), codes.toArray());
            return num > 0;
        }
        return true;
    }

    @Override
    public boolean updateRuntimeResourcePublishStateById(String publishState, String id) {
        return baseRuntimeResourceDao.update(UPDATE_RR_PUBLISH_BY_ID, publishState, id) > 0;
    }

    @Override
    public boolean updateRuntimeResourcePublishStateByCode(String publishState, List<String> codes) {
        if (codes != null && codes.size() != 0) {
            List<String> pars = new ArrayList<>(codes.size());
            for (int i = 0;i < codes.size();i++) {
                pars.add("?");
            }
            // The publish state must come first because its "?" comes before the code
            // placeholders. For codes [a, b] the parameters are [state, a, b].
            List<String> param = new ArrayList<>();
            param.add(publishState);
            param.addAll(codes);
            // Runs as native SQL against the table name rather than through the RuntimeResource
            // entity, and reports true when the statement returns a count above zero.
            return baseRuntimeResourceDao.executeNativeSql("update PF_TEMPO_RUNTIME_RESOURCE t set t.PUBLISHSTATE = ? where t.code in (#replace#)".replace("#replace#", StringUtils.join(pars, ",")), param.toArray()) > 0;
        }
        return true;
    }

    @Override
    public RuntimeResource getRuntimeById(String id) {
        return baseRuntimeResourceDao.get(QUERY_RUNTIME_BY_ID, id);
    }
    
    @Override
    public List<RuntimeResource> queryRuntimeByPid(String parentId){
        return baseRuntimeResourceDao.list(QUERY_RUNTIME_SCENES_BY_THEMEID,parentId);
    }

    @Override
    public List<Map<String, Object>> queryRRBycodes(Set<String> codes) {
        // A null or empty set returns an empty list without querying.
        if (codes == null || codes.size() == 0){
            return new ArrayList<>();
        }
        List<String> pars = new ArrayList<>(codes.size());
        for (int i = 0;i < codes.size(); i++) {
            pars.add("?");
        }
        // The set is iterated once by toArray. Every placeholder is the same "?", so the number of
        // placeholders matches the number of codes whatever order the set yields them in.
        return baseRuntimeResourceDao.findByNativeSQLToListMap(QUERY_RR_BY_CODES.replace("#replace#", StringUtils.join(pars, ",")), codes.toArray());
    }

    @Override
    public List<RuntimeResource> queryRuntimeResourceInCodes(List<String> queryCodes) {
        // A null list throws NullPointerException here, and no empty-list guard is applied before
        // the query is built.
        String[] pars = new String[queryCodes.size()];
        // Every slot is filled with "?", so two codes give "code in (?,?)".
        Arrays.fill(pars, "?");
        String sql = QUERY_RUNTIME_RESOURCE_IN_CODES.replace("#replace#", StringUtils.join(pars, ","));
        return baseRuntimeResourceDao.list(sql, queryCodes.toArray());
    }

    @Override
    public boolean updateEnableComment(String enableComment, String id) {
        // The second argument is matched against the code column, not the id. Because the check is
        // ">= 0", the result is true even when no row matched.
        return baseRuntimeResourceDao.update(UPDATE_RR_PUBLISH_ENABLECOMMENT_BY_CODE, new String[]{enableComment, id}) >= 0;
    }

}
