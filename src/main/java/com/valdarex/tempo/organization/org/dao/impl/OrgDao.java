/*
 * Implements the department DAO on three generic base DAOs, mostly by pairing fixed HQL constants
 * with positional parameters. Subtree queries treat dLevelCode as a path prefix: they append "%"
 * to a node's code and match with like. Queries over id or code arrays build an in-list with one
 * placeholder per element through getJoinIds. Update queries place the new value before the ids,
 * so the parameter order follows the placeholders. The parent-id query first passes through a
 * FreeMarker template, and two lookups (the maximum child code and the department users) run as
 * native SQL.
 */
package com.valdarex.tempo.organization.org.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.utils.FreeMarkerUtils;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * @DESCRIPTION：部门操作实现类
 */
@Repository
public class OrgDao implements IOrgDao {
    /**
     * 查询根组织
     */
    private final static String QUERY_ROOT_ORGS = "from Organization o where o.parentId = '1'";

    /**
     * Sorting by sort first and then dLevelCode puts siblings with equal sort values in code
     * order.
     */
    private final static String LIST_ORG = "from Organization order by sort,dLevelCode";

    /**
     * FreeMarker template: the name clause and its second placeholder are kept only when the model
     * passed to fmtSql holds a name entry, so an empty model leaves a single parentId parameter.
     */
    private final static String LIST_ORG_BY_PID = "from Organization where parentId = ? <#if name??> and upper(name) like ?</#if> order by sort,dLevelCode";

    /**
     * Chosen by listOrgByPidIsAble when no dLevel filter is given.
     */
    private final static String LIST_ORG_BY_PID_ISABLE = "from Organization where parentId = ? and isAble = ? order by sort,dLevelCode";
    /**
     * Same as the query above with a dLevel filter added, so it binds three parameters in the
     * order parentId, isAble, dLevel.
     */
    private final static String LIST_ORG_BY_PID_ISABLE_DLEVEL = "from Organization where parentId = ? and isAble = ? and dLevel = ? order by sort,dLevelCode";

    /**
     * @DESCRIPTION:编辑部门
     */
    private final static String EDIT_ORG = "update Organization set name = ?,simpleName=?,deptCode = ? ,dLevel = ?,sort=?,remark=? ,dLevelCode = ? , parentId = ? where id = ?";
    /**
     * @DESCRIPTION:修改部门的dlevelCode
     */
    private final static String UPDATE_DLEVELCODE = "update Organization set dLevelCode = ? where id = ?";
    /**
     * @DESCRIPTION:获取子节点的个数
     */
    private final static String GET_CHILDREN_COUNT = "from Organization where parentId in (";
    /**
     * @DESCRIPTION:删除部门
     */
    private final static String REMOVE_ORG = "delete from Organization where id in(";

    /**
     * @DESCRIPTION:设置机构的不显示类型
     */
    private final static String NOT_SHOW_ORG = "update Organization set notShowType = ? where id in (#replace)";
    /**
     * @DESCRIPTION:通过Id集合查询组织机构
     */
    private final static String LIST_ORG_IN_ID = "from Organization where id in(";


    /**
     * @DESCRIPTION:修改状态
     */
    private final static String UPDATE_STATE = "update Organization set isAble = ? where id in(";

    /**
     * @DESCRIPTION:根据id查询对象
     */
    private final static String GET_ORG_BY_ID = "from Organization where id = ?";

    /**
     * @DESCRIPTION：查询指定父节点下的最大层级编码
     */
    private final static String GET_MAX_DLEVEL_CODE = "select  max(f.dlevelcode) as DLEVELCODE from pf_org_department f where f.parent_id = ? ";

    /**
     * The second parameter is a prefix pattern, so a name match is sought anywhere in a subtree,
     * not only among direct children.
     */
    private final static String LIST_ORG_BY_NAME = "from Organization where name = ? and dLevelCode like ?";

    /**
     * Same shape as the name query, but matching deptCode within a subtree.
     */
    private final static String LIST_ORG_BY_CODE = "from Organization where deptCode = ? and dLevelCode like ?";

    /**
     * The in-list is left open; listOrgByDLevelCode adds one placeholder per code and the closing
     * parenthesis.
     */
    private final static String LIST_ORG_BY_DLEVELCODE = "from Organization where dLevelCode in (";

