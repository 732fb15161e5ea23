/*
 * Data access for links between organization users and roles: it adds, deletes and retypes those
 * links and runs paged searches for the users in a role, the roles of a user, and the users who
 * may still be added to a role. HQL strings run through the injected base DAOs, and native SQL
 * strings run for department-tree and submit-record queries. Most searches start from a fixed
 * query text and append optional filters, pushing one bind value per added placeholder so values
 * stay in placeholder order. Sorting and role-code filtering are drawn from fixed tables in this
 * class, never from caller-supplied query text.
 */
package com.valdarex.tempo.organization.role.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.role.dao.IOrgUserRoleDao;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings({"unchecked","rawtypes"})
@Repository
public class OrgUserRoleDao implements IOrgUserRoleDao {
	// Runs the HQL for OrgUserRole entities: lookups, saves, deletes and the paged role-member
	// grid.
	@Autowired
	IBaseDao<OrgUserRole, Long> baseDao;
	// Serves OrgUser lists and also every native SQL call here, including the role-type update and
	// the submit-record delete.
	@Autowired
	IBaseDao<OrgUser, Long> orgUserDao;
	// Used only to resolve a department id into its level code for the subtree query.
	@Autowired
	private IOrgDao orgDao;
	/**
	 * 删除orgUserRole的语句
	 */
	private static final String DELETE_ORGUSERROLE_ID = "delete from OrgUserRole where id = ?";
	// The named list parameter receives the whole id array as a single bound value.
	private static final String DELETE_BY_ORG_USER_IDS = "delete from OrgUserRole where userId in (:inList0)";
	private static final String QUERY_ORGUSERROLE_ROLEID =  "from OrgUserRole where roleId = ?";
	private static final String QUERY_ORGUSER_ROLE_BY_USERID =  "from OrgUserRole where userId = ?";

	// Used before an insert so that a role and user pair is stored at most once.
	private static final String QUERY_ORGUSERROLE_ROLEID_USERID =  "from OrgUserRole where roleId = ? and userId = ?";
	// Maps grid column names to HQL sort expressions; a column missing from this map falls back to
	// the default ordering.
	private Map<String, String> sortFieldMapping = new HashMap<String, String>();
	/**
	 * 分页查询organizationRole 的语句
	 */
	private static final String QUERY_ORGUSERROLE_ROLEID_PAGE  = "select new map(ur.id as id,ur.roleId as roleId,ur.userId as userId,ur.deptId as deptId,CASE WHEN ur.type IS NULL THEN 1 ELSE ur.type END AS type, u.name as userName,u.code as userCode,o.name as deptName) from OrgUserRole ur, Organization o ,OrgUser u where ur.userId = u.id and u.deptId = o.id and ur.roleId = ? ";
	/**
	 * 角色管理根据用户分页查询其下的角色的语句
	 */
	private static final String QUERY_ROLE_BY_ORGUSER  = "select new map(ur.id as id, ur.roleId as roleId, r.name as roleName, r.roleCode as roleCode, o.id as deptId, o.name as deptName) from OrgUserRole ur, Organization o, OrgUser u, Role r where u.deptId = o.id and r.id = ur.roleId and u.id = ur.userId and u.id = ?";
	/**
	 * 根据角色id和姓名查询该角色下的用户，分页
	 */
	private static final String QUERY_ORGUSER_ROLEID_UNAME_PAGE = "select new map(u.id as id,ur.roleId as roleId,u.name as name,u.code as code,o.name as deptName) from OrgUserRole ur, Organization o ,OrgUser u where ur.userId = u.id and u.deptId = o.id and ur.roleId = ? and (upper(u.name) like ? or upper(u.code) like ? )";
	
	/**
	 * 查询角色下用户时，根据姓名动态查询该角色下未绑定的用户的语句
	 */
	private static final String QUERY_UNSELECT_ORGUSER =  "select new OrgUser(ou.id, ou.name, ou.code, ou.sex, ou.birthday, ou.handPhoneNo, ou.familyPhone, ou.email, ou.weixinNo, ou.systemUser, ou.sortNo,og.id, og.deptCode, og.name) from OrgUser ou, Organization og where ou.deptId = og.id and ou.name like ? and ou.id not in (select r.userId from OrgUserRole r where r.roleId = ?)";
	// Left open; updateOrgUserRoleType appends one placeholder per id and the closing parenthesis.
	private static final String UPDATE_ORGUSERROLE_TYPE =  "update OrgUserRole o set o.type=? where o.id in ( ";
	
