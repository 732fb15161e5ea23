package com.valdarex.tempo.organization.org.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;

import java.util.List;
import java.util.Map;

/**
 * Data access for departments; the implementation scopes subtrees by treating a department's
 * dLevelCode as a prefix of its descendants' codes.
 */
public interface IOrgDao {

    List<Organization> listOrg();

    List<Organization> listOrgInId(String[] idArray);

    GridView listOrgByPager(Map p, PageAble pa);

    boolean save(Organization org);

    boolean edit(Organization org);

    /**
     * Counts departments whose parentId is one of the given ids; zero means none of them has a
     * child.
     */
    int getCountChildren(String[] idArray);

    boolean remove(String[] idArray);

    /**
     * The value is stored in isAble as its string form.
     */
    boolean updateState(String[] idArray, Object object);

    /**
     * @param parentId
     * @return List<Organization>
     */
    List<Organization> getChildByPid(String parentId);

    /**
     * @param id
     * @return Organization
     */
    Organization getOrgById(String id);

    /**
     * Takes a tenancy code, not an id; only a tenancy with isAble '1' matches.
     */
    Organization getOrgByTenantId(String tenantCode);

    /**
     * @param parentId
     * @return String
     */
    String getMaxDLevelCode(String parentId);

    /**
     * @param parentId
     * @return List<Organization>
     */
    List<Organization> getOrgByNamePid(String name, String parentId);

    /**
     * @param parentId
     * @return List<Organization>
     */
    List<Organization> getOrgByCodePid(String name, String parentId);

    List<Organization> listOrgByDLevelCode(List<String> dlevelCodes);

    /**
     * @param selectmoveorgid
     * @return List<Organization>
     */
    List<Organization> queryAllChildren(String selectmoveorgid);

    /**
     * @param dLevelCode
     * @param id
     * @return boolean
     */
    boolean updateDLevelCode(String dLevelCode, String id);

    /**
     * @return List<Organization>
     * @DESCRIPTION：获取根节点信息
     */
    List<Organization> getOrgRoot();

    /**
     * @param pid
     * @return List<Organization>
     * @DESCRIPTION：查询所有子节点
     */
    List<Organization> listOrgByPid(String pid);

    /**
     * A null dLevel drops the level filter.
     */
    List<Organization> listOrgByPidIsAble(String pid, String isAble, String dLevel);

    /**
     * @param orgId
     * @return GridView
     * @DESCRIPTION：查询部门下的人
     */
    GridView listOrgUser(String orgId, String uName, PageAble pa);

    /**
     * Returns a plain list when pa is null and a paged result otherwise, hence the Object return
     * type.
     */
    Object listAllOrgUserByOrg(Map params, PageAble pa);

    /**
     * @return List<Organization>
     * @DESCRIPTION：查询部门下的人
     */
    List<Organization> listOrgUser(String id);

    /**
     * @param code
     * @return List<Organization>
     * @DESCRIPTION：根据部门编码查询部门信息
     */
    List<Organization> getOrgByCode(String code);

    /**
     * @param code
     * @param parentDlevelCode
     * @return List<Organization>
     * @DESCRIPTION：获取子部门信息
     */
    List<Organization> getChildOrgByCode(String code, String parentDlevelCode);

    /**
     * @param dLevelCode
     * @return List<Organization>
     * @DESCRIPTION：查询后代的部门信息
     */
    List<Organization> queryPosterity(String dLevelCode);

    /**
     * 查询多个编码的后代
     */
    List<Organization> queryPosterity(List<String> dLevelCode);

    List<Organization> listOrgInCode(String[] codes);

    List<Organization> queryRootOrgs();

    /**
     * 查询部门下的人员部门关系
     */
    List<OrgUserDept> listUserOrg(String id);

    /**
     * dlc is matched as a prefix, so the department itself and every descendant qualify.
     */
    List<Organization> queryByCodeAndDlc(String code, String dlc);

    /**
     * Returns the number of rows updated.
     */
    int updateNotShow(String[] idArray, String notShow);
}