    /**
     * A node's own code matches its own prefix pattern, so results include the node itself as well
     * as every descendant.
     */
    private final static String QUERY_ALL_CHILDREN = "from Organization where dLevelCode like ?";

    private final static String QUERY_POSTERITY = "from Organization where dLevelCode like ?";

    /**
     * Roots here are rows whose parentId is null, while QUERY_ROOT_ORGS and GET_ROOT_ORG_BY_CODE
     * treat parentId '1' as the root marker.
     */
    private final static String GET_ORG_ROOT = "from Organization where parentId is null order by sort,dLevelCode";

    private final static String GET_ORG_BY_CODE = "from Organization where deptCode = ?";

    private final static String GET_CHILD_ORG_BY_CODE = "from Organization where deptCode = ? and dLevelCode like ?";

    /**
     * Used when no parent code is given, so the code is looked up only among orgs whose parentId
     * is '1'.
     */
    private final static String GET_ROOT_ORG_BY_CODE = "from Organization where deptCode = ? and parentId = '1'";

    private final static String LIST_ORG_IN_CODE = "from Organization where deptCode in (";
    /**
     * @DESCRIPTION:查询部门下的人
     */
    private final static String LIST_ORG_USER = "select new map(" +
            "o.name as deptName,u.name as name,u.code as code) from Organization o,OrgUser u where u.deptId = o.id and o.dLevelCode like ?  and u.name like ?";

    /**
     * 根据租户编码查询部门信息
     */
    private final static String QUERY_ORG_BY_TENANTID = " from Organization where id = (select te.orgId from Tenancy " +
            "te where te.code = ? and te.isAble = '1') ";

    /**
     * 查询部门下的人
     */
    private final static String LIST_ORG_ALL_USERS = "SELECT T.ID AS id, T.NAME AS name,  T.CODE AS code, T.SORTNO AS sortNo,  " +
            "T.ORGID AS deptId, T.ORGNAME AS deptName  " +
            "FROM (SELECT ORG.ID AS ORGID, ORG.NAME  AS ORGNAME,  OU.ID, OU.NAME, OU.CODE, OU.SORTNO AS SORTNO  " +
            "FROM PF_ORG_USER OU  " +
            "LEFT JOIN PF_ORG_DEPARTMENT ORG ON OU.DEPT_ID = ORG.ID  " +
            "WHERE ORG.DLEVELCODE LIKE ? AND (UPPER(OU.NAME) LIKE ? OR UPPER(OU.CODE) LIKE ?)  " +
            "UNION  " +
            "SELECT ORG.ID AS ORGID, ORG.NAME AS ORGNAME,  OU.ID, OU.NAME, OU.CODE, OU.SORTNO AS SORTNO  " +
            "FROM PF_ORG_USER OU  " +
            "LEFT JOIN PF_ORG_DEPARTMENT ORG ON OU.DEPT_ID = ORG.ID  " +
            "LEFT JOIN ( SELECT ORGUSER.* FROM  PF_ORG_USER_DEPARTMENT ORGUSER  " +
            "LEFT JOIN PF_ORG_DEPARTMENT ORG ON ORGUSER.DEPT_ID = ORG.ID  " +
            "WHERE ORG.DLEVELCODE LIKE ?) PARTUSER  " +
            "ON OU.ID = PARTUSER.USER_ID WHERE  " +
            "(UPPER(OU.NAME) LIKE ? OR UPPER(OU.CODE) LIKE ?) AND PARTUSER.ID IS NOT NULL ) T ORDER" +
            " BY T.SORTNO ";

    /**
     * @DESCRIPTION：根据部门id查询人员部门关系
     */
    private final static String LIST_USER_ORG_DEPT_BY_ORGID = "from OrgUserDept where deptId = ?";


    /**
     * Constructor expression that adds the parent's name as the last argument; the inner join on
     * org.parentId = o.id leaves out any org without a matching parent row.
     */
    private final static String LIST_ORG_LIKE_DLEVELCODE = "select new Organization(org.id, org.name, org.simpleName, org.isAble, " +
            "org.dLevel, org.parentId, org.deptCode,org.remark, org.sort, org.type, org.dLevelCode, org.notShowType, o.name) from Organization org, Organization o where org.parentId = o.id ";
    /**
     * 根据编码和层级编码查询部门信息
     */
    private final static String QUERY_BY_CODE_AND_DLC = "FROM Organization WHERE deptCode = ? AND dLevelCode LIKE ?";