	/**
	 * 查询该组织机构及下级中用户角色类型为2的人员
	 */
	private static final String QUERY_DEPT_CGGLY_ROLE_SQL = 
			"SELECT * FROM ( SELECT pou.code AS CODE, pou.name AS NAME, pui.id AS ID, pui.USER_NAME AS USERNAME, pod.name AS DEPTNAME, pod.id AS DEPTID FROM pf_user_info pui LEFT JOIN pf_org_user pou ON pui.USER_ID = pou.ID LEFT JOIN pf_org_user_role pour ON pour.USER_ID = pou.ID LEFT JOIN pf_org_department pod ON pou.DEPT_ID = pod.ID WHERE pour.type = 2 AND pod.DLEVELCODE LIKE ? ";
	// Appended after the first branch's derived table is closed, and closed by the caller with " )
	// t1 ".
	private static final String QUERY_DEPT_CGGLY_ROLE_SQL_JZ = 
		" UNION SELECT * FROM ( SELECT OU.code      AS CODE, OU.name      AS NAME, U.id        AS ID, U.USER_NAME AS USERNAME, D.name      AS DEPTNAME, D.id        AS DEPTID FROM PF_USER_INFO U LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID LEFT JOIN PF_ORG_DEPARTMENT D ON OU.DEPT_ID = D.ID INNER JOIN (SELECT DISTINCT DEPT_ID, UD.USER_ID AS id FROM PF_ORG_DEPARTMENT D INNER JOIN PF_ORG_USER_DEPARTMENT UD ON D.ID = UD.DEPT_ID WHERE D.DLEVELCODE LIKE ?) t11 ON OU.ID = t11.ID WHERE U.STATUS = 1 AND OU.ID IN (SELECT USER_ID  FROM PF_ORG_USER_ROLE UR LEFT JOIN PF_ORG_ROLE R ON UR.ROLE_ID = R.ID  WHERE R.ROLE_CODE = 'SYS_CGGLY' AND UR.TYPE = 2) ";
	
	
	private static final String QUERY_ALL_UNSELECT_ORGUSER_BY_ROLEID = 
			"SELECT DISTINCT ou.ID AS \"id\", ou.NAME AS \"name\", ou.CODE AS \"code\", ou.SEX AS \"sex\", ou.BIRTHDAY AS \"birthday\", ou.HANDSET AS \"handPhoneNo\", ou.FAMILY_PHONE AS \"familyPhone\", ou.EMAIL AS \"email\", ou.WEIXIN_NO AS \"weixinNo\", ou.SYSTEM_USER AS \"systemUser\", ou.SORTNO AS \"sortNo\", org.ID AS \"deptId\", org.DEPTCODE AS \"deptCode\", org. NAME AS \"deptName\" FROM PF_ORG_USER ou LEFT JOIN PF_ORG_DEPARTMENT org ON ou.DEPT_ID = org.id LEFT JOIN ( SELECT ud.*, d.DLEVELCODE AS DLEVELCODE FROM pf_org_user_department ud LEFT JOIN pf_org_department d ON ud.DEPT_ID = d.ID ) oud ON oud.USER_ID = ou.ID "
			+"WHERE ou.id NOT IN ( select our.user_id from pf_org_user_role our LEFT JOIN pf_org_role orr ON orr.id = our.ROLE_ID where orr.ROLE_CODE in (#) ) and ou.id <> 'mailAdmin'";
	
