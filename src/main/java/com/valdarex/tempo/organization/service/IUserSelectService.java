package com.valdarex.tempo.organization.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;

import java.util.List;
import java.util.Map;

/**
 * @Description: 用户选择 业务 服务层
 */
public interface IUserSelectService {

    /**
     * 功能描述：根据组织机构id获取下级组织机构信息
     *
     * @Param: [pid, tenant]
     * @return: List<Organization>
     */
    public List<Organization> getOrgsByPid(String pid, String tenant);

    /**
     * 功能描述：根据当前登录人的spaceId获取角色信息
     *
     * @Param: [spaceId]
     * @return: List<Map<String, Object>>
     */
    public List<Map<String, Object>> getRolesByPid(String spaceId);

    /**
     * 功能描述：根据组织机构id获取用户信息
     *
     * @Param: [params]
     * @return: GridView
     */
    public GridView getUserByOrgId(Map<String, Object> params);

    /**
     * 根据角色id获取用户列表信息
     *
     * @param params
     * @return
     */
    public GridView getUserByRoleId(Map<String, Object> params);

    /**
     * 功能描述：根据用户code数组来获取用户信息 --- 编码规则使用
     *
     * @Param: [codes]
     * @return: List<Map<String, Object>>
     */
    public List<Map<String, Object>> getUserByCodes(List<String> codes);

    /**
     * 功能描述：b/s应用管理 根据父id获取子应用信息
     *
     * @Param: [params]
     * @return: List<Resource>
     */
    public List<Resource> getResourceByPid(Map<String, Object> params);

    /**
     * 根据组织机构获取用户信息（表单设计部分）
     * @param params
     * @return
     */
    public GridView getDesignerUserByOrgId(Map<String, Object> params);

    /**
     * 查询组织机构下的所有子部分
     * @param parentId
     * @return
     */
    public List<Organization> queryPosterity(String parentId);

    /**
     * 根据workgroupId获取用户列表信息
     * @param params
     * @return
     */
    public GridView getUserByWorkgroupId(Map<String, Object> params);

    /**
     * 通过userid 获取部门信息
     * @param userId
     * @return
     */
    public Map<String,Object> getDeptInfoByUserId(String userId);

    /**
     * 通过角色id获取用户信息（表单设计）
     * @param params
     * @return
     */
    public GridView getDesignerUserByRoleId(Map<String, Object> params);

    /**
     * 通过用户组id查询用户信息（表单设计）
     * @param params
     * @return
     */
    public GridView getDesignerUserByWorkgroupId(Map<String, Object> params);

}