    /**
     * @DESCRIPTION:注入dao
     */
    @Autowired
    private IBaseDao<Organization, Long> baseDao;
    /**
     * Needed because listAllOrgUserByOrg maps its native rows to OrgUser beans.
     */
    @Autowired
    private IBaseDao<OrgUser, Long> baseOrgUserDao;
    /**
     * Used only by listUserOrg to read user-department relation rows.
     */
    @Autowired
    private IBaseDao<OrgUserDept, Long> baseOrgUserDeptDao;

    /**
     * @return List<Organization>
     * @DESCRIPTION 查询所有
     */
    @Override
    public List<Organization> listOrg() {
        return baseDao.list(LIST_ORG);
    }

    /**
     * @return GridView
     * @DESCRIPTION 分页查询部门信息
     */
    @Override
    public GridView listOrgByPager(Map p, PageAble pa) {
        // Starts from the parent-joined query; the filters below are appended in the same order as
        // their parameters are added.
        StringBuffer sql = new StringBuffer(LIST_ORG_LIKE_DLEVELCODE);
        String id = (String) p.get("parentId");
        String name = (String) p.get("name");
        Object[] param = {};
        Organization org = null;
        // Blank id or "1" means no specific parent, so the subtree then comes from the tenancy's
        // org if one is in the map; with neither, no subtree filter is applied.
        if (StringUtils.isNotBlank(id) && !"1".equals(id)) {
            org = baseDao.get(GET_ORG_BY_ID, id);
            // Limits results to the chosen org's subtree by a prefix match on its dLevelCode.
            sql.append(" and org.dLevelCode like '" + org.getdLevelCode() + "%' ");
        } else {
            Tenancy te = (Tenancy) p.get("tenancy");
            if (te != null) {
                org = baseDao.get(GET_ORG_BY_ID, te.getOrgId());
                sql.append(" and org.dLevelCode like '" + org.getdLevelCode() + "%' ");
            }
        }
        if (StringUtils.isNotBlank(name)) {
            // Upper-casing the input matches upper(org.name) in the query, so the match ignores
            // case; e.g. "sales" becomes the pattern "%SALES%".
            name = name.toUpperCase();
            sql.append(" and upper(org.name) like ?");
            param = ArrayUtils.add(param, "%" + name + "%");
        }
        // Leaves the parent org itself out of the listing. This also applies when id is "1", even
        // though no subtree filter was added for that value.
        if (StringUtils.isNotBlank(id)) {
            sql.append(" and org.id <> ?");
            param = ArrayUtils.add(param, id);
        }
        sql.append(" order by org.sort,org.dLevelCode");
        // The paged base-DAO call returns a GridView built from the query, its parameters and the
        // page settings.
        GridView list = baseDao.list(sql.toString(), param, pa);
        return list;
    }

    /**
     * @return boolean
     * @DESCRIPTION：保存部门信息
     */
    @Override
    public boolean save(Organization org) {
        // A non-null return from the base save counts as success.
        return baseDao.save(org) != null;
    }

    /**
     * @return boolean
     * @DESCRIPTION：编辑部门
     */
    @Override
    public boolean edit(Organization org) {
        // The values follow the placeholder order of EDIT_ORG, with id last for the where clause;
        // every listed column is overwritten, including nulls.
        return baseDao.update(EDIT_ORG, new Object[]{org.getName(), org.getSimpleName(), org.getDeptCode(), org.getdLevel(), org.getSort(),
                org.getRemark(), org.getdLevelCode(), org.getParentId(), org.getId()}) > 0;
    }

    /**
     * @return int
     * @DESCRIPTION：查询子节点个数
     */
    @Override
    public int getCountChildren(String[] idArray) {
        // Loads every direct child of the given ids and returns the list size rather than running
        // a count query.
        return baseDao.list(GET_CHILDREN_COUNT + getJoinIds(idArray) + ")", idArray).size();
    }