	// Excludes users holding any filtered role through a left join whose matched user id must be
	// null; the # is replaced with one placeholder per role code.
	private static final String QUERY_ALL_UNSELECT_ORGUSER_BY_ROLEID2 = 
			"SELECT DISTINCT ou.ID AS id, ou.NAME AS name, ou.CODE AS code, ou.SEX AS sex, ou.BIRTHDAY AS birthday, ou.HANDSET AS handPhoneNo, ou.FAMILY_PHONE AS familyPhone, ou.EMAIL AS email, ou.WEIXIN_NO AS weixinNo, ou.SYSTEM_USER AS systemUser, ou.SORTNO AS sortNo, org.ID AS deptId, org.DEPTCODE AS deptCode, org. NAME AS deptName FROM PF_ORG_USER ou LEFT JOIN PF_ORG_DEPARTMENT org ON ou.DEPT_ID = org.id LEFT JOIN ( SELECT ud.*, d.DLEVELCODE AS DLEVELCODE FROM pf_org_user_department ud LEFT JOIN pf_org_department d ON ud.DEPT_ID = d.ID ) oud ON oud.USER_ID = ou.ID "
			+"LEFT JOIN ( select our.user_id from pf_org_user_role our LEFT JOIN pf_org_role orr ON orr.id = our.ROLE_ID where orr.ROLE_CODE in (#) ) tt on tt.USER_ID = ou.ID WHERE tt.USER_ID IS NULL AND ou.id <> 'mailAdmin'";
	

	// Only these four grid columns can be sorted on; each maps to an alias in
	// QUERY_ORGUSERROLE_ROLEID_PAGE.
	public OrgUserRoleDao(){
		sortFieldMapping.put("deptName","o.name");
		sortFieldMapping.put("userName","u.name");
		sortFieldMapping.put("userCode","u.code");
		sortFieldMapping.put("type","ur.type");
	}
	// Returns the argument whether or not it was saved; if the same roleId and userId pair already
	// exists, nothing is written.
	@Override
	public OrgUserRole insertOrgUserRole(OrgUserRole orgUserRole){
		OrgUserRole our = baseDao.get(QUERY_ORGUSERROLE_ROLEID_USERID, new Object[]{orgUserRole.getRoleId(),orgUserRole.getUserId()});
		if(our == null){
			baseDao.save(orgUserRole);
		}
		
		return orgUserRole;
	}

	@Override
	public int deleteOrgUserRole(String id) {
		return baseDao.delete(DELETE_ORGUSERROLE_ID, id);
	}
	
	// Removes every role link of the given users in one statement and returns the deleted-row
	// count.
	@Override
	public int deleteRolesByOrgUserIds(String[] ids) {
		return orgUserDao.delete(DELETE_BY_ORG_USER_IDS, new Object[]{ids});
	}

	// Bind values follow the order of the query's placeholders: roleId from "parentId" first, then
	// two name patterns, then the level-code prefix. A rows type that is null is reported as 1.
	@Override
	public GridView queryOrgUserRoleByRoleId(Map params, PageAble pageAble) {
		String roleId = (String)params.get("parentId");
		String name = (String)params.get("name");
		String sidx = (String)params.get("sidx");
		String sord = (String)params.get("sord");
		String dLevelCode = (String)params.get("dLevelCode");
		Object[] param = {roleId};
		StringBuffer sql = new StringBuffer(QUERY_ORGUSERROLE_ROLEID_PAGE);
		if(StringUtils.isNotBlank(name)){
			// Upper-casing matches the upper() applied in the query; "_" and "%" get a backslash
			// so they match literally, e.g. "a_b" becomes the pattern "%A\_B%".
			name = name.toUpperCase();
			name = name.replaceAll("_", "\\\\_");
			name = name.replaceAll("%", "\\\\%");
			sql.append(" and ( upper(u.name) like ? ");
			param = ArrayUtils.add(param,"%" +name+ "%");
			sql.append(" or upper(u.code) like ? ) ");
			param = ArrayUtils.add(param,"%" +name+ "%");
		}
		if(dLevelCode != null && !"".equals(dLevelCode)){
			sql.append(" and o.dLevelCode like ? ");
			// Prefix match on the department level code keeps only users of that department and
			// its subtree.
			param = ArrayUtils.add(param,""+ dLevelCode + "%");
		}
		sql.append(" order by ");
		// Example: sidx "userName" with sord "DESC" yields "order by u.name desc"; any sord other
		// than "desc" gives "asc".
		if(sidx!=null&&!sidx.isEmpty() && sortFieldMapping.containsKey(sidx)){
			// only a fixed sort direction may enter the query text
			sql.append(sortFieldMapping.get(sidx)+" "+("desc".equalsIgnoreCase(sord) ? "desc" : "asc"));
		}else {
			sql.append(" u.sortNo, u.name");
		}
		
		return baseDao.list(sql.toString(), param, pageAble);
	}

