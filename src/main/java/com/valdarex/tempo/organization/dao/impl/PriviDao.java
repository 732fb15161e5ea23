/*
 * Reads and writes privilege records that tie a user code to an object id, through the injected
 * IBaseDao. Inserts and updates pass the entity straight through. Lookups run either native SQL
 * that joins user, organization-user and department tables, or object queries on Privilege.
 * Deletes report success as a boolean. Each call builds a parameter array whose order matches the
 * placeholders in its query.
 */
package com.valdarex.tempo.organization.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IPriviDao;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PriviDao implements IPriviDao {

    /**
     * Native SQL. The display NAME falls back to the account's USER_NAME when no organization user
     * is linked. The second parameter leaves that user code out of the result.
     */
    private final static String FIND_BY_PRO_ID = " SELECT PV.ID,PV.USERCODE AS CODE,CASE WHEN U.NAME IS NULL THEN UI.USER_NAME ELSE U.NAME END AS NAME,PV.OBJID,PV.TYPE FROM PF_USER_INFO UI LEFT JOIN PF_ORG_USER U" +
            "	ON UI.USER_ID = U.ID LEFT JOIN  PF_TEMPO_PRIVILEGE PV  ON PV.USERCODE = UI.ID" +
            " WHERE PV.OBJID = ? AND PV.USERCODE != ?";

    private final static String DELETE_BY_USER_OBJ = "	delete from Privilege where userCode=? and objId = ?";

    private final static String DELETE_BY_ID = "	delete from Privilege where id = ?";

    private final static String DELETE_BY_OBJID = " delete from Privilege where objid = ?";

    /**
     * Native table names: removes one user's privileges on every resource whose parent_id is the
     * given project id.
     */
    private final static String DELETE_BY_PROJECT_ID = "	delete from pf_tempo_privilege where usercode = ? and objid in" +
            "(select id from pf_tempo_resource where parent_id = ?)";

    /**
     * Returns code, name and department name for users holding a privilege of the given TYPE on
     * the object, leaving out the given user code.
     */
    private final static String FIND_ALL_USER_BY_PROJECTID = "SELECT UI.ID AS CODE,U.NAME,D.NAME AS DEPTNAME FROM  PF_USER_INFO UI LEFT JOIN PF_ORG_USER U ON " +
            "UI.USER_ID =U.ID LEFT JOIN PF_ORG_DEPARTMENT D ON U.DEPT_ID = D.ID LEFT JOIN PF_TEMPO_PRIVILEGE  PV " +
            "ON UI.ID = PV.USERCODE WHERE PV.OBJID = ? AND PV.TYPE=? AND PV.USERCODE != ?";

    private static final String FIND_ALL_BY_OBJID = "	from Privilege where objid = ? ";

    @Autowired
    private IBaseDao basedao;

    @Override
    public Privilege insert(Privilege privilege) {
        return (Privilege) basedao.save(privilege);
    }

    @Override
    public Privilege update(Privilege privilege) {
        return (Privilege) basedao.update(privilege);
    }

    @Override
    public List<Map<String, Object>> queryPrivisByProjectId(String id, String userCode) {
        return basedao.findByNativeSQLToListMap(FIND_BY_PRO_ID,new Object[]{id,userCode});
    }


    /**
     * True only when at least one row was removed, so a pair that has no privilege yields false
     * rather than an error.
     */
    @Override
    public boolean deleteByUserAndObj(String userCode, String resourceId) {
        return basedao.delete(DELETE_BY_USER_OBJ,new Object[]{userCode,resourceId})>0;
    }

    @Override
    public boolean deleteById(String id) {
        return basedao.delete(DELETE_BY_ID,new Object[]{id})>0;
    }

    @Override
    public boolean deleteByObjId(String objId) {
        return basedao.delete(DELETE_BY_OBJID,new Object[]{objId})>0;
    }

    /**
     * The parameter order is userCode, then projectId, matching the usercode and parent_id
     * placeholders in the statement.
     */
    @Override
    public boolean deleteResourcePrivi(String userCode, String projectId) {
        return basedao.delete(DELETE_BY_PROJECT_ID,new Object[]{userCode,projectId})>0;
    }

    @Override
    public List<Map<String, Object>> queryPrivisUserByProjectId(String projectId, String type, String userCode) {
        return basedao.findByNativeSQLToListMap(FIND_ALL_USER_BY_PROJECTID,new Object[]{projectId,type,userCode});
    }

    @Override
    public List<Privilege> getPriviByObjId(String objId) {
        return basedao.list(FIND_ALL_BY_OBJID,new Object[]{objId});
    }

    @Override
    public List<TempoAssign> queryTempoAssignByParams(Map<String, Object> params) {
        // The always-true "1 = 1" lets every filter start with AND. A null or empty map therefore
        // runs the query with no filters.
        StringBuffer query = new StringBuffer("	from Privilege where 1 = 1 ");
        List list = new ArrayList();
        if (params != null && params.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> obj = iterator.next();
                String key = obj.getKey();
                // keys are written into the query text, so only plain property names are accepted
                if (key != null && !key.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    throw new IllegalArgumentException("Invalid property name: " + key);
                }
                // Each key and its value are added in the same iteration, so placeholders and
                // parameters stay aligned. For example, {type="3", objId="p1"} gives "... AND type
                // = ? AND objId = ?" with ["3","p1"], in the map's iteration order.
                query.append(" AND " + key + " = ?");
                list.add(obj.getValue());
            }
        }
        List<TempoAssign> tempoAssignList=basedao.list(query.toString(), list.toArray());
        return tempoAssignList;
    }


}
