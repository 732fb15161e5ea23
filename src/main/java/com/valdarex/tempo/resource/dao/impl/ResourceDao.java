/*
 * Reads and writes resources by building HQL or native SQL from the string constants below, adding
 * optional clauses and growing a positional parameter array so it matches the placeholders in
 * order. Queries that return entities or column maps go through basedao; queries that select only
 * ids go through basedao1. When a "visual" or "mining" resource is saved with a null or empty
 * name, saveTempoResource first asks getMaxNameNum for the next free numbered name under the same
 * parent. The only state is the two injected DAOs.
 */
package com.valdarex.tempo.resource.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.resource.dao.IResourceDao;
import com.valdarex.tempo.resource.model.TempoResource;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * @ClassName: ResourceDao
 */
@Repository
public class ResourceDao implements IResourceDao {

    private static final String QUERY_SCENE_BYID = "from TempoResource t where t.id = ?";
    private static final String UPDATE_CONTENT = "update TempoResource t set t.content = ? where t.id = ?";
    private static final String UPDATE_NAME = "update TempoResource t set t.name = ? where t.id = ?";
    private static final String QUERY_RESOURCE_BY_PARENTID = "from TempoResource t where t.parentId=?";
    private static final String DELETE_RESOURCE_BY_ID = " delete from TempoResource t where t.id=?";
    private static final String DELETE_RESOURCE_BY_PARENTID = " delete from TempoResource t where t.parentId=?";
    private static final String QUERY_RESOURCE_ORDER_BY_CREATETIME_DESC2 = " order by t.createTime desc";
    private static final String STORY_NAME_PREFIX = "我的可视化";
    private static final String MINING_NAME_PREFIX = "我的挖掘";
    /**
     * Takes three parameters: the SUBSTR start position (prefix length plus one, so only the text
     * after the prefix comes back), the parent id, and a LIKE pattern. The pattern puts % on both
     * sides of the prefix, so the returned suffix may not be a number.
     */
    private static final String QUERY_MAX_NAME_STORY = "SELECT SUBSTR(NAME,?) AS MAXNAME FROM PF_TEMPO_RESOURCE WHERE PARENT_ID=? AND NAME LIKE ? ";
    private static final String QUERY_RESOURCE_BY_NAME = "from TempoResource t where t.name =?";
    private static final String QUERY_VISUAL_RESOURCE_BY_NAME = "from TempoResource t where t.name =? and t.parentId=? and t.type=? ";
    /**
     * Takes three parameters in order: the current user code compared in the CASE, the user code
     * for the privilege subquery, and the resource id. PRIVITYPE is an empty string unless the
     * joined privilege row belongs to the first user code.
     */
    private static final String QUERY_SQL_RESOURCE = " SELECT R.ID,R.AUTHOR,R.DESCRIPTION,R.PARENT_ID,R.CREATETIME,R.STATE,R.NAME,R.TYPE,R.ENABLE_ES,R.ROOTORGID,R.IS_MYANALYZE,P.USERCODE,U.NAME AS USERNAME,	CASE WHEN  P.USERCODE != ? THEN ''ELSE P.TYPE END AS PRIVITYPE, R.PROVISIONAL FROM  PF_TEMPO_RESOURCE R LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN(SELECT * FROM PF_TEMPO_PRIVILEGE WHERE USERCODE = ?) P ON R.ID = P.OBJID WHERE R.ID=?";
    /**
     * Takes the same two user-code parameters as QUERY_SQL_RESOURCE, then the parent id. Rows
     * whose IS_MYANALYZE is set to anything other than '0' are left out.
     */
    private static final String QUERY_ALL_RESOURCE = " SELECT R.ID,R.AUTHOR,R.DESCRIPTION,R.PARENT_ID,R.CREATETIME,R.STATE,R.NAME,R.TYPE,P.USERCODE,U.NAME AS USERNAME,R.ENABLE_ES,R.ROOTORGID,	CASE WHEN  P.USERCODE != ? THEN ''ELSE P.TYPE END AS PRIVITYPE FROM  PF_TEMPO_RESOURCE R LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN(SELECT * FROM PF_TEMPO_PRIVILEGE WHERE USERCODE = ?) P ON R.ID = P.OBJID WHERE R.PARENT_ID=? AND ( R.IS_MYANALYZE IS NULL OR R.IS_MYANALYZE = '0') ";
    private static final String QUERY_RESOURCE_ORDER_BY_CREATETIME_DESC = " ORDER BY R.CREATETIME DESC";
    private static final String QUERY_RESOURCE_ORDER_BY_NAME = " ORDER BY R.NAME DESC";
    private static final String QUERY_RESOURCE_ORDER_BY_AUTHOR = " ORDER BY R.USER_NAME DESC";
    /**
     * Because T.USERCODE = ? sits in the WHERE clause, a project with no privilege row for the
     * given user returns no row at all.
     */
    private static final String GET_PROJECT_INFO_BY_ID = "SELECT P.CREATETIME,P.ID, P.NAME,P.DESCR,P.AUTHOR ,U.NAME AS USERNAME,P.MODIFYTIME,T.TYPE FROM  PF_TEMPO_PROJECT P LEFT JOIN PF_USER_INFO UI ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN ( SELECT P.OBJID,P.USERCODE,P.TYPE FROM PF_TEMPO_PRIVILEGE P LEFT JOIN PF_USER_INFO UI ON P.USERCODE = UI.ID) T	ON P.ID = T.OBJID WHERE P.ID =? AND T.USERCODE = ?";
    /**
     * #replace# is swapped at call time for one "?" per code, joined by commas.
     */
    private static final String LIST_RESOURCES_BY_CODES_DEVICE = "from TempoResource where code in(#replace#) and device = ?";
    private static final String LIST_RESOURCEIDS_BY_CODES_DEVICE = "select id from TempoResource where code in(#replace#) and device = ? and parentId = ?";
    private static final String LIST_ALL_SCENES = "from TempoResource where type = 'scene'";
    private static final String QUERY_SCENE_BY_CODE_DEVICE = "from TempoResource where code = ? and device = ? and parentId = ?";
    /**
     * Typed to TempoResource and used for every entity, count, update and map query.
     */
    @Autowired
    private IBaseDao<TempoResource, Long> basedao;
    /**
     * Typed to String and used only for queries that select a single id column.
     */
    @Autowired
    private IBaseDao<String, Long> basedao1;

