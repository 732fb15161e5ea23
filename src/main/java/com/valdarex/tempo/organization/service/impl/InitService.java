/*
 * Sets up the organization module's starting data and builds the two permission views that later
 * queries read. The save methods and the is...Init/Inited checks pass straight through to the init
 * DAO. Each check returns true only when the DAO hands back a non-null, non-empty list.
 * initVPermission reads the dialect name from the base DAO and runs native DDL that flattens
 * resource assignments and tempo assignments into rows keyed by user. Each view's SQL exists in
 * two copies, one per dialect branch, and the two copies must be edited together.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IInitDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.service.IInitService;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 初始化管理的服务逻辑实现.
 */
@Service
public class InitService implements IInitService {
    /**
     * DAO for the init tables; every method except initVPermission delegates to it.
     */
    @Autowired
    private IInitDao initDao;
    /**
     * Generic DAO used only by initVPermission, to read the dialect name and to run raw SQL;
     * unlike initDao it has package-private access.
     */
    @Autowired
    IBaseDao baseDao;
    /**
     * Used only on the Informix branch. The view text there is a plain CREATE VIEW, which cannot
     * replace an existing view, so V_PERMISSION has to be dropped first.
     */
    private static final String DROP_VIEW_PERMISSION = "DROP VIEW IF EXISTS V_PERMISSION";
    /**
     * V_PERMISSION has one row per resource and user, built as a UNION of five branches keyed on
     * PF_RESOURCE_ASSIGN.type. '1' maps obj_id through PF_USER_INFO.id to its user_id. '2' takes
     * obj_id as the user id itself. '3' expands a department id to the PF_ORG_USER rows in it that
     * also have a PF_USER_INFO row. '4' expands a role via PF_ORG_USER_ROLE, and '5' expands a
     * work group via PF_ORG_USER_GROUP. Because UNION removes duplicate rows, a resource granted
     * to the same user through both a role and a group appears once.
     */
    private static final String VIEW_PERMISSION = "CREATE  OR REPLACE  VIEW V_PERMISSION AS "
                                                  + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, ui.user_id user_id " + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm " + "  ON p.id = pm.priv_id " + " JOIN PF_USER_INFO ui "
                                                  + "  ON pm.obj_id = ui.id " + " AND pm.type = '1' UNION SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, pm.obj_id user_id " + " FROM PF_RESOURCE p " + " JOIN PF_RESOURCE_ASSIGN pm "
                                                  + " ON p.id = pm.priv_id " + " AND pm.type = '2' " + " UNION " + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, user1.id user_id "
                                                  + " FROM PF_RESOURCE p " + " JOIN PF_RESOURCE_ASSIGN pm " + "  ON p.id = pm.priv_id JOIN PF_ORG_USER user1 " + " ON pm.obj_id = user1.dept_id " + " JOIN PF_USER_INFO userinfo " + "  ON userinfo.user_id = user1.id " + " AND pm.type = '3' " + " UNION "
                                                  + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, ur.user_id user_id " + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm "
                                                  + "   ON p.id = pm.priv_id JOIN PF_ORG_USER_ROLE ur " + " ON pm.obj_id = ur.role_id " + " AND pm.type = '4' " + " UNION " + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, uw.user_id user_id "
                                                  + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm "
                                                  + "   ON p.id = pm.priv_id JOIN PF_ORG_USER_GROUP uw " + " ON pm.obj_id = uw.workgroup_id AND pm.type = '5' ";
    /**
     * Same five branches as VIEW_PERMISSION; only the header differs, a plain CREATE VIEW, which
     * is why initVPermission drops the view first on this branch. Any change to the select list or
     * the joins must be made here too, or the two dialects will build different views.
     */
    private static final String VIEW_PERMISSION_GBASE8T = "CREATE VIEW V_PERMISSION AS "
                                                  + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, ui.user_id user_id " + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm " + "  ON p.id = pm.priv_id " + " JOIN PF_USER_INFO ui "
                                                  + "  ON pm.obj_id = ui.id " + " AND pm.type = '1' UNION SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, pm.obj_id user_id " + " FROM PF_RESOURCE p " + " JOIN PF_RESOURCE_ASSIGN pm "
                                                  + " ON p.id = pm.priv_id " + " AND pm.type = '2' " + " UNION " + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, user1.id user_id "
                                                  + " FROM PF_RESOURCE p " + " JOIN PF_RESOURCE_ASSIGN pm " + "  ON p.id = pm.priv_id JOIN PF_ORG_USER user1 " + " ON pm.obj_id = user1.dept_id " + " JOIN PF_USER_INFO userinfo " + "  ON userinfo.user_id = user1.id " + " AND pm.type = '3' " + " UNION "
                                                  + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, ur.user_id user_id " + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm "
                                                  + "   ON p.id = pm.priv_id JOIN PF_ORG_USER_ROLE ur " + " ON pm.obj_id = ur.role_id " + " AND pm.type = '4' " + " UNION " + " SELECT p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK,p.CREATETIME,p.URI,p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, uw.user_id user_id "
                                                  + " FROM PF_RESOURCE p JOIN PF_RESOURCE_ASSIGN pm "
                                                  + "   ON p.id = pm.priv_id JOIN PF_ORG_USER_GROUP uw " + " ON pm.obj_id = uw.workgroup_id AND pm.type = '5' ";
    /**
     * Runs on the Informix branch before TEMPO_VIEW_PERMISSION_GBASE8T, for the same reason as
     * DROP_VIEW_PERMISSION.
     */
    private static final String DROP_TEMPO_VIEW_PERMISSION = "DROP VIEW IF EXISTS V_TEMPOPERMISSION";
    /**
     * V_TEMPOPERMISSION has one row per tempo assignment or system permission and user. Type '3'
     * needs four branches: members come from PF_ORG_USER.DEPT_ID or from PF_ORG_USER_DEPARTMENT.
     * Each source covers only the assigned department when HASPROGENY is not '1' (NULL is tested
     * explicitly, since NULL <> '1' is not true). When HASPROGENY is '1', it covers every
     * department whose DLEVELCODE starts with the assigned one's. Example: an assignment on a
     * department coded 001 with HASPROGENY '1' reaches 001 itself plus 001002 and 001003.
     */
    private static final String TEMPO_VIEW_PERMISSION = " CREATE  OR REPLACE   VIEW V_TEMPOPERMISSION AS " + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT POD ON PTA.OBJ_ID = POD.ID " + " JOIN PF_ORG_USER POU ON POD.ID  = POU.DEPT_ID " + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POU.ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY <> '1' OR PTA.HASPROGENY IS NULL "
                                                        + "	 UNION " + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT PO ON PTA.OBJ_ID = PO.ID " + " JOIN PF_ORG_DEPARTMENT POD ON POD.DLEVELCODE LIKE CONCAT(PO.DLEVELCODE,'%') " + " JOIN PF_ORG_USER POU ON POD.ID  = POU.DEPT_ID "
                                                        + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POU.ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY = '1'" + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL," 
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT POD ON PTA.OBJ_ID = POD.ID " + " JOIN PF_ORG_USER_DEPARTMENT POUD ON POD.ID  = POUD.DEPT_ID " + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POUD.USER_ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY <> '1' OR PTA.HASPROGENY IS NULL "
                                                        + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL," 
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT PO ON PTA.OBJ_ID = PO.ID " + " JOIN PF_ORG_DEPARTMENT POD ON POD.DLEVELCODE LIKE CONCAT(PO.DLEVELCODE,'%') " + " JOIN PF_ORG_USER_DEPARTMENT POUD ON POD.ID  = POUD.DEPT_ID "
                                                        + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POUD.USER_ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY = '1'" + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL," 
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_USER_ROLE POUR ON POUR.ROLE_ID = OBJ_ID " + " JOIN PF_USER_INFO PUI ON POUR.USER_ID = PUI.USER_ID " + " AND PTA.TYPE = '4' " + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL," 
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_USER_GROUP POUW ON POUW.WORKGROUP_ID = OBJ_ID " + " JOIN PF_USER_INFO PUI ON POUW.USER_ID = PUI.USER_ID " + " AND PTA.TYPE = '5' " + " UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL," 
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID AS USER_ID, PUI.USER_NAME AS USER_NAME FROM PF_TEMPO_ASSIGN PTA JOIN PF_USER_INFO PUI ON PUI.USER_ID = PTA.OBJ_ID"+
                                                        " UNION "+
                                                        " select tsp.ID, "+ 
                                                        " tsp.CODE,  "+
                                                        " '0' as HASPROGENY, "+
                                                        " r.ID as OBJ_ID, "+ 
                                                        " '' as RESOURCEID,"+
                                                        " tsp.TYPE,"+
                                                        " tsp.URL, "+
                                                        " '0' as enableSaveAsMyAnalyze,"+
                                                        " u.USER_ID, "+
                                                        "  u.USER_NAME"+
                                                        " from pf_tempo_sys_permission tsp"+
                                                        " join PF_ORG_ROLE r on r.role_code = tsp.obj_code"+
                                                        " join PF_ORG_USER_ROLE ur "+
                                                        " on ur.role_id = r.id"+
                                                        " join PF_USER_INFO u on u.user_id = ur.user_id";
    
