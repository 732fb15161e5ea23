package com.valdarex.tempo.organization.userorg.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUserDept;

import java.util.List;
import java.util.Map;

/**
 * <p>功能: 用户关联组织 DAO</p>
 */
public abstract interface IUserOrgDao {
    /**
     * <p>功能: 根据用户查询部分组织</p>
     *
     * @param params
     * @param pa
     */
    public abstract GridView listPartOrgByOrgUser(Map params, PageAble pa);

    /**
     * <p>功能: 根据组织查询部分用户</p>
     *
     * @param params
     * @param pa
     */
    public abstract GridView listPartUserByOrg(Map params, PageAble pa);

    /**
     * <p>功能: 根据组织Id查询非已选用户</p>
     *
     * @param params
     * @param pa
     */
    public abstract GridView listOrgUnselectedUserByOrg(Map<String,Object> params, PageAble pa);

    /**
     * <p>功能: 根据用户ID查询用户所属部门</p>
     *
     * @param orgUserId
     */
    public abstract List<OrgUserDept> listAllPartOrgByOrgUser(String orgUserId);

    /**
     * <p>功能: 根据ids删除</p>
     *
     * @param idArray
     */
    public abstract boolean removeByIds(String[] idArray);

    /**
     * <p>功能: 根据userId,orgId删除已关联</p>
     *
     * @param userId
     * @param orgId
     */
    public abstract boolean removeByUserIdAndOrgId(String userId, String orgId);

    /**
     * <p>功能: 根据userId删除</p>
     *
     * @param userIds
     */
    public abstract boolean removeByUserIds(String[] userIds);

    /**
     * <p>功能: 根据orgId删除</p>
     *
     * @param orgIds
     */
    public abstract boolean removeByOrgIds(String[] orgIds);

    /**
     * Persists one user-department link and returns a success flag. In UserOrgDao the flag is true
     * whenever the base DAO's save returns a non-null result.
     */
    public abstract boolean save(OrgUserDept userDept);

    /**
     * <p>功能: 获取最大关联部门排序号</p>
     *
     * @param userId
     */
    public abstract int getMaxSortByUser(String userId);
}