    @Override
    public List<TempoResource> queryResourceByParentId(String parentId, String type) {
        // When type is blank (null, empty or whitespace), the type filter is skipped. Otherwise
        // type is matched with LIKE, so any wildcards in it take effect.
        StringBuffer queryResource = new StringBuffer(QUERY_RESOURCE_BY_PARENTID);
        Object[] queryParams = { parentId };
        if (StringUtils.isNotBlank(type)) {
            queryResource.append(" and t.type like ? ");
            queryParams = ArrayUtils.add(queryParams, type);
        }
        queryResource.append(QUERY_RESOURCE_ORDER_BY_CREATETIME_DESC2);
        return basedao.list(queryResource.toString(), queryParams);
    }

    @Override
    public List<Map<String, Object>> queryResource(String parentId, String type, String sortType, String currentUserCode) {
        StringBuffer queryResource = new StringBuffer(QUERY_ALL_RESOURCE);
        // The user code appears twice to fill the CASE placeholder and the privilege subquery
        // placeholder, followed by the parent id.
        Object[] queryParams = { currentUserCode, currentUserCode, parentId };
        if (StringUtils.isNotBlank(type)) {
            queryResource.append(" AND R.TYPE LIKE ? ");
            queryParams = ArrayUtils.add(queryParams, type);
        }
        // Null or empty sortType defaults to newest first. "0", "1" and "2" pick creation time,
        // name or author ordering. Any other value, for example "3", appends no ORDER BY.
        if(null!=sortType && !"".equals(sortType)){
            if(sortType.equals("0")){
                queryResource.append(QUERY_RESOURCE_ORDER_BY_CREATETIME_DESC);
            }
            if(sortType.equals("1")){
                queryResource.append(QUERY_RESOURCE_ORDER_BY_NAME);
            }
            if(sortType.equals("2")){
                queryResource.append(QUERY_RESOURCE_ORDER_BY_AUTHOR);
            }
        }else{
            queryResource.append(QUERY_RESOURCE_ORDER_BY_CREATETIME_DESC);
        }
        // The alias array names the thirteen selected columns in SELECT order and gives the keys
        // of each returned map.
        return basedao.findByNativeSQLWithAlias(queryResource.toString(), queryParams, new String[] { "ID", "AUTHOR",
                "DESCRIPTION", "PARENT_ID", "CREATETIME", "STATE", "NAME", "TYPE", "USERCODE", "USERNAME",
                "ENABLE_ES", "ROOTORGID", "PRIVITYPE" });
    }