    @Override
    public boolean remove(String[] idArray) {
        // Each id fills one placeholder, so the array length and the placeholder count always
        // agree.
        return baseDao.delete(REMOVE_ORG + getJoinIds(idArray) + ")", idArray) > 0;
    }

    /**
     * @return boolean
     * @DESCRIPTION：修改状态
     */
    @Override
    public boolean updateState(String[] idArray, Object object) {
        // Builds the parameter array as the state followed by the ids; e.g. ids {a,b} and state 1
        // give {"1","a","b"} for "isAble = ? where id in(?,?)".
        String[] ids = new String[idArray.length + 1];
        ids[0] = object + "";
        for (int i = 1; i < ids.length; i++) {
            ids[i] = idArray[i - 1];
        }
        // Placeholders are built from idArray alone because the extra state value already fills
        // the isAble placeholder.
        return baseDao.update(UPDATE_STATE + getJoinIds(idArray) + ")", ids) > 0;
    }

    /**
     * Builds one placeholder per id, e.g. three ids give "?,?,?"; the caller closes the list.
     */
    private String getJoinIds(String[] ids) {
        // An empty array yields an empty string.
        String[] arr = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            arr[i] = "?";
        }
        return StringUtils.join(arr, ",");
    }

    /**
     * @param parentId
     * @return List<Organization>
     * @DESCRIPTION：根据父节点id获取子集
     */
    @Override
    public List<Organization> getChildByPid(String parentId) {
        // An empty model makes the template drop its name clause, leaving one placeholder for
        // parentId.
        return baseDao.list(fmtSql(LIST_ORG_BY_PID, new HashMap()),
                new Object[]{parentId});
    }

    @Override
    public Organization getOrgById(String id) {
        return baseDao.get(GET_ORG_BY_ID, new Object[]{id});
    }

    /**
     * @param parentId
     * @return String
     * @DESCRIPTION：查询指定父节点下的最大子节点编码
     */
    @Override
    public String getMaxDLevelCode(String parentId) {
        // An aggregate max always returns one row, so get(0) is present even when the parent has
        // no children; the column value is then null and null is returned.
        List<Map<String, Object>> l = this.baseDao.findByNativeSQLToListMap(GET_MAX_DLEVEL_CODE,
                new Object[]{parentId});
        return l.get(0).get("DLEVELCODE") == null ? null : l.get(0).get("DLEVELCODE").toString();
    }

    /**
     * @param name
     * @param parentId
     * @return List<Organization>
     * @DESCRIPTION：查询父节点下同名的部门
     */
    @Override
    public List<Organization> getOrgByNamePid(String name, String parentId) {
        // The parent's dLevelCode becomes the search prefix; a null code turns into "", so the
        // pattern "%" matches every org.
        Organization o = getOrgById(parentId);
        return baseDao.list(LIST_ORG_BY_NAME, new Object[]{name, (o.getdLevelCode() == null ? "" : o.getdLevelCode()) + "%"});
    }

    /**
     * @param code
     * @param parentId
     * @return List<Organization>
     * @DESCRIPTION：查询父节点下同编码的部门
     */
    @Override
    public List<Organization> getOrgByCodePid(String code, String parentId) {
        // Works like getOrgByNamePid, using deptCode in place of name.
        Organization o = getOrgById(parentId);
        return baseDao.list(LIST_ORG_BY_CODE, new Object[]{code, (o.getdLevelCode() == null ? "" : o.getdLevelCode()) + "%"});
    }

    @Override
    public List<Organization> listOrgByDLevelCode(List<String> dlevelCodes) {
        // The list is turned into an array twice, once to size the placeholders and once to supply
        // their values.
        return baseDao.list(LIST_ORG_BY_DLEVELCODE + getJoinIds(dlevelCodes.toArray(new String[]{})) + ")",
                dlevelCodes.toArray(new String[]{}));
    }

    @Override
    public List<Organization> queryAllChildren(String selectmoveorgid) {
        Organization o = getOrgById(selectmoveorgid);
        // Returns null, not an empty list, when no org has the given id.
        if (o != null) {
            List<Organization> orgs = baseDao.list(QUERY_ALL_CHILDREN, new Object[]{o.getdLevelCode() + "%"});
            return orgs;
        }
        return null;
    }

    @Override
    public boolean updateDLevelCode(String dLevelCode, String id) {
        return baseDao.update(UPDATE_DLEVELCODE, new Object[]{dLevelCode, id}) > 0;
    }

    /**
     * 用FreeMarker渲染语句模板，出错时返回原语句
     */
    private String fmtSql(String sql, Map p) {
        try {
            // The template is rendered with the map as its data model.
            return FreeMarkerUtils.parseByStringTemplate(p, sql);
        } catch (TemplateException | IOException e) {
            // A template error is only printed, and the method falls through to return the raw
            // statement.
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * @return List<Organization>
     * @DESCRIPTION：获取根节点信息
     */
    @Override
    public List<Organization> getOrgRoot() {
        return baseDao.list(GET_ORG_ROOT);
    }

    /**
     * @param pid
     * @return List<Organization>
     * @DESCRIPTION：查询所有子节点
     */
    @Override
    public List<Organization> listOrgByPid(String pid) {
        return baseDao.list(fmtSql(LIST_ORG_BY_PID, new HashMap<>()),
                new Object[]{pid});
    }

    /**
     * @param pid
     * @return List<Organization>
     * @DESCRIPTION：按状态查询子节点
     */
    @Override
    public List<Organization> listOrgByPidIsAble(String pid, String isAble, String dLevel) {
        // A null dLevel selects the two-parameter query; any other value, including an empty
        // string, adds the dLevel filter.
        if (dLevel == null) {
            return baseDao.list(LIST_ORG_BY_PID_ISABLE, new Object[]{pid, isAble});
        } else {
            return baseDao.list(LIST_ORG_BY_PID_ISABLE_DLEVEL, new Object[]{pid, isAble, dLevel});
        }
    }

    /**
     * @param orgId
     * @param uName
     * @return GridView
     * @DESCRIPTION：查询部门下的人
     */
    @Override
    public GridView listOrgUser(String orgId, String uName, PageAble pa) {
        Organization o = baseDao.get(GET_ORG_BY_ID, new Object[]{orgId});
        // The org's code gives a subtree prefix, and uName is wrapped for a substring match; pa
        // controls paging of the department name, user name and code maps.
        return baseDao.list(LIST_ORG_USER, new Object[]{o.getdLevelCode() + "%", "%" + uName + "%"}, pa);
    }

    /**
     * 查询所有的部门人员
     */
    @Override
    public Object listAllOrgUserByOrg(Map p, PageAble pa) {
        String orgId = (String) p.get("id");
        String uName = (String) p.get("name");
        // A null name becomes "", so each name pattern is "%%" and matches every user.
        if (uName == null) {
            uName = "";
        }
        Organization o = baseDao.get(GET_ORG_BY_ID, new Object[]{orgId});
        // Upper-cased to match UPPER(OU.NAME) and UPPER(OU.CODE) in the query, so the search
        // ignores case.
        uName = uName.toUpperCase();
        // Six values fill the six placeholders in order. The first three serve the branch for
        // users whose own department lies in the subtree. The last three serve the branch for
        // users with a relation row to a department in the subtree.
        String[] param = {o.getdLevelCode() + "%", "%" + uName + "%", "%" + uName + "%",
                o.getdLevelCode() + "%", "%" + uName + "%", "%" + uName + "%"};

        // Without page settings all rows are returned; otherwise the paged variant is used. In
        // both cases the aliased columns are mapped onto OrgUser.
        if (pa == null) {
            return baseOrgUserDao.findByNativeSQLToBeanAuto(LIST_ORG_ALL_USERS, param, OrgUser.class);
        } else {
            return baseOrgUserDao.findByNativeSQLToBeanAuto(LIST_ORG_ALL_USERS, param, pa, OrgUser.class);
        }
    }

    /**
     * @return List<Organization>
     * @DESCRIPTION：查询部门下的人
     */
    @Override
    public List<Organization> listOrgUser(String id) {
        Organization o = baseDao.get(GET_ORG_BY_ID, new Object[]{id});
        // Binds the org's dLevelCode as the first parameter and "%%" as the name pattern, so no
        // name filter applies.
        return baseDao.list(LIST_ORG_USER, new Object[]{o.getdLevelCode(), "%" + "%"});
    }

    /**
     * @param code
     * @return List<Organization>
     * @DESCRIPTION：根据部门编码查询部门信息
     */
    @Override
    public List<Organization> getOrgByCode(String code) {
        return baseDao.list(GET_ORG_BY_CODE, new Object[]{code});
    }

    /**
     * @param code
     * @param parentDlevelCode
     * @return List<Organization>
     * @DESCRIPTION：获取子部门信息
     */
    @Override
    public List<Organization> getChildOrgByCode(String code, String parentDlevelCode) {
        // A null or empty parent code switches to the lookup among orgs whose parentId is '1'.
        if (parentDlevelCode != null && !"".equals(parentDlevelCode)) {
            return baseDao.list(GET_CHILD_ORG_BY_CODE, new Object[]{code,
                    parentDlevelCode + "%"});
        } else {
            return baseDao.list(GET_ROOT_ORG_BY_CODE, new Object[]{code});
        }
    }

    /**
     * @param dLevelCode
     * @return List<Organization>
     * @DESCRIPTION：查询后代的部门信息
     */
    @Override
    public List<Organization> queryPosterity(String dLevelCode) {
        // The node itself matches its own prefix, so it is included in the result.
        return baseDao.list(QUERY_POSTERITY, new Object[]{dLevelCode + "%"});
    }

    @Override
    public List<Organization> listOrgInId(String[] idArray) {
        // The ids fill the generated placeholders in array order.
        return baseDao.list(LIST_ORG_IN_ID + getJoinIds(idArray) + ")", idArray);
    }

    @Override
    public List<Organization> listOrgInCode(String[] codes) {
        return baseDao.list(LIST_ORG_IN_CODE + getJoinIds(codes) + ")", codes);
    }

    /**
     * 查询根组织
     */
    @Override
    public List<Organization> queryRootOrgs() {
        return baseDao.list(QUERY_ROOT_ORGS);
    }

    /**
     * 查询多个编码的后代
     */
    @Override
    public List<Organization> queryPosterity(List<String> dLevelCode) {
        StringBuffer sb = new StringBuffer("from Organization where ");
        for (int i = 0; i < dLevelCode.size(); i++) {
            // Each element of the passed list is replaced by its prefix pattern, so the caller's
            // list holds the patterns afterwards. E.g. ["01","02"] becomes ["01%","02%"] with
            // "dLevelCode like ? or dLevelCode like ?".
            dLevelCode.set(i, dLevelCode.get(i) + "%");
            sb.append(" dLevelCode like ? ");
            // The "or" goes between conditions only, so none is added after the last one.
            if (i != dLevelCode.size() - 1) {
                sb.append(" or ");
            }
        }
        return this.baseDao.list(sb.toString(), dLevelCode.toArray());
    }

    /**
     * @DESCRIPTION：查询部门下的人员部门关系
     */
    @Override
    public List<OrgUserDept> listUserOrg(String id) {
        // Matches on deptId only, returning the user-department relation rows of that one
        // department.
        return baseOrgUserDeptDao.list(LIST_USER_ORG_DEPT_BY_ORGID, new Object[]{id});
    }

    @Override
    public List<Organization> queryByCodeAndDlc(String code, String dlc) {
        // Turns the level code into a prefix so the code is matched anywhere in that subtree.
        dlc = dlc + "%";
        return this.baseDao.list(QUERY_BY_CODE_AND_DLC, new Object[]{code, dlc});
    }

    @Override
    public int updateNotShow(String[] idArray, String notShow) {
        // The value comes first to match "notShowType = ?", followed by the ids; e.g. ids {a,b}
        // give {notShow,a,b} and "id in (?,?)".
        String[] para = new String[idArray.length + 1];
        para[0] = notShow;
        System.arraycopy(idArray, 0, para, 1, idArray.length);
        String hql = NOT_SHOW_ORG.replace("#replace", getJoinIds(idArray));
        // Returns the base DAO's update count for the statement.
        int update = this.baseDao.update(hql, para);
        return update;
    }

    @Override
    public Organization getOrgByTenantId(String tenantCode) {
        // The tenant code is matched against Tenancy.code, and only an enabled tenancy (isAble
        // '1') counts; the subquery's orgId then selects the department.
        return baseDao.get(QUERY_ORG_BY_TENANTID, new Object[]{tenantCode});
    }
}
