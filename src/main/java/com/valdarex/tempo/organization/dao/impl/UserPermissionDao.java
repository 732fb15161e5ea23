/*
 * Supplies the resource and permission data used to check URLs. queryTempoAssign merges
 * TempoAssign entities of types 3, 4, 5, 6 and 100 with system permissions read by native SQL,
 * producing one list. The anonymous lookups match only type '100', while hasGlobalPermission
 * matches a URL of any type. Per-user permissions come as raw maps from the V_TEMPOPERMISSION
 * view.
 */
package com.valdarex.tempo.organization.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IUserPermissionDao;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 用户权限服务dao层
 */
@Repository
public class UserPermissionDao implements IUserPermissionDao{

    private static final String QUERY_ALL_RESOURCES = "   FROM TempoAssign r WHERE r.url IS NOT NULL AND r.type in ('3','4','5','6','100') ";

    private static final String QUERY_HAS_PERMISSION = "FROM TempoAssign r WHERE r.url = ?";

    private static final String QUERY_RESOURCES_ANON = "   FROM TempoAssign r WHERE r.url IS NOT NULL AND r.type = '100'";

    private static final String QUERY_RESOURCES_ISANON = "   FROM TempoAssign r WHERE r.url = ?  AND r.type = '100'";

    /**
     * The join on role code yields one row per matching role, with that role's id returned as
     * OBJID.
     */
    private static final String QUERY_ALL_SYS_PERMISSION = "select p.ID,p.CODE,p.URL,r.ID as OBJID, p.TYPE from pf_tempo_sys_permission p join pf_org_role r on p.obj_code = r.role_code where p.url is not null";

    private static final String QUERY_PERMISSION_BY_USERID = "SELECT V.ID,V.CODE,V.OBJ_ID,V.RESOURCEID,V.TYPE,V.USER_ID,V.USER_NAME  FROM V_TEMPOPERMISSION V WHERE V.USER_ID = ?";

    @Autowired
    private IBaseDao baseDao;

    @Override
    public List<TempoAssign> queryTempoAssign() {
        // The system permissions are appended to this list, so it must be mutable.
        List<TempoAssign> list = baseDao.list(QUERY_ALL_RESOURCES);
        List<Map<String,String>> pers = baseDao.findByNativeSQLToListMap(QUERY_ALL_SYS_PERMISSION);
        // The map keys are the upper-case labels from QUERY_ALL_SYS_PERMISSION. A label read with
        // a different spelling comes back as null.
        for(Map<String, String> per:pers){
            TempoAssign a = new TempoAssign();
            a.setId( per.get("ID"));
            a.setCode(per.get("CODE"));
            a.setUrl(per.get("URL"));
            a.setObjId(per.get("OBJID"));
            a.setType(per.get("TYPE"));
            // Each added system permission is marked "0", since it is built from a flat row rather
            // than a resource tree.
            a.setHasProgeny("0");
            list.add(a);
        }
        return list;
    }

    @Override
    public boolean hasGlobalPermission(String url) {
        // The URL must match exactly, and any type counts. The full list is loaded only to test
        // whether it is empty.
        List<TempoAssign> list = baseDao.list(QUERY_HAS_PERMISSION,new Object[]{url});
        return list.size()>0;
    }

    @Override
    public List<Map<String, String>> queryPermissionByUserId(String userId) {
        List<Map<String, String>> list = baseDao.findByNativeSQLToListMap(QUERY_PERMISSION_BY_USERID,new Object[]{userId});
        return list;
    }

    @Override
    public List<TempoAssign> queryPermissionAnon() {
        List<TempoAssign> list = baseDao.list(QUERY_RESOURCES_ANON);
        return list;
    }

    @Override
    public boolean queryPermissionIsAnon(String url) {
        // True only when a resource with exactly this URL has type '100'. The same URL stored
        // under another type returns false.
        return baseDao.list(QUERY_RESOURCES_ISANON,new Object[]{url}).size()>0;
    }

    public IBaseDao getBaseDao() {
        return baseDao;
    }

    public void setBaseDao(IBaseDao baseDao) {
        this.baseDao = baseDao;
    }
}