    @Override
    public boolean updateContent(TempoResource resource) {
        // Returns true only if at least one row was updated, so an unknown id gives false.
        return basedao.update(UPDATE_CONTENT, new Object[] { resource.getContent(), resource.getId() }) > 0;
    }

    @Override
    public boolean updateName(String name, String pid) {
        // The pid argument is matched against t.id, so it must be the id of the resource being
        // renamed.
        return basedao.update(UPDATE_NAME, new Object[] { name, pid }) > 0;
    }

    @Override
    public boolean deleteResource(String resourceId) {
        return basedao.delete(DELETE_RESOURCE_BY_ID, new Object[] { resourceId }) > 0;
    }
    @Override
    public boolean deleteResourceByParentId(String resourceId) {
        // Deletes every resource whose parentId equals the argument and returns true if any row
        // was removed.
        return basedao.delete(DELETE_RESOURCE_BY_PARENTID, new Object[] { resourceId }) > 0;
    }

    @Override
    public TempoResource getResourceById(String id) {
        // Returns the first match, or null when the list is null or empty.
        List<TempoResource> list = basedao.list(QUERY_SCENE_BYID, new Object[] { id });
        if (list == null || list.size() == 0)
            return null;
        return list.get(0);
    }

    @Override
    public TempoResource saveTempoResource(TempoResource resource) {
        // The empty first element only reserves slot 0. getMaxNameNum overwrites it in place with
        // the SUBSTR start position, and slot 1 holds the parent id.
        Object[] params = { "" };
        params = ArrayUtils.add(params, resource.getParentId());
        // A generated name is used only when the name is null or exactly empty, so a
        // whitespace-only name is kept as given.
        if (("visual".equals(resource.getType()) || ("mining".equals(resource.getType())))
                && (resource.getName() == null || "".equals(resource.getName()))) {
            String name = getMaxNameNum(resource.getType(), params);
            resource.setName(name);
        }
        TempoResource re  = basedao.save(resource);
        return re;
    }

    @Override
    public byte[] getThumb(String id) {
        String hql = "from TempoResource where id=?";
        Object[] params = new Object[]{id};
        // An unknown id gives an empty array. A found resource returns its thumb as stored, which
        // may be null.
        byte[] b = new byte[]{};
        TempoResource resource = basedao.get(hql,params);
        if(resource == null) return b;
        b = resource.getThumb();
        return b;
    }

    private String getMaxNameNum(String type, Object[] params) {
        Map<String, String> map = new HashMap<String, String>();
        String name = "";
        if ("visual".equals(type) || ("mining".equals(type))) {
            String name1 = "";
            if ("visual".equals(type)) {
                // Setting the start to one past the prefix length makes SUBSTR drop the prefix.
                // For a name made of the prefix followed by "7", the query returns "7".
                params[0] = STORY_NAME_PREFIX.length() + 1;
                name = STORY_NAME_PREFIX;
            } else if ("mining".equals(type)) {
                params[0] = MINING_NAME_PREFIX.length() + 1;
                name = MINING_NAME_PREFIX;
            }
            name1 = "%" + name + "%";
            params = ArrayUtils.add(params, name1);
            List<Map<String, Object>> list = basedao.findByNativeSQLToListMap(QUERY_MAX_NAME_STORY, params);
            List<Integer> order = new ArrayList<Integer>();
            Object maxName = "";
            // Each suffix is parsed as an integer, and null or non-numeric suffixes count as 0.
            // For suffixes "2", "10" and "x" the sorted list is 0,2,10, so the name becomes prefix
            // plus "11". With no matching rows it becomes prefix plus "1".
            if (list.size() > 0) {
                for (Map m : list) {
                    maxName = m.get("MAXNAME");
                    try {
                        order.add(Integer.valueOf(maxName == null ? "0" : maxName.toString()));
                    } catch (Exception e) {
                        order.add(0);
                    }
                }
                Collections.sort(order);
                // Sorting ascending makes the last element the largest suffix.
                name = name + (order.get(order.size() - 1) + 1);
            } else {
                name = name + 1;
            }
        }
        return name;
    }

    @Override
    public long countResourceByName(String name, String id, String pid) {
        // The name must match exactly. A non-blank pid limits the count to that parent, and a
        // non-blank id leaves out the row with that id.
        StringBuffer queryResource = new StringBuffer(QUERY_RESOURCE_BY_NAME);
        Object[] params = { name };
        if (StringUtils.isNotBlank(pid)) {
            queryResource.append(" and t.parentId = ?");
            params = ArrayUtils.add(params, pid);
        }
        if (StringUtils.isNotBlank(id)) {
            queryResource.append(" and t.id != ?");
            params = ArrayUtils.add(params, id);
        }
        return basedao.count(queryResource.toString(), params);
    }

