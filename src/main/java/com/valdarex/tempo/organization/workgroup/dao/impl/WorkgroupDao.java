/*
 * Saves, edits, deletes and looks up workgroups, and returns flat rows of departments and
 * workgroups filtered by ids, parent department or level-code prefix. Entity lookups use HQL with
 * positional placeholders. Row lookups use native SQL returned as maps that share the aliases ID,
 * DEPTID, NAME, PARENT_ID, CODE and DEPTNAME. Most of these queries also add a TYPE literal, '0'
 * on department rows and '1' on workgroup rows. A workgroup row's PARENT_ID is its department id,
 * so its parent is a department row.
 */
package com.valdarex.tempo.organization.workgroup.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Workgroup;
import com.valdarex.tempo.organization.workgroup.dao.IWorkgroupDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class WorkgroupDao implements IWorkgroupDao {

	@Autowired
	IBaseDao<Workgroup, Long> baseDao;
	/**
	 * Appended last so ordering follows every added condition.
	 */
	private static final String SORT = " order by r.sort,r.createtime";
	/**
	 * Ends inside a WHERE clause, so callers can add conditions that begin with "and".
	 */
	private static final String QUERY_ALL_WORKGROUP = "select new Workgroup(r.id, r.deptId, r.describe, r.name,r.workgroupCode, "
			+ " r.sort,o.name, r.createtime) from Workgroup r, Organization o where r.deptId = o.id ";
	/**
	 * Only name, code, sort and describe change; the department and createtime stay as stored.
	 */
	private static final String UPDATE_WORKGROUP_ID = "update Workgroup set name = ? , workgroupCode = ? ,sort = ? ,describe = ? where id = ?";
	private static final String DELETE_WORKGROUP_ID = "delete from Workgroup where id = ?";
	/**
	 * The token #replace is swapped for one "?" per id before running.
	 */
	private static final String QUERY_WORKGROUP_BY_IDS = "from Workgroup where id in (#replace)";
	/**
	 * Ends with an open "in (", which queryWorkgroupByParentId closes after inserting the
	 * placeholders.
	 */
	private static final String FIND_WORKGROUP_BY_PID = "SELECT ID,DEPARTMENT_ID AS DEPTID,NAME,DEPARTMENT_ID AS PARENT_ID,"
			+ "WORKGROUP_CODE CODE,DEPARTMENT_NAME AS DEPTNAME"
			+ "\tFROM PF_ORG_GROUP T WHERE  DEPARTMENT_ID in (";
	/**
	 * Returns department rows tagged TYPE '0' whose id or parent id equals '1', ordered by sort
	 * and then level code.
	 */
	private static final String QUERY_WG_ORG = "select por.ID, por.ID AS DEPTID, por.NAME, por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE  "
			+ "from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0' and (por.PARENT_ID = '1' or por.ID = '1') ORDER BY por.SORT,por.DLEVELCODE";
	/**
	 * Returns every workgroup row with no condition, tagged TYPE '1'.
	 */
	private static final String QUERY_WG = "SELECT ID,DEPARTMENT_ID AS DEPTID,NAME,DEPARTMENT_ID AS PARENT_ID,"
			+ "WORKGROUP_CODE CODE,DEPARTMENT_NAME AS DEPTNAME, '1' TYPE \tFROM PF_ORG_GROUP T ";
	private static final String GET_WG_ORG_BY_ID = "select por.ID, por.ID AS DEPTID, por.NAME, por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE  "
			+ "from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0' and por.ID = ?";
	private static final String QUERY_WG_ORG_POSTERITY = "select por.ID, por.ID AS DEPTID, por.NAME, por.PARENT_ID, por.DEPTCODE CODE, por.NAME AS DEPTNAME, '0' TYPE ,por.DLEVELCODE  "
			+ "from PF_ORG_DEPARTMENT por WHERE por.IS_ABLE = '1' and por.DLEVEL = '0' and por.DLEVELCODE like ? ORDER BY por.SORT";
	/**
	 * Returns workgroups of enabled departments whose level code starts with the bound prefix,
	 * sorted inside the wrapping select.
	 */
	private static final String QUERY_ORG_WG_LIKE_CODE = "select * from (select wg.ID, wg.DEPARTMENT_ID AS DEPTID, wg.NAME, wg.DEPARTMENT_ID AS PARENT_ID, wg.WORKGROUP_CODE CODE, wg.DEPARTMENT_NAME AS DEPTNAME, '1' TYPE \t"
			+ "FROM PF_ORG_GROUP wg, PF_ORG_DEPARTMENT pod "
			+ "where pod.IS_ABLE = '1' and wg.DEPARTMENT_ID = pod.id and pod.DLEVELCODE like ? ORDER BY wg.SORT) t";

	/**
	 * 查询工作组
	 * 
	 * @param params
	 *            参数 1 部门id 2 工作组名称
	 * @param pa
	 *            分页参数
	 * @return GridView 列表
	 */
	@Override
	public GridView listWorkgroup(Map<String, Object> params, PageAble pa) {
		String thisSql = QUERY_ALL_WORKGROUP;
		List<String> paramList = new ArrayList<String>();
		// A missing or whitespace-only deptId or name adds no condition, so empty params list
		// every workgroup.
		if (params.get("deptId") != null && !params.get("deptId").toString().trim().equals("")) {
			thisSql = thisSql + " and r.deptId = ? ";
			paramList.add(params.get("deptId").toString());
		}
		if (params.get("name") != null && !params.get("name").toString().trim().equals("")) {
			thisSql = thisSql + " and upper(r.name) like ? ";
			paramList.add("%" + params.get("name").toString().toUpperCase() + "%");
		}
		// If no condition was added, an empty array is passed.
		Object[] paramObj = null;
		if (paramList.size() > 0) {
			paramObj = new Object[paramList.size()];
			for (int i = 0; i < paramList.size(); i++) {
				paramObj[i] = paramList.get(i);
			}
		} else {
			paramObj = new Object[0];
		}
		GridView result = baseDao.list(thisSql + SORT, paramObj, pa);
		return result;
	}

	/**
	 * 所有工作组
	 * 
	 * @return
	 */
	@Override
	public List<Workgroup> listAllWorkgroup() {
		return baseDao.list(QUERY_ALL_WORKGROUP + " order by r.sort,r.createtime");
	}

	/**
	 * 保存工作组
	 * 
	 * @param workgroup
	 * @return
	 */
	@Override
	public Workgroup insertWorkgroup(Workgroup workgroup) {
		return baseDao.save(workgroup);
	}

	/**
	 * 更新工作组
	 * 
	 * @param r
	 * @return
	 */
	@Override
	public Workgroup updateWorkgroup(Workgroup r) {
		int num = baseDao.update(UPDATE_WORKGROUP_ID,
				new Object[] { r.getName(), r.getWorkgroupCode(), r.getSort(), r.getDescribe(), r.getId() });
		// Returns null when no row matched the id, so null means nothing was updated.
		return num > 0 ? r : null;
	}

	/**
	 * 删除工作组
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public int deleteWorkgroups(String id) {
		// The whole string is matched against a single id.
		return baseDao.delete(DELETE_WORKGROUP_ID, id);
	}

	/**
	 * 根据IDS查找工作组
	 * 
	 * @param ids
	 * @return
	 */
	@Override
	public List<Workgroup> queryWorkgroupByIds(String[] ids) {
		// A null or empty array returns a new empty list without running a query.
		if (null == ids || ids.length == 0) {
			return new ArrayList<Workgroup>();
		}
		// Builds one "?" per id and trims the trailing comma, e.g. 3 ids give "?,?,?". The ids
		// array itself supplies the values in the same order.
		String replace = "";
		for (int i = 0; i < ids.length; i++) {
			replace += "?,";
		}
		replace = replace.substring(0, replace.length() - 1);
		String querySQL = QUERY_WORKGROUP_BY_IDS.replace("#replace", replace);
		return baseDao.list(querySQL, ids);
	}

	@Override
	public List<Map<String, Object>> queryWorkgroupByParentId(String[] orgId) {
		// The number of placeholders equals orgId.length, and orgId is passed as the parameter
		// values.
		return baseDao.findByNativeSQLToListMap(FIND_WORKGROUP_BY_PID + getJoinIds(orgId) + ")", orgId);
	}

	/**
	 * Gives one "?" per id, joined with commas, e.g. two ids give "?,?".
	 */
	private String getJoinIds(String[] ids) {
		String[] arr = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			arr[i] = "?";
		}
		return StringUtils.join(arr, ",");
	}

	@Override
	public List<Map<String, Object>> queryWGOrg() {
		return baseDao.findByNativeSQLToListMap(QUERY_WG_ORG);
	}

	@Override
	public List<Map<String, Object>> queryOrgWG() {
		return baseDao.findByNativeSQLToListMap(QUERY_WG);
	}

	@Override
	public Map<String, Object> getWGOrgById(String id) {
		return baseDao.findOneByNativeSQLToMap(GET_WG_ORG_BY_ID, new Object[] { id });
	}

	@Override
	public List<Map<String, Object>> queryWGOrgPosterity(String dlevelcode) {
		// A blank code returns an empty list without a query; otherwise "A01" becomes "A01%".
		if (StringUtils.isBlank(dlevelcode)) {
			return new ArrayList<Map<String, Object>>();
		}
		return baseDao.findByNativeSQLToListMap(QUERY_WG_ORG_POSTERITY, dlevelcode + "%");
	}

	@Override
	public List<Map<String, Object>> queryOrgWGPosterity(String dlevelcode) {
		if (StringUtils.isBlank(dlevelcode)) {
			return new ArrayList<Map<String, Object>>();
		}
		// Same guard and prefix rule as queryWGOrgPosterity, applied to workgroup rows.
		return baseDao.findByNativeSQLToListMap(QUERY_ORG_WG_LIKE_CODE, dlevelcode + "%");
	}
}
