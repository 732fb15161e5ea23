/*
 * Implements the user-department link DAO on top of IBaseDao. It uses native SQL for the paged
 * grid queries, a JPQL constructor query for a user's full department list, and JPQL deletes on
 * OrgUserDept. Optional name filters are appended to the base query text along with matching bind
 * arguments, so the placeholder order in each constant and appended fragment must match its args
 * array. Multi-id deletes build an IN list of placeholders with getJoinIds and bind the id array
 * directly. getMaxSortByUser reads MAX(SORTNO) for one user and folds a missing or negative value
 * to zero.
 */
package com.valdarex.tempo.organization.userorg.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.userorg.dao.IUserOrgDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>功能: 用户关联组织 DAO接口实现</p>
 */
@Repository
public class UserOrgDao implements IUserOrgDao {
    @Autowired
    private IBaseDao baseDao;

    private static final String QUERY_USER_PART_ORGS = "SELECT USERDEPT.ID AS \"id\",  USERDEPT.USER_ID AS \"userId\",  USERDEPT.SORTNO AS \"sortNo\", USERDEPT.DEPT_ID AS \"deptId\",  DEPT.NAME AS \"deptName\", DEPT.SIMPLENAME AS \"deptSimpleName\",  DEPT.DEPTCODE AS \"deptCode\",  DEPT.DLEVEL AS \"dLevel\", DEPT.DLEVELCODE AS \"dLevelCode\"  FROM (SELECT * FROM PF_ORG_USER_DEPARTMENT UDEPT WHERE UDEPT.USER_ID = ?) USERDEPT  LEFT JOIN PF_ORG_DEPARTMENT DEPT ON USERDEPT.DEPT_ID = DEPT.ID  WHERE DEPT.IS_ABLE = '1' ORDER BY DEPT.SORT,DEPT.DLEVELCODE ";

    /**
     * JPQL constructor expression: each OrgUserDept is built from its own ids and sort number plus
     * its department's name, short name, code and level fields. Only enabled departments are kept,
     * ordered by department sort and then level code.
     */
    private static final String QUERY_USER_PART_ORGS_HQL = "SELECT new OrgUserDept(USERDEPT.id,  USERDEPT.userId,  USERDEPT.sortNo, USERDEPT.deptId,  DEPT.name, DEPT.simpleName,  DEPT.deptCode,  DEPT.dLevel, DEPT.dLevelCode) FROM  OrgUserDept  USERDEPT,  Organization DEPT where USERDEPT.deptId = DEPT.id  and DEPT.isAble = '1' " +
            "and  USERDEPT.userId = ? ORDER BY DEPT.sort,DEPT.dLevelCode ";

    /**
     * Base for the paged department listing. The subquery limits link rows to one user, each row
     * is joined to its department, and only enabled departments are kept. Callers append the
     * optional name filter and the ORDER BY.
     */
    private static final String QUERY_USER_PART_ORGS_BY_NAME = "SELECT USERDEPT.ID AS id,  USERDEPT.USER_ID AS userId,  USERDEPT.SORTNO AS sortNo, USERDEPT.DEPT_ID AS deptId,  DEPT.NAME AS deptName, DEPT.SIMPLENAME AS deptSimpleName,  DEPT.DEPTCODE AS deptCode,  DEPT.DLEVEL AS dLevel, DEPT.DLEVELCODE AS dLevelCode  FROM (SELECT * FROM PF_ORG_USER_DEPARTMENT UDEPT WHERE UDEPT.USER_ID = ?) USERDEPT  LEFT JOIN PF_ORG_DEPARTMENT DEPT ON USERDEPT.DEPT_ID = DEPT.ID  WHERE DEPT.IS_ABLE = '1' ";

    /**
     * Base for the paged user listing of one department. DEPT here joins on the user's own
     * DEPT_ID, so userDeptName and userDeptCode describe that department rather than the linked
     * one.
     */
    private static final String QUERY_PARTUSERS_BY_ORGID = "SELECT USERDEPT.ID AS id,  USERDEPT.USER_ID AS userId, USERDEPT.SORTNO AS sortNo,  USERDEPT.DEPT_ID AS deptId, ORGUSER.CODE AS userCode,  ORGUSER.NAME AS userName, DEPT.Name AS userDeptName,  DEPT.DEPTCODE AS userDeptCode  FROM (SELECT * FROM PF_ORG_USER_DEPARTMENT T  WHERE T.DEPT_ID = ?) USERDEPT  LEFT JOIN PF_ORG_USER ORGUSER  ON USERDEPT.USER_ID = ORGUSER.ID  LEFT JOIN PF_ORG_DEPARTMENT DEPT ON ORGUSER.DEPT_ID = DEPT.ID ";