	@Override
	public List<OrgUserRole> queryOrgUserRoleByRoleId(String roleId) {
		return baseDao.list(QUERY_ORGUSERROLE_ROLEID, new Object[]{roleId});
	}

    // Lists users not yet holding the role or any role that conflicts with it, optionally limited
    // to an organization subtree and a name or code search, mapped into OrgUser beans.
    @Override
    public GridView listUnSelectAllUserByRoleId(Map params, PageAble pa) {
        String name = (String) params.get("name");
        String orgId = (String) params.get("orgId");
        String roleCode = (String) params.get("roleCode");
        String sql = QUERY_ALL_UNSELECT_ORGUSER_BY_ROLEID2;
        // roleCode must be non-null: with the three-member setting off it is split as is.
        String filterRoleCode = getFilterRoleCodes(roleCode);
        String[] filterRoleCodes = filterRoleCode.split(",");
        StringBuffer codeParam = new StringBuffer();
        // Builds one placeholder per code, e.g. three codes give "?,?,?".
        for(int i = 0; i < filterRoleCodes.length; i++){
        	codeParam.append("?");
        	if(i != filterRoleCodes.length - 1){
        		codeParam.append(",");
        	}
        }
        sql = sql.replaceAll("#", codeParam.toString());
        List<String> param = new ArrayList<String>();
        /* 若与角色有关系，说明在角色中已经被选择 ，故不能再选择*/
        param.addAll(Arrays.asList(filterRoleCodes));
        StringBuffer sb = new StringBuffer(sql);
        // 未选中用户只在某用户组织的下级可见
        if(!"1".equals(orgId)){
            sb.append(" AND ( org.DLEVELCODE LIKE CONCAT( ( SELECT t.DLEVELCODE FROM pf_org_department t WHERE t.id = ? ), '%' )"
            		+ " OR oud.DLEVELCODE LIKE CONCAT( ( SELECT t.DLEVELCODE FROM pf_org_department t WHERE t.id = ? ), '%' ) ) ");
            param.add(orgId);
            param.add(orgId);
        }
        // Unlike the HQL searches, "_" and "%" in the name are not escaped here and act as
        // wildcards.
        if(StringUtils.isNotEmpty(name)) {
            sb.append(" and (upper(ou.name) like ? or upper(ou.code) like ?)");
            param.add("%"+name.toUpperCase()+"%");
            param.add("%"+name.toUpperCase()+"%");
        }
        sb.append(" order by ou.sortno, ou.name ");
        // The alias array must list the SELECT column aliases in the same order for the bean
        // mapping.
        return orgUserDao.findByNativeSQLToBeanWithAlias(sb.toString(), param.toArray(), pa, OrgUser.class, new String[]{"id", "name", "code", "sex", "birthday", "handPhoneNo", "familyPhone", "email",
            "weixinNo", "systemUser", "sortNo", "deptId", "deptCode", "deptName"});
    }

    // Returns a comma-separated list that always starts with roleCode. When the three-member
    // setting is on, type "DL" selects the DL list and any other type the JG list.
    private String getFilterRoleCodes(String roleCode) {
    	boolean isThreeMemberEnable = ThreeMemberUtil.isThreeMemberEnable();
    	String type = ThreeMemberUtil.getThreeMemberType();
    	if(isThreeMemberEnable){
    		if(type.equals("DL")){
    			return getDLFilterRoleCodes(roleCode);
    		}else{
    			return getJGFilterRoleCodes(roleCode);
    		}
    	}else{
    		return roleCode;
    	}
    }
    
