package com.valdarex.tempo.organization.userorg.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUserDept;

import java.util.List;
import java.util.Map;

public interface IUserOrgService {
    /**
     * 根据人员id查询出部分的组织
     *
     * @param params
     * @return
     */
    GridView listPartOrgByOrgUser(Map params);

    /**
     * 根据组织查询出部分的人员
     *
     * @param params
     * @return
     */
    GridView listPartUserByOrg(Map params);

    /**
     * 选择和未选择列表
     * @param param
     * @return
     */
    GridView listOrgUnselectedUserByOrg(Map<String, Object> param);

    /**
     * 查询部分所有人员和组织
     *
     * @param orgUserId
     * @return
     */
    List<OrgUserDept> listAllPartOrgByOrgUser(String orgUserId);

    /**
     * 删除人员和组织
     *
     * @param idArray
     * @return
     */
    boolean removeByIds(String[] idArray);

    /**
     * saveByUserId calls this with a single user id to clear that user's existing links before it
     * saves the new list.
     */
    boolean removeByUserIds(String[] userIds);

    /**
     * Removes only the link between this one user and this one organization. Other links of either
     * side stay.
     */
    boolean removeByUserIdAndOrgId(String userId, String orgId);

    boolean removeByOrgIds(String[] orgIds);

    /**
     * 根据人员id保存组织
     *
     * @param userDeptList
     * @param pms_UserId
     * @return
     */
    boolean saveByUserId(List<OrgUserDept> userDeptList, String pms_UserId);

    /**
     * 根据组织id保存人员
     *
     * @param userDeptList
     * @param pms_DeptId
     * @return
     */
    boolean saveByOrgId(List<OrgUserDept> userDeptList, String pms_DeptId);

    /**
     * Returns a primitive int, so callers always get a number back and never null.
     */
    int getMaxSortByUser(String userId);
}
