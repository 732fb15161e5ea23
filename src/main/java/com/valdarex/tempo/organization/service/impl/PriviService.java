/*
 * Writes and removes privilege rows through priviDao, each tying a user code to an object id (a
 * project or a resource) with a type. When a type "1" privilege is added or updated on a project,
 * the service also inserts one type "1" child row per id in resIds for the same user, so
 * resource-level rows follow the project-level one. deleteCaseCade undoes this by deleting the
 * per-resource rows for each user before deleting the privilege row itself. Queries pass their
 * arguments straight to the DAO.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.organization.dao.IPriviDao;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 管理员权限授予操作 接口 实现类
 */
@Service
public class PriviService implements IPriviService {

    /**
     * 管理员用户权限
     */
    public static final String PRIVI_TYPE1 = "1";
    /**
     * 非管理员用户权限
     */
    public static final String PRIVI_TYPE2 = "2";

    /**
     * Performs every insert, update, delete and query; the service keeps no other state.
     */
    @Autowired
    private IPriviDao priviDao;

    /**
     * Each privilege is changed in place: objId becomes projectId and a fresh UUID replaces any
     * existing id, then rows are inserted one at a time. An empty list inserts nothing, and true
     * is returned in every case.
     */
    @Override
    public boolean save(List<Privilege> privileges, String projectId) {
        for (Privilege privilege : privileges) {
            privilege.setObjId(projectId);
            privilege.setId(IDGenerator.getUUID());
            priviDao.insert(privilege);
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> getPrivisByProjectId(Map<String, Object> param) {
        // Reads keys "id" and "userCode" from param; a missing key passes null to the DAO, and a
        // non-String value throws ClassCastException.
        String id = (String) param.get("id");
        String userCode = (String) param.get("userCode");
        return priviDao.queryPrivisByProjectId(id, userCode);
    }

    @Override
    public boolean saveOrUpdate(List<Privilege> privileges, String projectId, List<String> resIds) {
        for (Privilege privilege : privileges) {
            privilege.setObjId(projectId);
            // A null or empty id marks a new privilege; any other id is treated as an existing row
            // to update.
            if (privilege.getId() == null || "".equals(privilege.getId())) {
                //新增
                privilege.setId(IDGenerator.getUUID());
                priviDao.insert(privilege);
                // Only type "1" gets per-resource child rows; other types get just the project
                // row. Example: a new type "1" privilege with resIds [a, b] makes three inserts:
                // the project row, then rows for a and b with the same userCode.
                if (resIds.size() > 0 && PRIVI_TYPE1.equals(privilege.getType())) {
                    Privilege subPrivi = null;
                    for (String resourceId : resIds) {
                        subPrivi = new Privilege();
                        subPrivi.setId(IDGenerator.getUUID());
                        subPrivi.setObjId(resourceId);
                        subPrivi.setType(PRIVI_TYPE1);
                        subPrivi.setUserCode(privilege.getUserCode());
                        priviDao.insert(subPrivi);
                    }

                }
            } else {
                //类型修改，删除下面关联的所有权限动作
                for (String resId : resIds) {
                    // Existing rows for this user on every listed resource are cleared whatever
                    // the new type. Switching to type "2" leaves none, and keeping or switching to
                    // type "1" recreates them below without duplicates. resIds must be non-null
                    // here.
                    priviDao.deleteByUserAndObj(privilege.getUserCode(), resId);
                }
                if (PRIVI_TYPE1.equals(privilege.getType())) {
                    Privilege subPrivi = null;
                    for (String resId : resIds) {
                        subPrivi = new Privilege();
                        subPrivi.setId(IDGenerator.getUUID());
                        subPrivi.setObjId(resId);
                        subPrivi.setType(PRIVI_TYPE1);
                        subPrivi.setUserCode(privilege.getUserCode());
                        priviDao.insert(subPrivi);
                    }
                }
                    // The project-level row is updated only after its resource rows are rebuilt.
                    priviDao.update(privilege);

            }
        }

        return true;
    }

    /**
     * Single-privilege form of the insert branch of saveOrUpdate; a new UUID is always assigned,
     * even when an id is already set.
     */
    @Override
    public boolean saveProjectPrivilege(Privilege privilege, String projectId, List<String> resIds) {
        privilege.setObjId(projectId);
        privilege.setId(IDGenerator.getUUID());
        priviDao.insert(privilege);
        if (resIds.size() > 0 && PRIVI_TYPE1.equals(privilege.getType())) {
            Privilege subPrivi = null;
            for (String resourceId : resIds) {
                subPrivi = new Privilege();
                subPrivi.setId(IDGenerator.getUUID());
                subPrivi.setObjId(resourceId);
                subPrivi.setType(PRIVI_TYPE1);
                subPrivi.setUserCode(privilege.getUserCode());
                priviDao.insert(subPrivi);
            }
        }
        return true;
    }

    /**
     * Single-privilege form of the update branch of saveOrUpdate: clear the user's rows on the
     * listed resources, recreate them for type "1", then update the privilege row.
     */
    @Override
    public boolean updateProjectPrivilege(Privilege privilege, String projectId, List<String> resIds) {
        //类型修改，删除下面关联的所有权限动作
        for (String resId : resIds) {
            priviDao.deleteByUserAndObj(privilege.getUserCode(), resId);
        }
        if (PRIVI_TYPE1.equals(privilege.getType())) {
            Privilege subPrivi = null;
            for (String resId : resIds) {
                subPrivi = new Privilege();
                subPrivi.setId(IDGenerator.getUUID());
                subPrivi.setObjId(resId);
                subPrivi.setType(PRIVI_TYPE1);
                subPrivi.setUserCode(privilege.getUserCode());
                priviDao.insert(subPrivi);
            }
        }
        priviDao.update(privilege);
        return true;
    }

    /**
     * A null or empty privileges list does nothing. Otherwise, for each privilege, its user's rows
     * on every id in ids are deleted, then the privilege row by its own id; ids must be non-null
     * in that case.
     */
    @Override
    public boolean deleteCaseCade(List<Privilege> privileges, List<String> ids) {
        if (privileges != null && privileges.size() > 0) {
            for (Privilege privilege : privileges) {
                if (ids.size() > 0) {
                    for (String objid : ids) {
                        priviDao.deleteByUserAndObj(privilege.getUserCode(), objid);
                    }
                }
                //删除该条权限信息
                priviDao.deleteById(privilege.getId());
            }
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> getPrivisUserByProjectId(String projectId, String type, String userCode) {
        return priviDao.queryPrivisUserByProjectId(projectId, type, userCode);
    }

    @Override
    public boolean deleteByUserCodeAndObjId(String code, String objId) {
        // Returns the DAO's result as is.
        return priviDao.deleteByUserAndObj(code, objId);
    }

    @Override
    public boolean removeByObjId(String objId) {
        // Deletes every privilege row whose objId matches the given id.
        return priviDao.deleteByObjId(objId);
    }

    @Override
    public List<Privilege> findPriviByObjId(String objId) {
        return priviDao.getPriviByObjId(objId);
    }

    @Override
    public List<TempoAssign> queryTempoAssignByParams(Map<String, Object> params){
       return priviDao.queryTempoAssignByParams(params);
    }

}
