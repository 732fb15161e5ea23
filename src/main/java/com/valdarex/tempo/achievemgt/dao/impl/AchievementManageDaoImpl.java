/*
 * Reads project and resource data for the service layer. It looks a project up by id through a
 * JPQL query on one base DAO, and runs native SQL through a second base DAO. Those queries cover
 * the editable resource table (PF_TEMPO_RESOURCE) and the published one
 * (PF_TEMPO_RUNTIME_RESOURCE), where a PUBLISHSTATE of '1' or NULL counts as published. Each SQL
 * call passes its bind values in placeholder order, plus the alias names its rows are read under.
 * Calls share no mutable state and need no ordering.
 */
package com.valdarex.tempo.achievemgt.dao.impl;

import com.valdarex.tempo.achievemgt.dao.IAchievementManageDao;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.dao.impl.UserDaoImpl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean so it can be found by component scanning and injected
 * wherever IAchievementManageDao is required.
 */
@Repository
public class AchievementManageDaoImpl implements IAchievementManageDao{
    
	/**
	 * Entity query on Project with one positional parameter, unlike the native SQL constants
	 * below.
	 */
	private static final String QUERY_PROJECT_BY_ID = "from Project t where t.id =?";
	//根据主题Id查询主题信息
	 private static final String QUERY_RUNTIME_THEME_BY_ID = " SELECT R.ID AS ID,"
	    		+ "R.AUTHOR AS AUTHOR,"
	    		+ "R.DESCRIPTION AS DESCRIPTION,"
	    		+ "R.PARENT_ID AS PID, "
	    		+ "R.CREATETIME AS CREATETIME,"
	    		+ "R.STATE AS STATE,"
	    		+ "R.NAME AS NAME,"
	    		+ "R.TYPE AS TYPE,"
	    		+ "U.NAME AS USERNAME, "
	    		+ "(SELECT COUNT(1) FROM PF_TEMPO_RUNTIME_RESOURCE RR WHERE RR.PARENT_ID = R.ID AND RR.DEVICE='mobile') HASMOBILE "
	    		+ "FROM PF_TEMPO_RUNTIME_RESOURCE R "
	    		+ "LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID "
	    		+ "LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID "
	    		+ "WHERE R.ID =? AND (PUBLISHSTATE = '1' OR PUBLISHSTATE IS NULL)";
	 
	 //根据主题id查询可视化SQL语句
	 private static final String QUERY_THEME_BY_CONDITION = "SELECT * FROM(" + 
				" SELECT R.ID AS ID,"
	    		+ "R.AUTHOR AS AUTHOR,"
	    		+ "R.DESCRIPTION AS DESCRIPTION,"
	    		+ "R.PARENT_ID AS PARENT_ID,"
	    		+ "R.CREATETIME AS CREATETIME, "
	    		+ "R.STATE AS STATE,"
	    		+ "R.NAME AS NAME,"
	    		+ "R.TYPE AS TYPE,"
	    		+ "U.NAME AS USERNAME, "
	    		+ "CASE WHEN P.USERCODE != ? THEN '' ELSE P.TYPE END AS PRIVITYPE "
	    		+ "FROM PF_TEMPO_RESOURCE R\t"
	    		+ "LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID "
	    		+ "LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID "
	    		+ "LEFT JOIN (SELECT * FROM PF_TEMPO_PRIVILEGE WHERE USERCODE = ?) P ON R.ID = P.OBJID "
	    		+ "WHERE R.PARENT_ID = ?" + ") T " 
	    		+ "WHERE T.PRIVITYPE = '1' AND T.TYPE='visual' " 
	    		+ "ORDER BY T.CREATETIME DESC";
	 
	 //根据场景ParentId查询场景信息
	 private static final String QUERY_SCENE_BY_THTME = " SELECT RES.CODE AS ID ,RES.NAME AS NAME,RES.STATE AS STATE,RES.TYPE AS TYPE,RES.PARENT_ID PID,MIN(RES.SORT) SORT,"
				+ "\t (SELECT COUNT(1) FROM PF_TEMPO_RUNTIME_RESOURCE R WHERE R.CODE = RES.CODE AND R.DEVICE = 'mobile') AS HASMOBILE,"
				+ "\t (SELECT COUNT(1) FROM PF_TEMPO_RUNTIME_RESOURCE R WHERE R.CODE = RES.CODE AND R.DEVICE = 'desktop') AS HASPC"
				+ " FROM ("
				+ " SELECT * FROM PF_TEMPO_RUNTIME_RESOURCE WHERE PARENT_ID = ? AND (PUBLISHSTATE = '1' OR PUBLISHSTATE IS NULL) ORDER BY SORT" 
				+ ")RES"
				+ "\tGROUP BY RES.CODE,RES.NAME,RES.STATE,RES.TYPE,RES.PARENT_ID"
				+ "\tORDER BY SORT ";
	 