    @Override
    public List<Map<String, Object>> listMap(Object[] params) {
        return basedao.findByNativeSQLWithAlias(
                QUERY_SQL_RESOURCE,
                params,
                new String[] { "ID", "AUTHOR", "DESCRIPTION", "PARENT_ID", "CREATETIME", "STATE", "NAME", "TYPE",
                        "ENABLE_ES", "ROOTORGID", "IS_MYANALYZE", "USERCODE", "USERNAME", "PRIVITYPE", "PROVISIONAL" });
    }

    @Override
    public List<TempoResource> getByName(Map<String,Object> param) {
        // The map values are cast to String, so a non-String value under these keys throws
        // ClassCastException.
        String name=(String)param.get("name");
        String id=(String)param.get("id");
        String pid=(String)param.get("pid");
        String type=(String)param.get("type");
        // A missing type key, or a null value, falls back to "visual".
        if(null==type){
            type="visual";
        }
        Object[] params = { name,pid,type};
        String sql = QUERY_VISUAL_RESOURCE_BY_NAME;
        // A non-empty id excludes that resource from the result, while an empty string is treated
        // like null.
        if (id != null && !"".equals(id)) {
            sql =sql+  " and t.id != ?";
            params = ArrayUtils.add(params, id);
        }
        return basedao.list(sql,params);
    }
    @Override
    public List<TempoResource> getResourceByPid(String pid) {
        return basedao.list("from TempoResource t where t.parentId=?",new Object[]{pid});
    }

    @Override
    public Map<String, Object> queryProjectById(String id,String userId) {
        // Returns a single column map keyed by the aliases listed, for the project and user pair.
        return basedao.findOneByNativeSQLWithAlias(GET_PROJECT_INFO_BY_ID,
                new Object[] { id,userId },
                new String[]{"CREATETIME", "ID","NAME", "DESCR","AUTHOR", "USERNAME", "MODIFYTIME", "TYPE"});
    }

    @Override
    public List<TempoResource> listResouceByCodesDevice(String[] codes, String device){
        // Builds one placeholder per code. For codes {"a","b"} and device "d", the query becomes
        // code in(?,?) with parameters a, b, d. An empty array leaves in() with no placeholders.
        String[] ps = new String[codes.length];
        Arrays.fill(ps, "?");
        List<String> param = new ArrayList<>(codes.length +1);
        for (int i= 0; i<codes.length; i++) {
            param.add(codes[i]);
        }
        param.add(device);
        return basedao.list(LIST_RESOURCES_BY_CODES_DEVICE.replace("#replace#", StringUtils.join(ps, ",")), param.toArray());
    }

    /**
     * 根据项目id和设备名出获取场景
     * @param id
     * @param device
     * @return
     */
    @Override
    public List<TempoResource> listResourceByPidDevice(String id, String device) {
        // Matches both the parent id and the device exactly.
        String sql = "from TempoResource t where t.parentId=? and device = ?";
      return basedao.list(sql,new Object[]{id,device});
    }

    /**
     * 获取所有场景
     * @return
     */
    @Override
    public List<TempoResource> listAllScene(){
        return basedao.list(LIST_ALL_SCENES);
    }

    @Override
    public List<String> listResourceIdsByPidDevice(String id, String device) {
        // Runs on basedao1 because the result is a list of id strings rather than entities.
        return basedao1.list("select id from TempoResource t where t.parentId=? and device = ?", new Object[]{id, device});
    }

    @Override
    public TempoResource querySceneByCodeDevice(String code, String device, String pid) {
        // Returns a single entity for the code, device and parent id triple.
        return basedao.get(QUERY_SCENE_BY_CODE_DEVICE, new Object[]{code, device, pid});
    }

    @Override
    public List<String> listResourceIdsByCodesDevice(String[] codes, String device, String pid) {
        // The placeholders are expanded the same way as in listResouceByCodesDevice. Device and
        // then pid are appended after the codes to match the order of the placeholders in the
        // query.
        String[] ps = new String[codes.length];
        Arrays.fill(ps, "?");
        List<String> param = new ArrayList<>(codes.length+1);
        for (int i= 0; i<codes.length; i++) {
            param.add(codes[i]);
        }
        param.add(device);
        param.add(pid);
        return basedao1.list(LIST_RESOURCEIDS_BY_CODES_DEVICE.replace("#replace#", StringUtils.join(ps, ",")), param.toArray());
    }
}