    /**
     * Same branches as TEMPO_VIEW_PERMISSION, wrapped in select * from( ... ) under a plain CREATE
     * VIEW. In both copies, types '4' and '5' expand OBJ_ID through user roles and user groups,
     * and one branch joins OBJ_ID straight to PF_USER_INFO.USER_ID. The last branch turns
     * pf_tempo_sys_permission rows into per-user rows by matching obj_code to a role code, with
     * fixed '0' flags, an empty RESOURCEID and the role id as OBJ_ID. Every branch must keep the
     * same ten columns in the same order, so a new column goes into all branches of both strings.
     */
    private static final String TEMPO_VIEW_PERMISSION_GBASE8T = " CREATE  VIEW V_TEMPOPERMISSION AS select * from( " + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT POD ON PTA.OBJ_ID = POD.ID " + " JOIN PF_ORG_USER POU ON POD.ID  = POU.DEPT_ID " + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POU.ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY <> '1' OR PTA.HASPROGENY IS NULL "
                                                        + "	 UNION " + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT PO ON PTA.OBJ_ID = PO.ID " + " JOIN PF_ORG_DEPARTMENT POD ON POD.DLEVELCODE LIKE CONCAT(PO.DLEVELCODE,'%') " + " JOIN PF_ORG_USER POU ON POD.ID  = POU.DEPT_ID "
                                                        + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POU.ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY = '1'" + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT POD ON PTA.OBJ_ID = POD.ID " + " JOIN PF_ORG_USER_DEPARTMENT POUD ON POD.ID  = POUD.DEPT_ID " + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POUD.USER_ID "
                                                        + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY <> '1' OR PTA.HASPROGENY IS NULL " + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_DEPARTMENT PO ON PTA.OBJ_ID = PO.ID " + " JOIN PF_ORG_DEPARTMENT POD ON POD.DLEVELCODE LIKE CONCAT(PO.DLEVELCODE,'%') "
                                                        + " JOIN PF_ORG_USER_DEPARTMENT POUD ON POD.ID  = POUD.DEPT_ID " + " JOIN PF_USER_INFO PUI ON PUI.USER_ID = POUD.USER_ID " + " AND PTA.TYPE = '3' WHERE PTA.HASPROGENY = '1'" + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_USER_ROLE POUR ON POUR.ROLE_ID = OBJ_ID " + " JOIN PF_USER_INFO PUI ON POUR.USER_ID = PUI.USER_ID " + " AND PTA.TYPE = '4' " + "	 UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID,PUI.USER_NAME FROM PF_TEMPO_ASSIGN PTA "
                                                        + " JOIN PF_ORG_USER_GROUP POUW ON POUW.WORKGROUP_ID = OBJ_ID " + " JOIN PF_USER_INFO PUI ON POUW.USER_ID = PUI.USER_ID " + " AND PTA.TYPE = '5' " + " UNION "
                                                        + " SELECT PTA.ID AS ID, PTA.CODE AS CODE, PTA.HASPROGENY AS HASPROGENY, PTA.OBJ_ID AS OBJ_ID, PTA.RESOURCEID AS RESOURCEID, PTA.TYPE AS TYPE, PTA.URL AS URL,"
                                                        +"PTA.ENABLE_SAVEAS_MYANALYZE as ENABLESAVEASMYANALYZE, PUI.USER_ID AS USER_ID, PUI.USER_NAME AS USER_NAME FROM PF_TEMPO_ASSIGN PTA JOIN PF_USER_INFO PUI ON PUI.USER_ID = PTA.OBJ_ID"+
                                                        " UNION "+
                                                        " select tsp.ID, "+ 
                                                        " tsp.CODE,  "+
                                                        " '0' as HASPROGENY, "+
                                                        " r.ID as OBJ_ID, "+ 
                                                        " '' as RESOURCEID,"+
                                                        " tsp.TYPE,"+
                                                        " tsp.URL, "+
                                                        " '0' as enableSaveAsMyAnalyze,"+
                                                        " u.USER_ID, "+
                                                        "  u.USER_NAME"+
                                                        " from pf_tempo_sys_permission tsp"+
                                                        " join PF_ORG_ROLE r on r.role_code = tsp.obj_code"+
                                                        " join PF_ORG_USER_ROLE ur "+
                                                        " on ur.role_id = r.id"+
                                                        " join PF_USER_INFO u on u.user_id = ur.user_id)";

