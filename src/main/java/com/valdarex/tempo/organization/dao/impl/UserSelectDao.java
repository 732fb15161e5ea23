/*
 * Reads the organization tree, roles, work groups and users for a user picker. Organization and
 * Resource entities come through HQL on basedao and resourceBasedao; maps and paged GridView
 * results come through native SQL on basedao. Tree methods return either root nodes with their
 * direct children attached, or the children of one parent, and set an icon class on children. User
 * methods read id, name, currentUserId and isFilterCurrentUser from the request map and append
 * fragments to the query templates held in fields. They grow the positional parameter array in the
 * same order the placeholders appear; a department subtree is matched by DLEVELCODE prefix.
 */
package com.valdarex.tempo.organization.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.dao.IUserSelectDao;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserSelectDao implements IUserSelectDao {
	/**
	 * HQL for enabled organizations under one parent id; queryOrgByParentId appends an optional id
	 * filter and then the ordering clause to it.
	 */
	private static final String FIND_ORG_BY_PID = "from Organization o where o.parentId = ? and o.isAble = '1'";

	/**
	 * HQL for resources of type '0' under one parent id, used unchanged by
	 * queryResourceByParentId.
	 */
	private static final String FIND_RESOURCE_BY_PID = "from Resource o where o.parentId = ? and o.type = '0'";

	// find all users and part time(加上兼职用户) by org id(根据组织id获取所有用户包括兼职用户) ,该语句为树查询(全部)
	private String findUserByDeptId = "SELECT DISTINCT t.ID, t.USERNAME, t.NAME, t.CODE, t.EMAIL, t.DEPTID, t.DEPTNAME FROM ("
			+ "(SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME, OU.NAME AS NAME, OU.CODE AS CODE, OU.EMAIL AS EMAIL, OU.DEPT_ID AS DEPTID, D.NAME AS DEPTNAME "
			+ "FROM PF_USER_INFO U LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID LEFT JOIN PF_ORG_DEPARTMENT D ON OU.DEPT_ID = D.ID "
			+ "WHERE U.STATUS = 1  AND D.DLEVELCODE LIKE CONCAT((SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT WHERE ID = ?),'%')";

	// 根据组织id获取设计人员(SYS_SJRY)，树查询
	private String findDesignerUserByDeptId = "SELECT DISTINCT t.ID, t.USERNAME, t.NAME, t.CODE, t.EMAIL, t.DEPTID, t.DEPTNAME FROM ("
			+ "(SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME, OU.NAME AS NAME, OU.CODE AS CODE, OU.EMAIL AS EMAIL, OU.DEPT_ID AS DEPTID, D.NAME AS DEPTNAME "
			+ "FROM PF_USER_INFO U,PF_ORG_USER OU,PF_ORG_DEPARTMENT D,PF_ORG_USER_ROLE UR,PF_ORG_ROLE R  WHERE U.STATUS = 1 "
			+ "\tAND U.USER_ID = OU.ID \tAND OU.DEPT_ID = D.ID \tAND OU.ID = UR.USER_ID \tAND UR.ROLE_ID=R.ID "
			+ "\tAND R.ROLE_CODE = 'SYS_SJRY' AND D.DLEVELCODE LIKE CONCAT((SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT t WHERE t.ID = ?),'%')";

	// find designer users(根据组织或者角色id获取设计人员,该id可以是组织也可以是角色)
	private String findDesignerUesrByRoleId = "SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME,OU.NAME,OU.CODE, OU.EMAIL AS EMAIL, D.NAME AS DEPTNAME "
			+ " FROM  PF_ORG_ROLE R INNER JOIN PF_ORG_USER_ROLE UR ON R.ID = UR.ROLE_ID INNER JOIN PF_ORG_USER OU ON UR.USER_ID = OU.ID INNER JOIN PF_USER_INFO U ON U.USER_ID = OU.ID"
			+ "\tINNER JOIN PF_ORG_DEPARTMENT D ON D.ID = OU.DEPT_ID WHERE U.STATUS = 1 AND "
			+ "(R.ID IN (SELECT RR.ID FROM (SELECT T1.ID AS ID FROM PF_ORG_DEPARTMENT T1 INNER JOIN "
			+ "(SELECT * FROM PF_ORG_DEPARTMENT T WHERE T.ID = ?) T2 ON T1.DLEVELCODE LIKE CONCAT(T2.DLEVELCODE, '%')) T "
			+ " INNER JOIN PF_ORG_ROLE RR ON RR.DEPARTMENT_ID = T.ID)" + " OR R.ID = ? ) "
			+ " AND  EXISTS ( SELECT 1 FROM PF_ORG_USER_ROLE OUR LEFT JOIN PF_ORG_ROLE POR ON OUR.ROLE_ID = POR.ID  WHERE POR.ROLE_CODE = 'SYS_SJRY' AND OUR.USER_ID = OU.ID ) ";

	// find designer users(根据工作组id获取设计人员)
	private String findDesignerUesrByWorkgroupId = "SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME,OU.NAME,OU.CODE, OU.EMAIL AS EMAIL, D.NAME AS DEPTNAME "
			+ " FROM  PF_ORG_GROUP R LEFT JOIN PF_ORG_USER_GROUP UR ON R.ID = UR.WORKGROUP_ID LEFT JOIN PF_ORG_USER OU ON UR.USER_ID = OU.ID LEFT JOIN PF_USER_INFO U ON U.USER_ID = OU.ID"
			+ "\tLEFT JOIN PF_ORG_DEPARTMENT D ON D.ID = OU.DEPT_ID WHERE U.STATUS = 1"
			+ " AND  EXISTS ( SELECT 1 FROM PF_ORG_USER_ROLE OUR LEFT JOIN PF_ORG_ROLE POR ON OUR.ROLE_ID = POR.ID  WHERE POR.ROLE_CODE = 'SYS_SJRY' AND OUR.USER_ID = OU.ID ) ";

	// find all users by role id(根据组织或者角色id获取所有用户)
	private String findUesrByRoleId = "SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME,OU.NAME,OU.CODE, OU.EMAIL AS EMAIL, D.NAME AS DEPTNAME "
			+ " FROM  PF_ORG_ROLE R INNER JOIN PF_ORG_USER_ROLE UR ON R.ID = UR.ROLE_ID INNER JOIN PF_ORG_USER OU ON UR.USER_ID = OU.ID INNER JOIN PF_USER_INFO U ON U.USER_ID = OU.ID"
			+ "\tINNER JOIN PF_ORG_DEPARTMENT D ON D.ID = OU.DEPT_ID WHERE U.STATUS = 1 AND "
			+ "(R.ID IN (SELECT RR.ID FROM (SELECT T1.ID AS ID FROM PF_ORG_DEPARTMENT T1 INNER JOIN "
			+ "(SELECT * FROM PF_ORG_DEPARTMENT T WHERE T.ID = ?) T2 ON T1.DLEVELCODE LIKE CONCAT(T2.DLEVELCODE, '%')) T "
			+ "INNER JOIN PF_ORG_ROLE RR ON RR.DEPARTMENT_ID = T.ID) " + "OR R.ID = ? ) ";

	// find all users by workgroup id(根据工作组id获取所有用户)
	private String findUesrByWorkgroupId = "SELECT DISTINCT U.ID,U.USER_NAME AS USERNAME,OU.NAME,OU.CODE, OU.EMAIL AS EMAIL, D.NAME AS DEPTNAME "
			+ " FROM  PF_ORG_GROUP R LEFT JOIN PF_ORG_USER_GROUP UR ON R.ID = UR.WORKGROUP_ID LEFT JOIN PF_ORG_USER OU ON UR.USER_ID = OU.ID LEFT JOIN PF_USER_INFO U ON U.USER_ID = OU.ID"
			+ "\tLEFT JOIN PF_ORG_DEPARTMENT D ON D.ID = OU.DEPT_ID WHERE U.STATUS = 1 ";

	/**
	 * Native SQL for top-level departments (PARENT_ID null) in SORT order, aliased to the column
	 * names the tree maps use; each row is marked CLOSED with TYPE '0'.
	 */
	private static final String FIND_ORG_BY_SQL = " SELECT ID,ID AS DEPTID, NAME, PARENT_ID,DEPTCODE CODE," +
			" 'CLOSED' STATE,'0' TYPE FROM PF_ORG_DEPARTMENT WHERE PARENT_ID IS NULL ORDER BY SORT";

	/* Organization model */
	private static final String FIND_ROOT_ORG = " from  Organization where parentId is null";

	// 根据父部门id获取下级部门和角色
	private static final String FIND_ROLE_BY_PID = "SELECT * FROM (SELECT ID, ID AS DEPTID,NAME,PARENT_ID, DEPTCODE AS CODE,NAME AS DEPTNAME,'0' TYPE"
			+ " FROM PF_ORG_DEPARTMENT POD WHERE POD.IS_ABLE = '1'  AND "
			+ " PARENT_ID = ? AND ID IN ( "
			+ "\tSELECT ID\t\tFROM PF_ORG_DEPARTMENT POD WHERE POD.DLEVEL = '0'"
			+ "\t\tAND DLEVELCODE LIKE"
			+ "\t\tCASE WHEN (SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT WHERE ID = ?) IS NULL "
			+ "    THEN '%' ELSE CONCAT((SELECT DLEVELCODE FROM PF_ORG_DEPARTMENT WHERE ID = ?),'%') END)"
			+ "\t) W "
			+ "\tUNION ALL"
			+ "\tSELECT *"
			+ "\tFROM (SELECT ID,DEPARTMENT_ID AS DEPTID,NAME,DEPARTMENT_ID AS PARENT_ID,ROLE_CODE CODE,DEPARTMENT_NAME AS DEPTNAME,'999' TYPE"
			+ "\tFROM PF_ORG_ROLE POR WHERE DEPARTMENT_ID != '1') T WHERE  PARENT_ID = ?";

    /**
     * Prefix of a native query whose IN list is left open; queryUserByCodes appends one
     * placeholder per value and the closing parenthesis. Values are compared with PF_USER_INFO.ID,
     * and only STATUS 1 users in enabled departments come back.
     */
    private static String findUserByUserNames = " SELECT OU.ID, D.NAME AS DEPTNAME,U.CODE,U.NAME,OU.USER_NAME AS USERNAME FROM PF_ORG_DEPARTMENT D LEFT JOIN PF_ORG_USER U ON D.ID = U.DEPT_ID LEFT JOIN PF_USER_INFO OU ON OU.USER_ID = U.ID WHERE D.IS_ABLE='1' AND OU.STATUS = 1 AND OU.ID IN (";

	/**
	 * Serves the Organization HQL queries and every native SQL query in this class.
	 */
	@Autowired
	private IBaseDao<Organization, Long> basedao;

	/**
	 * Used only for the Resource HQL lookup.
	 */
	@Autowired
	private IBaseDao<Resource, Long> resourceBasedao;

	@Override
	public List<Organization> queryOrgByParentId(String pid, String tenantOrgId) {
		// A null or empty pid builds a two-level tree: each root organization gets its direct
		// enabled children attached, with one child query per root.
		if (pid == null || "".equals(pid)) {
			List<Organization> list = basedao.list(FIND_ROOT_ORG);
			if (list != null && list.size() > 0) {// 二层
				for (int i = 0; i < list.size(); i++) {
					Organization org1 = list.get(i);
					String sql = FIND_ORG_BY_PID;
					Object[] params = new Object[] { org1.getId() };
					// With a tenant org id, the only child returned is the one whose id equals it;
					// the parameter array is rebuilt so the tenant id binds to the added
					// placeholder.
					if (StringUtils.isNotBlank(tenantOrgId)) { //权限过滤
						sql += " and o.id = ?";
						params = new Object[] { org1.getId(), tenantOrgId };
					}
					// The ordering is appended last so that it follows any condition added just
					// before.
					sql += "  order by o.sort,o.dLevelCode ";
					List<Organization> subOrgs = basedao.list(sql, params);
					if (subOrgs != null && subOrgs.size() > 0) {
						for (Organization subOrg : subOrgs) {
							// 0:组织，1:用户
							if ("0".equals(subOrg.getdLevel())) {
								subOrg.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
							} else if ("1".equals(subOrg.getdLevel())) {
								subOrg.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
							}
						}
					}
					// The query result is attached as is, so a root with no children carries an
					// empty or null list.
					list.get(i).setChildren(subOrgs);
				}
			}
			return list;
		} else {
			// Parent id "1" gets the same filtered, ordered and icon-tagged child query as a root
			// does.
			if ("1".equals(pid)) {
				String sql = FIND_ORG_BY_PID;
				Object[] params = new Object[] { pid };
				if (StringUtils.isNotBlank(tenantOrgId)) { //权限过滤
					sql += " and o.id = ?";
					params = new Object[] { pid, tenantOrgId };
				}
				sql += "  order by o.sort,o.dLevelCode ";
				List<Organization> subOrgs = basedao.list(sql, params);
				if (subOrgs != null && subOrgs.size() > 0) {
					for (Organization subOrg : subOrgs) {
						// 0:组织，1:用户
						if ("0".equals(subOrg.getdLevel())) {
							subOrg.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
						} else if ("1".equals(subOrg.getdLevel())) {
							subOrg.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
						}
					}
				}
				return subOrgs;
			} else {
				// Any other id runs the bare template: no tenant filter, no ordering and no icons.
				List<Organization> subOrgs = basedao.list(
						FIND_ORG_BY_PID, new Object[] { pid });
				return subOrgs;
			}
		}

	}

	@Override
	public List<Map<String, Object>> queryRoleByParentId(String pid) {
		// A null or empty pid returns the top-level departments, each with its sub-departments and
		// roles under a "children" key.
		if (pid == null || "".equals(pid)) {
			List<Map<String, Object>> list =  basedao.findByNativeSQLToListMap(FIND_ORG_BY_SQL);
			if (list!=null && list.size()>0) {// 二层
                for (int i = 0; i < list.size(); i++){
                    Map<String,Object> map = list.get(i);
                    // The cast needs the ID column to come back as a String.
                    String id = (String)map.get("ID");
                    // FIND_ROLE_BY_PID has four placeholders, all given the same id. They are the
                    // parent id for child departments, then twice the parent's DLEVELCODE lookup
                    // (a null code widens the pattern to '%', otherwise it becomes a prefix
                    // match), then the parent id again for roles. Department rows carry TYPE '0'
                    // and role rows TYPE '999'.
                    List<Map<String, Object>> children = basedao.findByNativeSQLToListMap(
                            FIND_ROLE_BY_PID, new Object[] { id , id , id , id });
                    if (children!=null && children.size()>0) {
                    	for(Map<String,Object> c:children) {
                    		String type = (String)c.get("TYPE");
                    		// Role rows (TYPE '999') get the user icon; department rows get the
                    		// organization icon.
                    		if("999".equals(type)){
                    			c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
                    		}else{
                    			c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
                    		}
                    	}
                    }
                    list.get(i).put("children", children);
                }
            }
		    return list;
		} else {
            // A given pid returns its children without an icon key.
            return basedao.findByNativeSQLToListMap(FIND_ROLE_BY_PID, new Object[] { pid , pid , pid , pid });
		}
	}

	@Override
	public GridView queryUserByOrgId(Map<String, Object> param) {
		String orgId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		// Subquery for the ids of a department and all its descendants. t1 matches when its
		// DLEVELCODE starts with the given department's code, so code 001 matches 001 and 001002.
		// It holds one placeholder.
		String sb = "(SELECT t1.id as ID " + " FROM PF_ORG_DEPARTMENT t1 " + " INNER JOIN (SELECT * "
				+ " FROM PF_ORG_DEPARTMENT t " + " WHERE t.ID = ?) t2 "
				+ " ON t1.DLEVELCODE LIKE CONCAT(t2.DLEVELCODE, '%'))";

		// 组装兼职用户
		String queryPartTimeSql = " ) UNION (SELECT DISTINCT  U.ID, U.USER_NAME AS USERNAME, OU.NAME     AS NAME, OU.CODE     AS CODE, OU.EMAIL    AS EMAIL, "
				+ "D.ID  AS DEPTID, D.NAME     AS DEPTNAME FROM PF_USER_INFO U  LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID "
				+ "LEFT JOIN PF_ORG_DEPARTMENT D ON OU.DEPT_ID = D.ID "
				+ "INNER JOIN (SELECT DISTINCT DEPT_ID, UD.USER_ID AS id FROM PF_ORG_DEPARTMENT D "
				+ "INNER JOIN PF_ORG_USER_DEPARTMENT UD ON D.ID = UD.DEPT_ID WHERE D.ID IN "
				+ sb.toString() + ") t" + " ON OU.ID = t.ID" + " WHERE U.STATUS = 1";
		// Paging settings are read from the same request map.
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			// The term is trimmed, uppercased and wrapped in % so it matches anywhere in
			// upper(name) or upper(code); ' ab ' becomes %AB%.
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			// findUserByDeptId opens "FROM ((" and its first subquery, and queryPartTimeSql begins
			// with " ) UNION (" to close it. That union branch adds users linked to the subtree
			// through PF_ORG_USER_DEPARTMENT.
			String sql = findUserByDeptId + " ";
			Object[] params = new Object[] { orgId, orgId };
			// Placeholder order is the main subtree id, its optional exclusion, the union subtree
			// id, then its optional exclusion, so both SQL parts and the array change together.
			if (isFilter) {
                sql += " and ou.id != ?";
                queryPartTimeSql = queryPartTimeSql + " and ou.id != ?";
                params = new Object[] { orgId, currentUserId, orgId, currentUserId };
            }
			// Closes the union branch and the outer FROM, naming the union t so the outer WHERE
			// filters on its NAME and CODE columns.
			queryPartTimeSql += ")) t";
			sql = sql + " " + queryPartTimeSql + " WHERE (upper(name) like ? or upper(code) like ?)" + "  order by name";
			// Search terms bind last because their placeholders come last; with filtering on, the
			// array is orgId, currentUserId, orgId, currentUserId, %AB%, %AB%.
			return basedao.findByNativeSQLToGridMap(sql, appendParams(params, name, name), pageAble);
		} else {
			String sql = findUserByDeptId + " ";
			Object[] params = new Object[] { orgId, orgId };
			if (isFilter) {
                sql = sql + " and ou.id != ?";
                queryPartTimeSql = queryPartTimeSql + " and ou.id != ?";
                params = new Object[] { orgId, currentUserId, orgId, currentUserId };
            }
			queryPartTimeSql = queryPartTimeSql + ")) t";
			// Without a search term the outer query gets only the ordering, with no WHERE.
			sql = sql +queryPartTimeSql + " order by name";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public GridView queryUserByRoleId(Map<String, Object> param) {
		// The id fills both placeholders of findUesrByRoleId. It matches roles attached to any
		// department in that department's subtree, or the role with that id, so either a
		// department id or a role id works.
		String roleId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			String sql = findUesrByRoleId + " ";
			// The STATUS check repeats the one in the template and adds no placeholder.
			sql += " and (upper(ou.name) like ? "
					+ "or upper(ou.code) like ?)"+" and U.STATUS = 1";
			// Parameters follow placeholder order: the id twice, the search term twice, then the
			// optional excluded user id.
			Object[] params = new Object[] { roleId, roleId, name, name };
			if (isFilter){sql = sql + " and ou.id != ?"; params = new Object[] { roleId, roleId, name, name, currentUserId };}
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		} else {
			String sql = findUesrByRoleId + " ";
			sql = sql + " and U.STATUS = 1";
			// Only the two id placeholders remain when there is no search term.
			Object[] params = new Object[] { roleId, roleId };
			if (isFilter){sql = sql + " and ou.id != ?"; params = new Object[] { roleId, roleId, currentUserId };}
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public List<Map<String, Object>> queryUserByCodes(List<String> codes) {
		// An empty list returns at once, since an IN with no values would not be valid SQL.
		if (codes.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuffer sql = new StringBuffer(findUserByUserNames);
		// Adds one placeholder per value, with commas between them; three codes give " ? , ? , ?
		// ", so the list elements bind in order.
		for (int i = 0; i < codes.size(); i++) {
			sql.append(" ? ");
			if (i != codes.size() - 1) {
				sql.append(",");
			}
		}
		sql.append(" ) ");
		return basedao.findByNativeSQLToListMap(sql.toString(), codes.toArray());
	}

	@Override
	public List<Resource> queryResourceByParentId(String pid) {
		// Returns the resources of type '0' directly under pid, with no ordering.
		return resourceBasedao.list(FIND_RESOURCE_BY_PID, new Object[] { pid });
	}

	@Override
	public GridView queryDesignerUserByOrgId(Map<String, Object> param) {

		// Same assembly as queryUserByOrgId. Here the main query keeps only users holding role
		// code SYS_SJRY, and the union branch applies the same role test to users attached through
		// PF_ORG_USER_DEPARTMENT.
		String orgId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");

		// 组装根据组织获取用户
		String sb = "(SELECT t1.id as ID " + " FROM PF_ORG_DEPARTMENT t1 " + " INNER JOIN (SELECT * "
				+ " FROM PF_ORG_DEPARTMENT t " + " WHERE t.ID = ?) t2 "
				+ " ON t1.DLEVELCODE LIKE CONCAT(t2.DLEVELCODE, '%'))";
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		// 组装兼职用户
		String queryPartTimeSql = " ) UNION (SELECT DISTINCT U.ID, U.USER_NAME AS USERNAME, OU.NAME     AS NAME, OU.CODE     AS CODE, OU.EMAIL    AS EMAIL, "
				+ "D.ID  AS DEPTID, D.NAME      AS DEPTNAME FROM PF_USER_INFO U  LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID "
				+ "LEFT JOIN PF_ORG_DEPARTMENT D ON OU.DEPT_ID = D.ID "
				+ "INNER JOIN (SELECT DISTINCT DEPT_ID, UD.USER_ID AS id FROM PF_ORG_DEPARTMENT D "
				+ "INNER JOIN PF_ORG_USER_DEPARTMENT UD ON D.ID = UD.DEPT_ID WHERE D.ID IN "
				+ sb.toString() + ") t" + " ON OU.ID = t.ID" + " WHERE U.STATUS = 1"
				+ " AND OU.ID IN (SELECT USER_ID" + " FROM PF_ORG_USER_ROLE UR"
				+ " LEFT JOIN PF_ORG_ROLE R" + " ON UR.ROLE_ID = R.ID"
				+ " WHERE R.ROLE_CODE = 'SYS_SJRY')";
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			String sql = findDesignerUserByDeptId + " ";
			Object[] params = new Object[] { orgId, orgId };
			// These three filter steps go together: each branch gains one exclusion, and
			// currentUserId follows each orgId in the array.
			if (isFilter){sql = sql + " and ou.id != ?";}
			if (isFilter){queryPartTimeSql = queryPartTimeSql + " and ou.id != ?";}
			if (isFilter){params = new Object[] { orgId, currentUserId, orgId, currentUserId };}
			queryPartTimeSql += ")) t";
			// The outer WHERE on the union t adds the two search terms after every subquery
			// parameter.
			sql = sql + " " + queryPartTimeSql + " WHERE (upper(name) like ? or upper(code) like ?)" + "  order by name";
			return basedao.findByNativeSQLToGridMap(sql, appendParams(params, name, name), pageAble);
		} else {
			String sql = findDesignerUserByDeptId + " ";
			Object[] params = new Object[] { orgId, orgId };
			if (isFilter){sql = sql + " and ou.id != ?";}
			if (isFilter){queryPartTimeSql = queryPartTimeSql + " and ou.id != ?";}
			if (isFilter){params = new Object[] { orgId, currentUserId, orgId, currentUserId };}
			queryPartTimeSql += ")) t";
			sql += queryPartTimeSql + " order by name";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public GridView getUserByWorkgroupId(Map<String, Object> param) {
		String workgroupId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			String sql = "";
			// If the id belongs to a department, every work group whose DEPARTMENT_ID is that
			// department matches. Otherwise the id is taken as a work-group id. Either way exactly
			// one placeholder is added.
			if (judgeIsDept(workgroupId)) {
				sql = findUesrByWorkgroupId + " and R.id  in ( (SELECT R.id FROM PF_ORG_GROUP R inner "
						+ "join PF_ORG_DEPARTMENT D ON R.DEPARTMENT_ID = D.id and D.id = ?))";
			} else {
				// No leading space is needed here because findUesrByWorkgroupId ends with one.
				sql = findUesrByWorkgroupId + "and R.id = ?";
			}
            sql += " and (upper(ou.name) like ? or upper(ou.code) like ?)";
			// Order is the group or department id, both search terms, then the optional excluded
			// user.
			Object[] params = new Object[] { workgroupId, name, name };
			if (isFilter) {
                sql += " and ou.id != ?";
                params = new Object[] { workgroupId, name, name, currentUserId };
            }
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		} else {
			// 排除自己获取信息
			String sql = "";
			// This branch uses the same department-or-group test, with only the id bound.
			if (judgeIsDept(workgroupId)) {
				sql = findUesrByWorkgroupId + " and R.id  in ( (SELECT R.id FROM PF_ORG_GROUP R inner join PF_ORG_DEPARTMENT D ON R.DEPARTMENT_ID = D.id and D.id = ?))";
			} else {
				sql = findUesrByWorkgroupId + " and r.id  = ?";
			}
			Object[] params = new Object[] { workgroupId };
			if (isFilter) {
                sql += " and ou.id != ?";
                params = new Object[] { workgroupId, currentUserId };
            }
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public GridView queryDesignerUserByRoleId(Map<String, Object> param) {
		// Works like queryUserByRoleId, but findDesignerUesrByRoleId also requires, through
		// EXISTS, that the user holds a role coded SYS_SJRY. Placeholders and parameter order are
		// unchanged.
		String roleId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			String sql = findDesignerUesrByRoleId + " ";
			sql += " and (upper(ou.name) like ? "
					+ "or upper(ou.code) like ?)"+" and U.STATUS = 1";
			Object[] params = new Object[] { roleId, roleId, name, name };
			// The excluded user id goes last, after the search terms, matching where its
			// placeholder is appended.
			if (isFilter){sql = sql + " and ou.id != ?"; params = new Object[] { roleId, roleId, name, name, currentUserId };}
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		} else {
			String sql = findDesignerUesrByRoleId + " ";
			sql = sql + " and U.STATUS = 1";
			Object[] params = new Object[] { roleId, roleId };
			if (isFilter){sql = sql + " and ou.id != ?"; params = new Object[] { roleId, roleId, currentUserId };}
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public GridView getDesignerUserByWorkgroupId(Map<String, Object> param) {
		// Same branching as getUserByWorkgroupId over findDesignerUesrByWorkgroupId, whose EXISTS
		// keeps only users with a SYS_SJRY role.
		String workgroupId = (String) param.get("id");
		String name = (String) param.get("name");
		String currentUserId = (String)param.get("currentUserId");
		boolean isFilter = Boolean.parseBoolean((String)param.get("isFilterCurrentUser"));
		PageAble pageAble = PageAble.createPage(param);
		if (name!=null && !"".equals(name)) {
			name = name.trim();
			// 模糊匹配参数
			name = "%" + name.toUpperCase() + "%";
			String sql = "";
			// A department id expands to all work groups of that department; any other id is
			// matched as the group itself.
			if (judgeIsDept(workgroupId)) {
				sql = findDesignerUesrByWorkgroupId + " and R.id  in ( (SELECT R.id FROM PF_ORG_GROUP R inner join PF_ORG_DEPARTMENT D ON R.DEPARTMENT_ID = D.id and D.id = ?))";
			} else {
				sql = findDesignerUesrByWorkgroupId + "and R.id = ?";
			}
			sql += " and (upper(ou.name) like ? or upper(ou.code) like ?)";
			Object[] params = new Object[] { workgroupId, name, name };
			if (isFilter) {
                sql += " and ou.id != ?";
                params = new Object[] { workgroupId, name, name, currentUserId };
            }
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		} else {
			// 排除自己获取信息
			String sql = "";
			if (judgeIsDept(workgroupId)) {
				sql = findDesignerUesrByWorkgroupId + " and R.id  in ( (SELECT R.id FROM PF_ORG_GROUP R inner join PF_ORG_DEPARTMENT D ON R.DEPARTMENT_ID = D.id and D.id = ?))";
			} else {
				sql = findDesignerUesrByWorkgroupId + " and r.id  = ?";
			}
			// Only the id, plus the optional excluded user, is bound when there is no search term.
			Object[] params = new Object[] { workgroupId };
			if (isFilter) {
                sql += " and ou.id != ?";
                params = new Object[] { workgroupId, currentUserId };
            }
			sql += " order by OU.NAME ";
			return basedao.findByNativeSQLToGridMap(sql, params, pageAble);
		}
	}

	@Override
	public Map<String, Object> getDeptInfoByUserId(String userId) {
		// The argument binds against PF_USER_INFO.user_id, the organization user id joined to
		// PF_ORG_USER, not PF_USER_INFO.ID.
		String sql = " select OU.dept_id as deptId ,D.DLEVELCODE as dlevelcode from PF_USER_INFO U inner join PF_ORG_USER OU on U.user_id = OU.id inner join PF_ORG_DEPARTMENT D on D.id = OU.dept_id and U.user_id = ?";
		List<Map<String, Object>> listMap = basedao.findByNativeSQLToListMap(sql, new Object[] { userId });
		// At least one row is expected: an empty result makes get(0) throw, and with several rows
		// only the first is returned.
		return listMap.get(0);
	}

	private static Object[] appendParams(Object[] params, Object... extra) {
		// Builds a new, longer array with extra after params, so {a, b} plus {x, y} gives {a, b,
		// x, y} and the caller's array is left as it was.
		Object[] all = Arrays.copyOf(params, params.length + extra.length);
		System.arraycopy(extra, 0, all, params.length, extra.length);
		return all;
	}

	/**
	 * 仅供判断是否是部门，见于工作组中
	 */
	private boolean judgeIsDept(String id) {
		// Returns true when at least one department row has this id and false when none does; only
		// whether the list is empty matters.
		String sql = "select * from PF_ORG_DEPARTMENT where id = ?";
		List<Map<String, Object>> listMap = basedao.findByNativeSQL(sql, new Object[] { id });
		if (listMap.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
}
