/*
 * Implements the project DAO by passing fixed HQL and native SQL strings with positional
 * parameters to one injected IBaseDao. Entity work such as save, get, update, delete and counting
 * uses HQL on Project. List and info reads use native SQL that joins each project to its author's
 * name and to the privilege table, and return rows as maps. Their alias arrays must name columns
 * in the same order as the SELECT clause.
 */
package com.valdarex.tempo.project.dao;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.project.model.Project;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectDaoImpl implements IProjectDao {
	private static final String DEL_PROJECT_BY_ID = "delete from Project where id=?";
	/**
	 * Parameters run name, descr, modifyTime, thumb, id; updateProject relies on thumb being at
	 * index 3 so it can drop it for the shorter statement below.
	 */
	private static final String UPDATE_PROJECT_THUMB_BY_ID = "update Project set name=?, descr=?, modifyTime=?, thumb=? where id=?";
	private static final String UPDATE_PROJECT_BY_ID = "update Project set name=?, descr=?, modifyTime=? where id=?";
	private static final String UPDATE_PROJECT_NAME = "update Project t set t.name = ? where t.id = ?";
	private static final String QUERY_PROJECT_BY_NAME = "from Project t where t.name =?";
	/**
	 * The privilege subquery is LEFT JOINed, but the WHERE filter on T.USERCODE drops projects
	 * with no privilege row for that user; TYPE comes from that row.
	 */
	private static final String GET_ALL_PROJECTS="SELECT P.ID,P.CREATETIME, P.NAME,P.DESCR,P.AUTHOR ,U.NAME AS USERNAME,P.MODIFYTIME,T.TYPE FROM PF_TEMPO_PROJECT P LEFT JOIN PF_USER_INFO UI ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN ( SELECT P.OBJID,P.USERCODE,P.TYPE FROM PF_TEMPO_PRIVILEGE P LEFT JOIN PF_USER_INFO UI ON P.USERCODE = UI.ID) T	ON P.ID = T.OBJID WHERE T.USERCODE = ? ORDER BY P.CREATETIME DESC";
	/**
	 * Projects with no ORGID are listed for every organization, alongside those matching the given
	 * one.
	 */
	private static final String GET_ALL_PROJECTS_BY_ORGID="SELECT P.ID,P.CREATETIME, P.NAME,P.DESCR,P.AUTHOR ,U.NAME AS USERNAME,P.MODIFYTIME,T.TYPE FROM PF_TEMPO_PROJECT P LEFT JOIN PF_USER_INFO UI ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN ( SELECT P.OBJID,P.USERCODE,P.TYPE FROM PF_TEMPO_PRIVILEGE P LEFT JOIN PF_USER_INFO UI ON P.USERCODE = UI.ID) T	ON P.ID = T.OBJID WHERE T.USERCODE = ? AND (P.ORGID = ? OR P.ORGID IS NULL) ORDER BY P.CREATETIME DESC";
	private static final String GET_ALL_PROJECTS_BY_ORGID_WITH_SEARCH="SELECT P.ID,P.CREATETIME, P.NAME,P.DESCR,P.AUTHOR ,U.NAME AS USERNAME,P.MODIFYTIME,T.TYPE FROM PF_TEMPO_PROJECT P LEFT JOIN PF_USER_INFO UI ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN ( SELECT P.OBJID,P.USERCODE,P.TYPE FROM PF_TEMPO_PRIVILEGE P LEFT JOIN PF_USER_INFO UI ON P.USERCODE = UI.ID) T	ON P.ID = T.OBJID WHERE T.USERCODE = ? AND (P.ORGID = ? OR P.ORGID IS NULL) AND P.NAME like ? ORDER BY P.CREATETIME DESC";
	/**
	 * Selects CREATETIME before ID, unlike the list queries, and adds ORGID; getProjectInfo's
	 * alias array follows this order.
	 */
	private static final String GET_PROJECT_INFO_BY_ID="SELECT P.CREATETIME,P.ID, P.NAME,P.DESCR,P.AUTHOR ,U.NAME AS USERNAME,P.MODIFYTIME,T.TYPE,P.ORGID  FROM  PF_TEMPO_PROJECT P LEFT JOIN PF_USER_INFO UI ON P.AUTHOR = UI.ID  LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U.ID LEFT JOIN ( SELECT P.OBJID,P.USERCODE,P.TYPE FROM PF_TEMPO_PRIVILEGE P LEFT JOIN PF_USER_INFO UI ON P.USERCODE = UI.ID) T	ON P.ID = T.OBJID WHERE P.ID =? AND T.USERCODE = ?";
	/**
	 * Counts TempoResource rows rather than projects, even though the DAO is typed for Project.
	 */
	private static final String QUERY_THEME_BY_PROJECT_ID = "FROM TempoResource WHERE parentId=?";
	private static final String QUERY_ALL_PROJECT = "from Project";
	private static final String GET_PROJECT_BY_ID = "from Project where id = ?";
	@Autowired
	private IBaseDao<Project, Long> basedao;

	public Project saveProject(Project p) {
		return basedao.save(p);
	}

	public Map<String,Object> getProjectInfo(String id, String userCode) {
		return this.basedao.findOneByNativeSQLWithAlias(GET_PROJECT_INFO_BY_ID, new Object[]{id,userCode},new String[]{"CREATETIME","ID","NAME","DESCR","AUTHOR","USERNAME","MODIFYTIME","TYPE","ORGID"});
	}

	/**
	 * A non-blank id appends "and t.id != ?", so that project is not counted against its own name;
	 * e.g. name Sales and id p1 bind {Sales, p1}. A blank or null id counts every project with the
	 * name.
	 */
	public long countProjectByName(String name,String id) {
		StringBuffer queryProject = new StringBuffer(ProjectDaoImpl.QUERY_PROJECT_BY_NAME);
		Object[] params = new Object[] { name };
		if (StringUtils.isNotBlank(id)){
			queryProject.append(" and t.id != ?");
			params = ArrayUtils.add(params, id);
		}
		return basedao.count(queryProject.toString(), params);
	}

	public List<Map<String,Object>> listAllProjects(String name) {
		// The argument is bound to T.USERCODE, so despite its name it must be a user code.
		return this.basedao.findByNativeSQLWithAlias(GET_ALL_PROJECTS,new Object[]{name}, new String[]{"ID","CREATETIME","NAME","DESCR","AUTHOR","USERNAME","MODIFYTIME","TYPE"});
	}

	@Override
	public List<Map<String, Object>> listAllProjectsByOrgId(String userCode,String orgid) {
		return this.basedao.findByNativeSQLWithAlias(GET_ALL_PROJECTS_BY_ORGID,new Object[]{userCode,orgid}, new String[]{"ID","CREATETIME","NAME","DESCR","AUTHOR","USERNAME","MODIFYTIME","TYPE"});
	}

	public int deleteProject(String id) {
		return basedao.delete(DEL_PROJECT_BY_ID, id);
	}

	public int updateProject(Project p) {
		// A null modifyTime is replaced with the current time, so every update stamps the record.
		Object[] params = new Object[] { p.getName(), p.getDescr(), p.getModifyTime() == null ? (new Date()) : p.getModifyTime(), p.getThumb(), p.getId() };
		String hql = UPDATE_PROJECT_THUMB_BY_ID;
		// A null or empty thumb keeps the stored image: the shorter statement is used and index 3
		// is removed, e.g. {name, descr, now, null, id} becomes {name, descr, now, id}.
		if (p.getThumb() == null || p.getThumb().length == 0) {
			hql = UPDATE_PROJECT_BY_ID;
			params = ArrayUtils.remove(params, 3);
		}
		return basedao.update(hql, params);
	}

	public void saveThumb(byte[] b, String pid) {
		String hql = "update Project set thumb=?1 where id=?2";
		Object[] params = new Object[] { b, pid };
		basedao.update(hql, params);
	}

	public byte[] getThumb(String id) {
		String hql = "from Project where id=?";
		Object[] params = new Object[] { id };
		Project p = basedao.get(hql, params);
		// Returns null both when no project has this id and when its thumb is unset.
		byte[] b = p == null ? null : p.getThumb();
		return b;
	}

	/**
	 * 修改项目名称
	 */
	public boolean updateName(String name, String id) {
		// True only when the update touched at least one row, so an unknown id yields false.
		return basedao.update(UPDATE_PROJECT_NAME, new Object[] { name, id }) > 0;
	}

	public long numberOfThemeByPid(String pid) {
		return basedao.count(QUERY_THEME_BY_PROJECT_ID, new Object[] { pid });
	}

	public List<Project> queryAllProjects() {
		return basedao.list(QUERY_ALL_PROJECT);
	}

	public static void main(String[] args) {
		System.out.println(String.format("%%s%", ""));
	}

	@Override
	public List<Map<String, Object>> listAllProjectsByOrgId(String userCode,String orgId,String searchWord) {
		// A null or blank search word leaves the pattern as "%", which matches every non-null
		// name; otherwise the trimmed word is wrapped for a contains match, e.g. "  plan " becomes
		// "%plan%".
		String namePattern = "%";
		if (searchWord != null && !searchWord.trim().isEmpty()) {
			namePattern += searchWord.trim()+"%";
		}
		return basedao.findByNativeSQLToListMap(GET_ALL_PROJECTS_BY_ORGID_WITH_SEARCH, new Object[]{userCode, orgId, namePattern});
	}

	@Override
	public Project getProject(String id) {
		return basedao.get(GET_PROJECT_BY_ID, id);
	}
}