    /**
     * Finds users who can be linked: their own department is not the current org, they have no
     * link row to it, and their department level code matches the LIKE prefix. The three
     * placeholders take currentOrgId, currentOrgId again, and the prefix.
     */
    private static final String QUERY_ORG_UNSELECTED_USERS_BY_DLC_AND_NAME = "SELECT  OU.ID AS id, OU.NAME AS name, OU.CODE AS code,  OU.SEX AS sex, OU.BIRTHDAY AS birthday, OU.HANDSET as handPhoneNo, OU.FAMILY_PHONE as familyPhone,  OU.EMAIL as email, OU.WEIXIN_NO as weixinNo,  OU.SYSTEM_USER as systemUser, OU.SORTNO as sortNo,  ORG.ID as deptId, ORG.DEPTCODE as deptCode,  ORG.NAME as deptName FROM PF_ORG_USER OU LEFT JOIN PF_ORG_DEPARTMENT ORG ON OU.DEPT_ID = ORG.ID WHERE ORG.ID != ?  AND OU.ID NOT IN (SELECT ORGUSER.USER_ID FROM PF_ORG_USER_DEPARTMENT ORGUSER WHERE ORGUSER.DEPT_ID = ?)  AND ORG.DLEVELCODE LIKE ? ";

    /**
     * The id-list deletes end at IN, and getJoinIds supplies the parenthesised placeholder list.
     */
    private static final String DELETE_USER_ORGS_BY_IDS = "DELETE FROM OrgUserDept WHERE ID IN ";

    private static final String DELETE_USER_ORGS_BY_USERID = "DELETE FROM OrgUserDept WHERE userId = ? ";

    private static final String DELETE_USER_ORGS_BY_ORGID_AND_USERID = "DELETE FROM OrgUserDept WHERE userId = ? and deptId = ?";

    private static final String DELETE_USER_ORGS_BY_USERIDS = "DELETE FROM OrgUserDept WHERE userId IN ";

    private static final String DELETE_USER_ORGS_BY_ORGID = "DELETE FROM OrgUserDept WHERE deptId = ? ";

    private static final String DELETE_USER_ORGS_BY_ORGIDS = "DELETE FROM OrgUserDept WHERE deptId IN ";

    /**
     * The alias is quoted and uppercase, so the row map key is SORTNO regardless of how the
     * database folds unquoted names.
     */
    private static final String QUERY_MAX_SORTNO_BY_USER = "select max(dept.sortno) as \"SORTNO\" from PF_ORG_USER_DEPARTMENT dept where dept.user_id = ?";

    /**
     * <p>功能: 根据用户查询部分组织</p>
     *
     * @param params
     * @param pa
     */
    @Override
    public GridView listPartOrgByOrgUser(Map params, PageAble pa) {
        String orgUserId = (String) params.get("orgUserId");
        String name = (String) params.get("name");
        StringBuffer sql = new StringBuffer(QUERY_USER_PART_ORGS_BY_NAME);
        String[] args = new String[]{orgUserId};
        if(StringUtils.isNotBlank(name)){
            // Upper-cases the search text and prefixes _ and % with a backslash, so "a_b" becomes
            // "A\_B". The text is then matched anywhere in the name or code, with the two added
            // placeholders following the user id in args.
            name = name.toUpperCase();
            name = name.replaceAll("_","\\\\_");
            name = name.replaceAll("%","\\\\%");
            sql.append(" AND ( upper(DEPT.NAME) like ? ");
            sql.append(" OR upper(DEPT.DEPTCODE) like ? ) ");
            args = new String[]{orgUserId, "%"+name+"%", "%"+name+"%"};
        }
        // Appended after any filter so that ORDER BY stays last.
        sql.append(" ORDER BY DEPT.SORT");
        return baseDao.findByNativeSQLToBeanAuto(sql.toString(), args,pa, OrgUserDept.class);
    }

    /**
     * <p>功能: 根据组织查询部分用户</p>
     *
     * @param params
     * @param pa
     */
    @Override
    public GridView listPartUserByOrg(Map params, PageAble pa) {
        String orgId = (String) params.get("orgId");
        String name = (String) params.get("name");
        StringBuffer sql = new StringBuffer(QUERY_PARTUSERS_BY_ORGID);
        String[] args = new String[]{orgId};
        if(StringUtils.isNotBlank(name)){
            name = name.toUpperCase();
            name = name.replaceAll("_","\\\\_");
            name = name.replaceAll("%","\\\\%");
            // Added as the query's first WHERE, with the name pattern bound twice after orgId.
            sql.append(" WHERE upper(ORGUSER.NAME) like ? ");
            sql.append(" OR upper(ORGUSER.CODE) like ? ");
            args = new String[]{orgId, "%"+name+"%", "%"+name+"%"};
        }
        sql.append(" ORDER BY ORGUSER.SORTNO");
        return baseDao.findByNativeSQLToBeanAuto(sql.toString(), args,pa, OrgUserDept.class);
    }

