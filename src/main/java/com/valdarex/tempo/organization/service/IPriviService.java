package com.valdarex.tempo.organization.service;

import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

/**
 * @Description: 管理员权限授予操作 接口 服务层
 */
public interface IPriviService {

    /**
     * 根据项目id删除项目下面的所有权限资源
     *
     * @param id
     * @return
     */
    public boolean removeByObjId(String id);

    /**
     * 保存权限资源信息
     *
     * @param privileges
     * @param projectId
     * @return
     */
    public boolean save(List<Privilege> privileges, String projectId);

    /**
     * 功能描述： 获取privileges权限信息
     *
     * @Param: [param]
     * @return: java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    public List<Map<String, Object>> getPrivisByProjectId(Map<String, Object> param);

    /**
     * 功能描述： 保存或更新权限信息
     *
     * @Param: [privileges, projectId, resIds]
     * @return: boolean
     */
    public boolean saveOrUpdate(List<Privilege> privileges, String projectId, List<String> resIds);

    /**
     * 级联删除privileges下的specifics资源权限
     *
     * @param privileges
     * @param ids
     * @return
     */
    public boolean deleteCaseCade(List<Privilege> privileges, List<String> ids);

    /**
     * 获取权限userList
     *
     * @param projectId
     * @param type
     * @param userCode
     * @return
     */
    public List<Map<String, Object>> getPrivisUserByProjectId(String projectId, String type, String userCode);

    /**
     * 根据用户编码和objId删除
     *
     * @param code
     * @param objId
     * @return
     */
    public boolean deleteByUserCodeAndObjId(String code, String objId);

    /**
     * 根据项目id查询项目下的人员权限信息
     */
    public List<Privilege> findPriviByObjId(String objId);

    /**
     * updateProjectPrivilege
     *  更改项目权限
     * @param privilege
     * @param projectId
     * @param resIds
     * @return
     */
    boolean updateProjectPrivilege(Privilege privilege, String projectId, List<String> resIds);

    /**
     * api项目新增项目权限
     * @param privilege
     * @param projectId
     * @param resIds
     * @return
     */
    boolean saveProjectPrivilege(Privilege privilege, String projectId, List<String> resIds);

    /**
     * The params map is passed through PriviService unchanged to
     * IPriviDao.queryTempoAssignByParams, so the keys it accepts are the ones that DAO reads.
     */
    List<TempoAssign> queryTempoAssignByParams(Map<String, Object> params);
}