    // XTGLY, SYS_AQGLY and SYS_AQSJY each return seven codes, themselves plus the other six listed
    // codes. SYS_SJRY, SYS_CGGLY, SYS_SPGLY and SYS_SJGLY return themselves plus SYS_AQSJY,
    // SYS_AQGLY and XTGLY, so four codes. Any other code returns alone.
    private String getJGFilterRoleCodes(String roleCode){
    	if("XTGLY".equals(roleCode)){
    		return roleCode + "," + "SYS_AQSJY" + "," + "SYS_AQGLY" + "," + "SYS_SPGLY" + "," + "SYS_SJRY"+ "," + "SYS_SJGLY" + "," + "SYS_CGGLY";
    	}else if("SYS_AQGLY".equals(roleCode)){
    		return roleCode + "," + "SYS_AQSJY" + "," + "XTGLY" + "," + "SYS_SPGLY" + "," + "SYS_SJRY"+ "," + "SYS_SJGLY" + "," + "SYS_CGGLY";
    	}else if("SYS_AQSJY".equals(roleCode)){
    		return roleCode + "," + "SYS_AQGLY" + "," + "XTGLY" + "," + "SYS_SPGLY" + "," + "SYS_SJRY"+ "," + "SYS_CGGLY" + "," + "SYS_SJGLY";
    	}else{
    		if("SYS_SJRY".equals(roleCode) || "SYS_CGGLY".equals(roleCode)
											|| "SYS_SPGLY".equals(roleCode)
											|| "SYS_SJGLY".equals(roleCode)){
    			return roleCode + "," + "SYS_AQSJY" + "," + "SYS_AQGLY" + "," + "XTGLY";
    		}else{
    			return roleCode;
		}
    	}
    }

    // Always eight codes; if roleCode is one of the seven listed codes it appears twice, which
    // does not change the IN result.
    private String getDLFilterRoleCodes(String roleCode){
    	return roleCode + "," + "XTGLY" + "," + "SYS_AQSJY" + "," + "SYS_AQGLY" + "," + "SYS_SPGLY" + "," + "SYS_SJRY" + ","
    	+ "SYS_SJGLY" + "," + "SYS_CGGLY";
    }
    
	// uName must be non-null because it is upper-cased before being wrapped in "%" on both sides
	// for the name and code match.
	@Override
	public GridView queryOrgUserByRoleIdAndUName(String roleId,String uName, PageAble pageAble) {
		uName = uName.toUpperCase();
		return baseDao.list(QUERY_ORGUSER_ROLEID_UNAME_PAGE, new Object[]{roleId,"%" + uName + "%","%" + uName + "%"},  pageAble);
	}

	// Same escaped name search as the role-member grid, applied to role name and role code and
	// ordered by the role's sort field.
	@Override
	public GridView listRoleByOrgUser(Map params, PageAble pa) {
		String userId = (String)params.get("userId");
		String name = (String) params.get("name");
		Object[] param = {userId};
		StringBuffer sql = new StringBuffer(QUERY_ROLE_BY_ORGUSER);
		if(StringUtils.isNotBlank(name)){
			name = name.toUpperCase();
			name = name.replaceAll("_", "\\\\_");
			name = name.replaceAll("%", "\\\\%");
			sql.append(" and ( upper(r.name) like ? ");
			param = ArrayUtils.add(param,"%" +name+ "%");
			sql.append(" or upper(r.roleCode) like ? ) ");
			param = ArrayUtils.add(param,"%" +name+ "%");
		}
		sql.append(" order by r.sort");
		return baseDao.list(sql.toString(), param,  pa);
	}

	@Override
	public List<OrgUserRole> listRoleByOrgUser(String userId) {
		return baseDao.list(QUERY_ORGUSER_ROLE_BY_USERID, new Object[]{userId});
	}
	
