/*
 * Reads and writes roles and the department/role tree through the injected IBaseDao, using HQL for
 * Role entities (paged lists, update and delete by id) and native SQL that returns rows as maps.
 * The tree queries share the columns ID, DEPTID, NAME, PARENT_ID, CODE, DEPTNAME and TYPE, so
 * department rows (TYPE '0') and role rows (TYPE '999') can be joined with UNION ALL and linked by
 * PARENT_ID. Hierarchy filtering works by prefix matching on DLEVELCODE with LIKE, so a
 * department's code followed by '%' selects it and the departments below it. The class keeps no
 * state besides baseDao.
 */
package com.valdarex.tempo.organization.role.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.role.dao.IRoleDao;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDao implements IRoleDao{
    
    /**
     * Every query in this class goes through this one delegate.
     */
    @Autowired
    IBaseDao<Role, Long> baseDao;
    
    private static final String QUERY_ROLE_DEPTID = "select"
            + "\tr.id as \"id\", "
            + "r.department_id as \"deptId\", "
            + "r.description as \"describe\", "
            + "r.name as \"name\","
            + "r.role_code as \"roleCode\", "
            + "r.role_type as \"roleType\", "
            + "r.sort as \"sort\","
            + "o.name as \"deptName\", "
            + "r.createtime as \"createtime\", "
            + "r.sortforuser as \"sortForUser\","
            + "r.type  as \"type\" "
            + "from pf_org_role r, pf_org_department o "
            + "where r.department_id = o.id and r.department_id = ? ";
    
    /**
     * The constructor expression needs a Role constructor that takes these eleven values in this
     * order. The single placeholder is the department id, and callers add more AND clauses and
     * SORT after it, so the string must end in a WHERE condition.
     */
    private static final String QUERY_ROLE_DEPTID_HQL = "select new Role(r.id, r.deptId, r.describe, r.name,"
            + "r.roleCode, r.roleType, r.sort,o.name, r.createtime, r.sortForUser,r.type) from Role r, Organization o "
            + "where r.deptId = o.id and r.deptId=?";
    
    private static final String QUERY_ROLE_DLEVELCODE = "select "
            + "\tr.id as  id , "
            + "r.department_id as  deptId , "
            + "r.description as  describe , "
            + "r.name as  name ,"
            + "r.role_code as  roleCode , "
            + "r.role_type as  roleType , "
            + "r.sort as  sort ,"
            + "o.name as  deptName , "
            + "r.createtime as  createtime , "
            + "r.sortforuser as  sortForUser ,"
            + "r.type  as  type  "
            + "from pf_org_role r, pf_org_department o "
            + "where r.department_id = o.id "
            + "and r.department_id <> '1' ";
    
    /**
     * Department '1' is always left out, and this string ends in a condition so that the dLevel,
     * like and sort fragments in queryRolesByDLevelCode can follow it directly.
     */
    private static final String QUERY_ROLE_DLEVELCODE_HQL = "select new Role(r.id, r.deptId, r.describe, r.name,"
            + "r.roleCode, r.roleType, r.sort,o.name, r.createtime, r.sortForUser,r.type) from Role r, Organization o "
            + "where r.deptId = o.id and r.deptId <> '1' ";
    
    /**
     * Joining to Organization returns only roles whose deptId matches an organization, which also
     * fills the department name argument of the constructor.
     */
    private static final String QUERY_ROLE = "select new Role(r.id, r.deptId, r.describe, r.name,"
            + "r.roleCode, r.roleType, r.sort,o.name, r.createtime, r.sortForUser,r.type) from Role r, Organization o "
            + "where r.deptId = o.id order by r.sort";
    
    private static final String DELETE_ROLE_ID = "delete from Role where id = ?";
    
    /**
     * The word condition is a token that deleteRolesByOrgIds swaps for one placeholder per id;
     * String.replace swaps every occurrence, so the word must appear nowhere else in this string.
     */
    private static final String DELETE_ROLE_BY_ORG_ID = "delete from Role where deptId  in ( condition )";
    
    /**
     * The placeholder order must match the array built in updateRole, with the id last.
     */
    private static final String UPDATE_ROLE_ID = "update Role set name = ? , roleCode = ? ,"
            + "roleType = ? ,sort = ? ,describe = ? where id = ?";
    
    /**
     * The leading space keeps this from running into the previous clause.
     */
    private static final String SORT = " order by r.sort";
    
    /**
     * 查询根机构（无上级机构）
     */
    private static final String FIND_ORG_BY_SQL = " SELECT ID,ID AS DEPTID, NAME, PARENT_ID,"
            + "DEPTCODE CODE, 'CLOSED' STATE,'0' TYPE FROM PF_ORG_DEPARTMENT WHERE PARENT_ID IS NULL ORDER BY SORT";
    
    /**
     * 根据parentId查询机构和角色
     */
    private static final String FIND_ROLE_BY_PID =
            "SELECT * FROM (SELECT ID, ID AS DEPTID,NAME,PARENT_ID, "
            + "DEPTCODE AS CODE,NAME AS DEPTNAME,'0' TYPE"
            + " FROM PF_ORG_DEPARTMENT POD "
            + "WHERE POD.IS_ABLE = '1'  AND  PARENT_ID = ? "
            + "AND ID IN ( "
            + "\tSELECT ID"
            + "\t\tFROM PF_ORG_DEPARTMENT POD "
            + "WHERE POD.DLEVEL = '0'"
            + "\t\tAND DLEVELCODE LIKE"
            + "\t\tCASE WHEN (SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT "
            + "WHERE ID = ?) IS NULL "
            + "    THEN '%' ELSE CONCAT((SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT "
            + "WHERE ID = ?),'%') END)"
            + "\t) W "
            + "\tUNION ALL"
            + "\tSELECT *"
            + "\tFROM (SELECT ID,DEPARTMENT_ID AS DEPTID,NAME,DEPARTMENT_ID AS PARENT_ID,"
            + "ROLE_CODE CODE,DEPARTMENT_NAME AS DEPTNAME,'999' TYPE"
            + "\tFROM PF_ORG_ROLE POR WHERE ROLE_CODE "
            + "NOT IN('XTGLY','SYS_SJRY','SYS_CGGLY','SYS_SJGLY')) T "
            + "WHERE  PARENT_ID = ?";
    
    /**
     * 根据机构ID查询机构
     */
    private static final String GET_ROLE_ORG_BY_ID = "select por.ID, por.ID AS DEPTID, por.NAME,"
            + " por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE "
            + " from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0' and por.ID = ?";
    
    /**
     * 查询所有启用的机构
     */
    private static final String QUERY_ROLE_ORG = "select por.ID, por.ID AS DEPTID, por.NAME,"
            + " por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE "
            + " from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0'"
            + " ORDER BY por.SORT,por.DLEVELCODE";
    
    /**
     * 根据层级编码查询机构及其下级机构
     */
    private static final String QUERY_ROLE_ORG_POSTERITY = "select por.ID, por.ID AS DEPTID, por.NAME,"
            + " por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE "
            + " from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0' "
            + "and por.DLEVELCODE like ? ORDER BY por.SORT";
    
    /**
     * 根节点为 机构，子节点为角色
     */
    private static final String QUERY_ORG_ROLE = "select por.ID, por.DEPARTMENT_ID AS DEPTID,"
    		+ " por.NAME, por.DEPARTMENT_ID AS PARENT_ID, por.ROLE_CODE CODE, "
    		+ "por.DEPARTMENT_NAME as DEPTNAME,'999' TYPE from PF_ORG_ROLE por,"
    		+ " PF_ORG_DEPARTMENT pod where pod.IS_ABLE = '1' and "
    		+ "por.DEPARTMENT_ID = pod.id and pod.id <> '1' ORDER BY por.SORT";
    
    /**
     * Selects enabled level '0' departments that have a parent and whose DLEVELCODE matches the
     * pattern. Its seven columns line up with ALL_ROLE_LIKE_CODE so the two can be joined by UNION
     * ALL.
     */
    private  static final String ALL_DEPT_LIKE_CODE = "select por.ID, por.ID AS DEPTID, por.NAME, "
    		+ "por.PARENT_ID, por.DEPTCODE CODE, "
    		+ "por.NAME AS DEPTNAME, '0' TYPE from PF_ORG_DEPARTMENT por "
    		+ "where por.PARENT_ID is not null and "
    		+ "por.DLEVEL = '0' and por.IS_ABLE = '1' and por.DLEVELCODE like ? ";
    
    /**
     * The ORDER BY sits inside a subselect so it applies to the role branch alone when this
     * follows a UNION ALL. PARENT_ID is the role's department, which places each role under its
     * department in a tree.
     */
    private static final String ALL_ROLE_LIKE_CODE = "select * from "
            + "(select por.ID, por.DEPARTMENT_ID AS DEPTID, por.NAME, por.DEPARTMENT_ID AS PARENT_ID, "
            + "por.ROLE_CODE CODE, por.DEPARTMENT_NAME as DEPTNAME,'999' TYPE "
            + "from PF_ORG_ROLE por, PF_ORG_DEPARTMENT pod "
            + "where pod.IS_ABLE = '1' and por.DEPARTMENT_ID = pod.id and pod.DLEVELCODE like ? ORDER BY por.SORT) t";
    
    /**
     * Matches one fixed role code within department '1', and queryAdminRole reads a single Role
     * from it.
     */
    private static final String QUERY_ADMINROLE_BY_CODE = " from Role r where r.roleCode = 'XTGLY' and r.deptId = '1'";
    
    /**
     * Lists only the direct children of one parent. The async method can append an OR clause to
     * widen it.
     */
    private static final String ALL_DEPT_LIKE_CODE_ASYNC = "select por.ID, por.ID AS DEPTID, por.NAME, "
    		+ "por.PARENT_ID, por.DEPTCODE CODE, "
    		+ "por.NAME AS DEPTNAME, '0' TYPE from PF_ORG_DEPARTMENT por "
    		+ "where por.PARENT_ID = ? and "
    		+ "por.DLEVEL = '0' and por.IS_ABLE = '1'";
    
    private static final String QUERY_ROLE_BY_CODE = "from Role r where r.roleCode = ?";
    
    
    
	/**
	 * 说明：根据code查询role信息
	 * @param code
	 * @return
	 */
	@Override
	public List<Role> findRoleByCode(String code) {
		// The code is the only positional parameter.
		return baseDao.list(QUERY_ROLE_BY_CODE, new String[] { code });
	}

    @Override
    public GridView queryRolesByDeptId(String deptId, String name , PageAble pa) {
        // When ThreeMemberUtil reports the feature off, roles with the two listed codes are left
        // out of the result.
        boolean isEnable = ThreeMemberUtil.isThreeMemberEnable();
        StringBuffer sql = new StringBuffer(QUERY_ROLE_DEPTID_HQL);
        if(!isEnable){
			sql.append(" AND r.roleCode NOT IN('SYS_AQGLY','SYS_AQSJY') ");
		}
        // A null or empty name skips the name filter, leaving the department id as the only
        // parameter.
        if (name != null && !"".equals(name)) {
            String like = " and r.name like ?";
            // Both wildcard characters get a backslash in front so the user's text is matched as
            // written, e.g. a_b gives the pattern %a\_b%.
            name = name.replaceAll("_", "\\\\_");
            name = name.replaceAll("%", "\\\\%");
            // Parameters follow the placeholder order: department id first, then the contains
            // pattern. The like clause must come before SORT.
            return baseDao.list(sql.toString() + like + SORT, new Object[] { deptId, "%" + name + "%" }, pa);
        }
        sql.append(SORT);
        return baseDao.list(sql.toString(), new Object[] { deptId }, pa);
    }

    @Override
    public GridView queryRolesByDLevelCode(String dLevelCode, String name, PageAble pa) {
        // Four branches depend on whether name and dLevelCode are given. In each one the parameter
        // array must have exactly as many entries as the fragments add placeholders.
        String sort = " order by o.sort, r.sort";
        String dLevel = " and o.dLevelCode like ? ";
        // Both the column and the pattern are upper-cased, so the name match ignores case.
        String like = " and upper(r.name) like ?";
        if (name != null && !"".equals(name)) {
            name = name.replaceAll("_", "\\\\_");
            name = name.replaceAll("%", "\\\\%");
            if (dLevelCode == null || "".equals(dLevelCode)) {
                return baseDao.list(QUERY_ROLE_DLEVELCODE_HQL + like + sort, 
                        new Object[] { "%" + name.toUpperCase() + "%" }, pa);
            } else {
                // A level code such as 001 becomes 001%, which matches that department and every
                // department whose code starts with it.
                return baseDao.list(QUERY_ROLE_DLEVELCODE_HQL + dLevel + like + sort, 
                        new Object[] { dLevelCode + "%", "%" + name.toUpperCase() + "%" }, pa);
            }
        } else {
            if (dLevelCode == null || "".equals(dLevelCode)) {
                // No fragment with a placeholder is added here, so an empty parameter array is
                // passed.
                return baseDao.list(QUERY_ROLE_DLEVELCODE_HQL + sort, new Object[] {}, pa);
            } else {
                return baseDao.list(QUERY_ROLE_DLEVELCODE_HQL + dLevel + sort, new Object[] { dLevelCode + "%" }, pa);
            }
        }
    }

    @Override
    public List<Role> queryRoles() {
        return baseDao.list(QUERY_ROLE);
    }
    
    @Override
    public Role queryAdminRole() {
        // The query has no parameters and yields at most the one role used as the result.
        return baseDao.get(QUERY_ADMINROLE_BY_CODE);
    }

    @Override
    public Role insertRole(Role role) {
        return baseDao.save(role);
    }

    @Override
    public Role updateRole(Role role) {
        // update returns the count of affected rows. If no row has the role's id, the method
        // returns null instead of the role.
        int num = baseDao.update(UPDATE_ROLE_ID, 
                new Object[] { role.getName(), role.getRoleCode(), role.getRoleType(), 
                        role.getSort(), role.getDescribe(), role.getId() });
        return num > 0 ? role : null;
    }

    @Override
    public int deleteRole(String id) {
        // The id is bound as the only placeholder of the HQL delete.
        return baseDao.delete(DELETE_ROLE_ID, id);
    }
    
    /**
     * 
     * 说明：根据机构ID全查询数据 pidFull
     * @param pid
     * @return
     * 
     */
    @Override
    public List<Map<String, Object>> queryFullRoleByParentId(String pid){
    	String sql = null;
    	Object[]params=null;
    	// Each branch of the union has one LIKE placeholder, so two parameters are always passed.
    	sql = ALL_DEPT_LIKE_CODE + 
    			" union all " + ALL_ROLE_LIKE_CODE;
    	if (pid != null && !"".equals(pid)) {
            // Looks up the department's DLEVELCODE. If no department has that id, baseCode stays
            // '%', which matches every level code.
            List<Map<String,Object>> orgs = baseDao.findByNativeSQLToListMap("SELECT ID, DEPTCODE CODE, DLEVELCODE FROM PF_ORG_DEPARTMENT WHERE ID = ?", pid);
            String baseCode = "%";
            if (orgs.size() > 0) {
                baseCode = (String) orgs.get(0).get("DLEVELCODE") + "%";
            }
            // Both union branches get the same pattern, so departments and roles are filtered by
            // the same subtree.
            params= new Object[]{baseCode+"%",baseCode+"%"}; 
        }else{
        	params= new Object[]{"%","%"}; 
        }
    	List<Map<String,Object>> list = baseDao.findByNativeSQLToListMap(sql, params);
    	return list;
    }

    @Override
    public List<Map<String, Object>> queryRoleByParentId(String pid) {
        if (pid != null && !"".equals(pid)) {
            // FIND_ROLE_BY_PID has four placeholders: the parent id, the id twice for the
            // DLEVELCODE subquery, and the role's department; all of them take pid.
            return baseDao.findByNativeSQLToListMap(FIND_ROLE_BY_PID, pid,pid,pid,pid);
        }
        // With no pid, builds a two-level tree instead: each root department with a children list
        // from FIND_ROLE_BY_PID.
        List<Map<String, Object>> list = baseDao.findByNativeSQLToListMap(FIND_ORG_BY_SQL);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {//机构集合
                Map<String, Object> map = list.get(i);
                // The cast assumes the driver returns ID as a String.
                String id = (String) map.get("ID");//部门id
                List<Map<String, Object>> children = baseDao.findByNativeSQLToListMap(FIND_ROLE_BY_PID,id,id,id,id);//根据机构查询机构角色
                if (children != null && children.size() > 0) {
                    for (Map<String, Object> c : children) {
                        String type = (String) c.get("TYPE");
                        // Role rows get a user icon and department rows an organization icon, told
                        // apart by the TYPE literal set in the SQL.
                        if ("999".equals(type)) {
                            c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
                        } else {
                            c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
                        }
                    }
                }
               // A children entry is always set, even when the lookup returned an empty list.
               list.get(i).put("children", children);
            }
        }
        return list;
    }

    @Override
    public int deleteRolesByOrgIds(String[] ids) {
        String sql = DELETE_ROLE_BY_ORG_ID;
        String condition = "";
        // Builds one placeholder per id joined by commas, e.g. three ids give ?,?,? inside the IN
        // list.
        int len = ids.length;
        for (int i = 0; i < len; i++) {
            condition += "?";
            if (i < len - 1) {
                condition += ",";
            }
        }
        sql = sql.replace("condition", condition);
        // The ids array fills the placeholders in order.
        return baseDao.delete(sql, ids);
    }

    @Override
    public Map<String, Object> getRoleOrgById(String id) {
        // Expects at most one enabled level '0' department with this id.
        return baseDao.findOneByNativeSQLToMap(GET_ROLE_ORG_BY_ID, id);
    }

    @Override
	public List<Map<String, Object>> queryRoleOrg() {
		// Every enabled level '0' department, with no parameters.
		return baseDao.findByNativeSQLToListMap(QUERY_ROLE_ORG);
	}
	
	@Override
	public List<Map<String, Object>> queryRoleOrgPosterity(String dlevelcode) {
		// A blank level code returns a new empty list without querying.
		if(StringUtils.isBlank(dlevelcode)){
			return new ArrayList<Map<String, Object>>();
		}
		// Appending '%' selects the department with this code and all departments below it.
		return baseDao.findByNativeSQLToListMap(QUERY_ROLE_ORG_POSTERITY, dlevelcode + "%");
	}
	
	@Override
	public List<Map<String, Object>> queryOrgRole() {
		// Every role under an enabled department other than '1', each tagged TYPE '999'.
		return baseDao.findByNativeSQLToListMap(QUERY_ORG_ROLE);
	}

	@Override
	public List<Map<String, Object>> queryOrgRolePosterity(String dlevelcode) {
		if(StringUtils.isBlank(dlevelcode)){
			return new ArrayList<Map<String, Object>>();
		}
		// Reuses the role branch of the union on its own, so only role rows for the subtree come
		// back.
		return baseDao.findByNativeSQLToListMap(ALL_ROLE_LIKE_CODE, dlevelcode + "%");
	}

	@Override
	public List<Map<String, Object>> queryFullRoleAsyncByParentId(
			Map<String, Object> param) {
		// Reads the keys pid and isRoot from the request map. Only the string "1" marks a root
		// node.
		String pid = (String) param.get("pid");
		String isRoot = (String) param.get("isRoot");
		String sql = null;
		Object[]params=null;
		boolean isRootNode = isRoot != null && "1".equals(isRoot);
		sql = ALL_DEPT_LIKE_CODE_ASYNC;
		if(isRootNode){
			// For a root node this adds a second placeholder to the department branch, which
			// shifts the later parameters.
			sql += " OR por.DLEVELCODE like ?  ";
		}
		sql = sql + " union all " + ALL_ROLE_LIKE_CODE;
		// If pid matches no department, baseCode stays '%'. Otherwise the code is used with no
		// wildcard, so LIKE matches only that exact DLEVELCODE.
		List<Map<String,Object>> orgs = baseDao.findByNativeSQLToListMap("SELECT ID, DEPTCODE CODE, DLEVELCODE FROM PF_ORG_DEPARTMENT WHERE ID = ?", pid);
        String baseCode = "%";
        if (orgs.size() > 0) {
            baseCode = (String) orgs.get(0).get("DLEVELCODE");
        }
        // the first placeholder is always PARENT_ID = ?
        if(isRootNode)
        	params= new Object[]{pid,baseCode,baseCode}; 
        else
        	params= new Object[]{pid,baseCode}; 
    	List<Map<String,Object>> list = baseDao.findByNativeSQLToListMap(sql, params);
    	return list;
	}
}