	 //根据可视化Id查询可视化下场景信息
	 private static final String QUERY_UNPUBLISH_SCENE_BY_THEME_ID = " SELECT RES.CODE AS ID ,RES.NAME AS NAME,RES.STATE AS STATE,RES.TYPE AS TYPE, RES.PARENT_ID PID,MIN(RES.SORT) SORT,"
			 		+ "\t (SELECT COUNT(1) FROM PF_TEMPO_RESOURCE R WHERE R.CODE = RES.CODE AND R.DEVICE = 'mobile') AS HASMOBILE,"
			 		+ "\t (SELECT COUNT(1) FROM PF_TEMPO_RESOURCE R WHERE R.CODE = RES.CODE AND R.DEVICE = 'desktop') AS HASPC"
			 		+ " FROM ("
			 		+ " SELECT * FROM PF_TEMPO_RESOURCE WHERE PARENT_ID = ? AND  ID NOT IN (SELECT ID FROM PF_TEMPO_RUNTIME_RESOURCE WHERE PARENT_ID = ? AND (PUBLISHSTATE = '1' OR PUBLISHSTATE IS NULL)) ORDER BY SORT" 
			 		+ ")RES"
			 		+ "\tGROUP BY RES.CODE,RES.NAME,RES.STATE,RES.TYPE,RES.PARENT_ID"
			 		+ "\tORDER BY SORT ";
		
	 //查询成果下可视化信息  未发布
	 private static final String QUERY_UNPUBLISH_THEME_BY_ID = " SELECT R.ID AS ID,"
	    		+ "R.AUTHOR AS AUTHOR,"
	    		+ "R.DESCRIPTION AS DESCRIPTION,"
	    		+ "R.PARENT_ID AS PID, "
	    		+ "R.CREATETIME AS CREATETIME,"
	    		+ "R.STATE AS STATE,"
	    		+ "R.NAME AS NAME,"
	    		+ "R.TYPE AS TYPE,"
	    		+ "U.NAME AS USERNAME, "
	    		+ "(SELECT COUNT(1) FROM PF_TEMPO_RESOURCE RR WHERE RR.PARENT_ID = R.ID AND RR.DEVICE='mobile') HASMOBILE "
	    		+ "FROM PF_TEMPO_RESOURCE R "
	    		+ "LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID "
	    		+ "LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID "
	    		+ "WHERE R.ID =? AND NOT EXISTS (SELECT 1 FROM PF_TEMPO_RUNTIME_RESOURCE WHERE ID = ?)";
	 
	 //根据成果Id查询可视化
	 private static final String QUERY_VISUAL_BY_PARENT = "SELECT R.ID AS ID FROM PF_TEMPO_RESOURCE R WHERE R.PARENT_ID = ? AND R.TYPE='visual'";
	 
	 //根据可视化Id查询场景
	 private static final String QUERY_SCENE_CODE_BY_PARENT = "SELECT DISTINCT R.CODE AS CODE FROM PF_TEMPO_RESOURCE R WHERE R.PARENT_ID = ?";
	 
	 /**
	  * Used only for the Project entity query.
	  */
	 @Autowired
	 private IBaseDao<Project,Serializable> baseDao1;
	 
	 /**
	  * Runs every native SQL query here; its entity type does not limit which tables the SQL
	  * touches.
	  */
	 @Autowired
	 private IBaseDao<TempoResource,Serializable> baseDao2;
	 
	 @Autowired
	 private UserDaoImpl userDao;
	 
	 @Override
	public Project queryProjectById(String projectId) {
		String[] param = new String[]{projectId};
		// Returns the first matching project, or null when the list is empty; the query is issued
		// once for the size check and again to fetch the element.
		return baseDao1.list(QUERY_PROJECT_BY_ID,param).size()>0 ? baseDao1.list(QUERY_PROJECT_BY_ID,param).get(0):null;
	}
	