    @Override
    public List<Map<String, Object>> list() {
        // Returns the DAO's rows unchanged; no filtering or mapping happens in this layer.
        return initDao.list();
    }

    @Override
    public boolean saveOrg(Organization organization) {
        // Each save method hands one entity to the matching initDao insert and returns its boolean
        // as is; nothing is validated or defaulted first.
        return initDao.insertOrg(organization);
    }

    @Override
    public boolean saveOrgRole(OrgUserRole userRole) {
        // Stores a user-role link (OrgUserRole), not a Role; roles themselves go through saveRole
        // and insertRole.
        return initDao.insertUserRole(userRole);
    }

    @Override
    public boolean saveOrgUser(OrgUser user) {
        // Writes the organization-side OrgUser through insertUser, while saveUser writes a User
        // through insertUserInfo; the two use different DAO inserts.
        return initDao.insertUser(user);
    }

    @Override
    public boolean saveRole(Role role) {
        return initDao.insertRole(role);
    }

    @Override
    public boolean saveUser(User user) {
        return initDao.insertUserInfo(user);
    }

    @Override
    public boolean isSysRoleInit() {
        List<Map<String, Object>> list = initDao.querySysRoles();
        // True only when the DAO returns at least one row; a null result is treated like an empty
        // one, so callers get false rather than an exception.
        if (null != list && list.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean initVPermission() {
    	// The dialect name is matched as a lower-cased substring, so any dialect whose name
    	// contains informix takes the first branch; every other dialect uses the CREATE OR REPLACE
    	// statements.
    	if(baseDao.getDialectString().toLowerCase().indexOf("informix") > -1){
        	// Each drop must run before its matching create, since the statements on this branch
        	// cannot overwrite an existing view.
        	baseDao.executeNativeSql(DROP_VIEW_PERMISSION);
            baseDao.executeNativeSql(VIEW_PERMISSION_GBASE8T);
            baseDao.executeNativeSql(DROP_TEMPO_VIEW_PERMISSION);
            baseDao.executeNativeSql(TEMPO_VIEW_PERMISSION_GBASE8T);
        }else{
        	// CREATE OR REPLACE swaps each view in place, so no drop runs on this branch.
        	baseDao.executeNativeSql(VIEW_PERMISSION);
            baseDao.executeNativeSql(TEMPO_VIEW_PERMISSION);
        }
        // The result does not report whether the statements succeeded; it is true whenever all the
        // executeNativeSql calls return.
        return true;
    }

    @Override
    public List<Map<String, Object>> listMailAdmin() {
        // Passes the DAO's mail admin rows through without change.
        return initDao.listMailAdmin();
    }

    @Override
    public void saveMailAdmin(User superUser) {
        // Returns nothing, so a caller cannot tell from this method whether the DAO wrote
        // anything.
        initDao.saveMailAdmin(superUser);
    }

    @Override
    public boolean isAdminUserInited() {
        // Same null-or-empty test as isSysRoleInit, applied to the admin user id query.
        List<Map<String, Object>> list = initDao.listAdminUserId();
        if (null != list && list.size() > 0) {
            return true;
        }
        return false;
    }

	@Override
	public boolean isAqglyUserInited() {
		// Same null-or-empty test as isAdminUserInited, applied to listAqglyUserId.
		List<Map<String, Object>> list = initDao.listAqglyUserId();
		if (null != list && list.size() > 0) {
            return true;
        }
        return false;
	}
	@Override
	public boolean isAqsjyUserInited() {
		// Same null-or-empty test as isAdminUserInited, applied to listAqsjyUserId.
		List<Map<String, Object>> list = initDao.listAqsjyUserId();
		if (null != list && list.size() > 0) {
            return true;
        }
        return false;
	}

	@Override
	public boolean isSecRoleInit() {
		// Same null-or-empty test as isSysRoleInit, applied to querySecRoles.
		List<Map<String, Object>> list = initDao.querySecRoles();
		if (null != list && list.size() > 0) {
            return true;
        }
        return false;
	}

	@Override
	public boolean hasOrgMailUser() {
		// Unlike the other checks, the DAO already returns a boolean here, so this method does no
		// list handling.
		return initDao.hasOrgMailUser();
	}
}