    /**
     * <p>功能: 根据用户ID查询用户所属部门</p>
     *
     * @param orgUserId
     */
    @Override
    public List<OrgUserDept> listAllPartOrgByOrgUser(String orgUserId) {
        return baseDao.list(QUERY_USER_PART_ORGS_HQL, new String[] { orgUserId });
    }

    /**
     * <p>功能: 根据组织Id查询非已选用户</p>
     *
     * @param param
     * @param pa
     */
    @Override
    public GridView listOrgUnselectedUserByOrg(Map<String,Object> param, PageAble pa) {
        String dLevelCode = (String)param.get("dLevelCode");
        String currentOrgId = (String)param.get("currentOrgId");
        String name = (String)param.get("name");
        String sql = QUERY_ORG_UNSELECTED_USERS_BY_DLC_AND_NAME;
        String[] params = null;
        // 根据员工信息查询
        if(StringUtils.isNotEmpty(name)){
            //模糊查询
            sql = sql + " AND (upper(OU.NAME) LIKE ? OR upper(OU.CODE) LIKE ?)";
            String targetName = name.toUpperCase();
            // Argument order follows the placeholders: the current org twice, for the ORG.ID and
            // NOT IN checks, then the level prefix, then the name pattern for name and code. For
            // example, level 001 becomes 001%.
            params = new String[]{currentOrgId,currentOrgId,dLevelCode+"%","%"+targetName+"%","%"+targetName+"%"};
        }
        else{
            params = new String[]{currentOrgId,currentOrgId,dLevelCode+"%"};
        }
        sql = sql +
                " ORDER BY OU.SORTNO";//排序

        return baseDao.findByNativeSQLToBeanAuto(sql.toString(), params, pa, OrgUser.class);
    }

    @Override
    public boolean save(OrgUserDept userDept) {
        // Success means the base DAO returned a non-null result for the save.
        return baseDao.save(userDept) != null;
    }

    @Override
    public boolean removeByIds(String[] idArray) {
        // Binds each id to one generated placeholder and returns true without checking how many
        // rows were deleted.
        baseDao.delete(DELETE_USER_ORGS_BY_IDS + getJoinIds(idArray), idArray);
        return true;
    }

    @Override
    public boolean removeByUserIdAndOrgId(String userId, String orgId) {
        // Both ids must be non-empty; otherwise nothing is deleted and false is returned.
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(orgId)) {
            baseDao.delete(DELETE_USER_ORGS_BY_ORGID_AND_USERID, new String[]{userId,orgId});
            return true;
        }
        return false;
    }

    @Override
    public boolean removeByUserIds(String[] userIds) {
        if (userIds != null) {
            // One id uses the equality form, and several use IN, so {"u1","u2"} gives "userId IN
            // (?, ?, '')". A null or empty array deletes nothing and returns false.
            if (userIds.length == 1) {
                baseDao.delete(DELETE_USER_ORGS_BY_USERID, userIds);
                return true;
            } else if (userIds.length > 1) {
                baseDao.delete(DELETE_USER_ORGS_BY_USERIDS + getJoinIds(userIds), userIds);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeByOrgIds(String[] orgIds) {
        if (orgIds != null) {
            // Uses the same one-versus-many split as removeByUserIds, applied to deptId.
            if (orgIds.length == 1) {
                baseDao.delete(DELETE_USER_ORGS_BY_ORGID, orgIds);
                return true;
            } else if (orgIds.length > 1) {
                baseDao.delete(DELETE_USER_ORGS_BY_ORGIDS + getJoinIds(orgIds), orgIds);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getMaxSortByUser(String userId) {
        Map<String, Object> row = baseDao.findOneByNativeSQLToMap(QUERY_MAX_SORTNO_BY_USER, userId);
        // MAX over no rows yields NULL, so a user with no links, a missing row or a non-numeric
        // value all give 0. For example, sort numbers 1 and 3 give 3, and a negative maximum is
        // raised to 0.
        Object max = row == null ? null : row.get("SORTNO");
        int sortno = (max instanceof Number) ? ((Number) max).intValue() : 0;
        return (sortno >= 0) ? sortno : 0;
    }

    private String getJoinIds(String[] ids) {
        String arr = "";
        // Emits one "?, " per id and closes with an empty-string literal so the last comma is
        // followed by a value; two ids give "(?, ?, '')". A null array throws here.
        for (int i = 0; i < ids.length; i++) {
            arr = arr + "?, ";
        }
        return "(" + arr + "''" + ")";
    }
}