	@Override
	public List<Map<String, Object>> queryAllTheme(Map<String,String> params){
		StringBuffer sql = new StringBuffer(QUERY_THEME_BY_CONDITION);
        String userId = params.get("userId");
        String projectId = params.get("projectId");
		// Bind order follows the placeholders: userId for the CASE comparison, userId again for
		// the privilege subquery, then projectId as the parent. Rows without a privilege row for
		// this user get NULL, and rows whose privilege belongs to another user get an empty
		// string, so the outer filter keeps only visual resources where this user's privilege type
		// is '1', newest first.
		List<Map<String, Object>> list = baseDao2.findByNativeSQLWithAlias(sql.toString(), new Object[]{userId,userId,projectId}, new String[]{"ID","AUTHOR",
				"DESCRIPTION","PARENT_ID","CREATETIME","STATE","NAME","TYPE","USERNAME","PRIVITYPE"});
		return list;
	}

	//获取成果下面的可视化与场景数量
	@Override
	public String querySummaryInfo(String project) {
		List<Map<String, Object>> visualList = baseDao2.findByNativeSQLWithAlias(QUERY_VISUAL_BY_PARENT, new Object[]{project}, new String[]{"ID"});
		int sceneSum = 0;
		int visualSum = 0;
		// With no visuals both counts stay 0.
		if(visualList != null && visualList.size() != 0) {
			visualSum = visualList.size();
			for(Map<String, Object> tr : visualList) {
				// One query per visual; DISTINCT on CODE makes a scene stored once per device
				// count once.
				List<Map<String, Object>> sceneList = baseDao2.findByNativeSQLWithAlias(QUERY_SCENE_CODE_BY_PARENT, new Object[]{tr.get("ID")}, new String[]{"CODE"});
				if(sceneList != null && sceneList.size() != 0) {
					sceneSum = sceneSum + sceneList.size();
				}
			}
		}
		// For example, 2 visuals whose children have 3 and 1 distinct codes yield counts 2 and 4,
		// tab-separated.
		String summary = "成果\t"+visualSum + "个可视化分析\t"+sceneSum +"个场景";
		return summary;
	}

	@Override
	public List<Map<String, Object>> queryAllScene(String pid) {
		// Published children of pid are grouped by CODE, so desktop and mobile rows of one scene
		// collapse to one row whose ID is the code and SORT is the smallest sort. HASMOBILE and
		// HASPC count published rows with that code for each device, so a value above 0 means that
		// variant exists.
		return baseDao2.findByNativeSQLWithAlias(QUERY_SCENE_BY_THTME, new Object[]{pid}, new String[]{"ID","NAME","STATE","TYPE","PID","SORT","HASMOBILE"
				,"HASPC"});
	}
	
	

	@Override
	public Map<String, Object> queryRuntimeTheme(String id) {
		// Same published-state rule as the scene query; HASMOBILE counts published mobile rows
		// whose parent is this id.
		return baseDao2.findOneByNativeSQLWithAlias(QUERY_RUNTIME_THEME_BY_ID, new Object[]{id}, new String[]{"ID","AUTHOR","DESCRIPTION","PID","CREATETIME",
				"STATE","NAME","TYPE","USERNAME","HASMOBILE"});
	}

	@Override
	public List<Map<String, Object>> queryUnPublishScene(String pid) {
		// pid is bound twice: as the parent in the editable table and as the parent in the
		// published-id subquery. Editable rows already published under the same parent are
		// therefore excluded, and the rest are grouped and counted per device as in queryAllScene.
		return baseDao2.findByNativeSQLWithAlias(QUERY_UNPUBLISH_SCENE_BY_THEME_ID,
				new Object[] {pid,pid}, new String[] { "ID", "NAME", "STATE", "TYPE",
						"PID", "SORT", "HASMOBILE","HASPC" });
	}

	@Override
	public Map<String, Object> queryUnPublishTheme(String id) {
		// id is bound twice; the row is returned only if no published-table row with that id
		// exists, whatever its PUBLISHSTATE.
		return baseDao2.findOneByNativeSQLWithAlias(QUERY_UNPUBLISH_THEME_BY_ID, new Object[]{id,id}, new String[]{"ID","AUTHOR","DESCRIPTION","PID","CREATETIME",
				"STATE","NAME","TYPE","USERNAME","HASMOBILE"});
	}
}