	 // Bind order follows the query: the name pattern, then roleId in the NOT IN subquery, then
	 // the optional level-code prefix. The name is matched case-sensitively.
	 @Override
    public List<OrgUser> queryUnSelectOrgUserByRoleId(String roleId,String dLevelCode,String name) {
		 String sort = " order by og.sort";
		 if(dLevelCode != null && !"".equals(dLevelCode)){
			 String dLeveLSql = " and og.dLevelCode like ?";
			 return orgUserDao.list(QUERY_UNSELECT_ORGUSER + dLeveLSql + sort, new Object[]{"%" + name + "%", roleId, dLevelCode+"%"});
		 }
		 return orgUserDao.list(QUERY_UNSELECT_ORGUSER + sort, new Object[]{"%" + name + "%", roleId});
    }
	 /**
     * 根据用户角色的关系id更新用户角色类型
     */
	@Override
	public boolean updateOrgUserRoleType(List<String> ids,String type) {
		// An empty or null list counts as success without touching the database.
		if (null == ids || ids.size()<=0) {
			//如果ids无数据，则直接返回
			return true;
		}
		StringBuffer sql = new StringBuffer(UPDATE_ORGUSERROLE_TYPE);
		List<Object> params = new ArrayList<Object>();
		// type must parse as a number, or BigDecimal throws NumberFormatException before any SQL
		// runs.
		params.add(new BigDecimal(type));
		// Example: ids [a, b, c] produce "in ( ?,?,?)" with params [type, a, b, c]; the result is
		// true only when at least one row changed.
		for (int i = 0; i < ids.size(); i++) {
			sql.append("?");
			if (i != ids.size()-1) {
				sql.append(",");
			}
			params.add(ids.get(i));
		}
		sql.append(")");
		return orgUserDao.update(sql.toString(), params.toArray())>0;
	}
	
	// Pages users in the subtree of the department given by "id" through a UNION of two branches.
	// The first takes users with a type 2 role link and main department in the subtree. The second
	// takes users with status 1 linked to any subtree department and holding SYS_CGGLY with type
	// 2.
	@Override
	public GridView queryDeptCgglyRole(Map<String, Object> params) {
		String id = (String)params.get("id");
		// The department must exist, since its level code is read right away.
		Organization org1 = orgDao.getOrgById(id);
		Object[] arr = {org1.getdLevelCode() +"%"};
		
		String name = (String)params.get("name");
		String sql = QUERY_DEPT_CGGLY_ROLE_SQL;
		if(name != null && !"".equals(name.trim())){
			name = "%" + name.trim().toUpperCase() + "%";
			arr = ArrayUtils.add(arr,name);
			arr = ArrayUtils.add(arr,name);
			sql = sql + " AND (upper(pou.name) like ?  or upper(pou.code) like ?)";
		}
		sql = sql + " ) t ";
		// The second branch needs its own level-code prefix, bound after the first branch's
		// optional name values to keep placeholder order.
		arr = ArrayUtils.add(arr,org1.getdLevelCode() +"%");
		sql = sql + QUERY_DEPT_CGGLY_ROLE_SQL_JZ;
		if(name != null && !"".equals(name.trim())){
			name = "%" + name.trim().toUpperCase() + "%";
			arr = ArrayUtils.add(arr,name);
			arr = ArrayUtils.add(arr,name);
			sql = sql + " AND (upper(OU.name) like ?  or upper(OU.code) like ?)";
		}
		sql = sql + " ) t1 ";
		
		// Paging comes from the same params map via PageAble.createPage.
		return orgUserDao.findByNativeSQLToGridMap(sql, arr, PageAble.createPage(params));
	}
	@Override
	public boolean deleteDeptCgglySubmits(List<String> userIds) {
		if (null == userIds || userIds.size()<=0) {
			//如果ids无数据，则直接返回
			return true;
		}
		String sql = "DELETE FROM pf_tempo_runtime_res_submit  WHERE userid IN ( SELECT id FROM pf_user_info WHERE user_id IN ( ";
		// One placeholder per id, e.g. two ids give "IN ( ?,?))" once the closing parentheses are
		// added.
		for (int i = 0; i < userIds.size(); i++) {
			sql = sql + "?";
			if (i != userIds.size()-1) {
				sql = sql + ",";
			}
		}
		sql = sql + "))";
		return orgUserDao.executeNativeSql(sql, userIds.toArray())>0;
	}
}
