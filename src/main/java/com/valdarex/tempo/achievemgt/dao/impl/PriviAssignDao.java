/*
 * Data access for permission resources (Resource rows of type '0.1'), their Assign rows,
 * TempoAssign rows keyed by code, and RuntimeResource lookups. Each call goes to one of four
 * injected IBaseDao instances with positional '?' parameters. Most queries are the string
 * constants at the top. Variable-length IN and NOT IN lists are built at call time with one
 * placeholder per value, so every value still goes through parameter binding. When a resource is
 * removed, deletePfAassign must run before deletePfResource, because its subquery finds the Assign
 * rows through the resource code.
 */
package com.valdarex.tempo.achievemgt.dao.impl;

import com.valdarex.tempo.achievemgt.dao.IPriviAssignDao;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.Assign;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings({ "unchecked"})
@Repository
public class PriviAssignDao implements IPriviAssignDao {

	// Native SQL with a left self-join, so a resource without a parent still returns a row, with a
	// null parent name.
	private static final String FIND_PFRESOURCE_BY_CODE = "select r1.id,r2.name,r1.code " +
			"\tfrom pf_resource r1 left join pf_resource r2 on r1.parent_id = r2.id" +
			"\twhere r1.code =? and r1.type = '0.1'";		// 根据code查资源的id和parent的名字 
	private static final String QUERY_PFRESOURCE_BY_ID = "from Resource where id = ?";
	
	private static final String QUERY_PFRESOURCEASSIGN_BY_OBJ_PRIB_ID = "from Assign where privId =? and objId =?";
	
	private static final String QUERY_PFRESOURCE_BY_CODE = "from Resource where code=? and type = '0.1'";
	
	private static final String DELETE_PF_RESOURCE_BY_CODE = "delete from Resource where code = ? and type = '0.1'";
	
	// The subquery resolves resource ids from the code, so it matches nothing once the Resource
	// row has been deleted.
	private static final String DELETE_PF_ASSIGN_BY_PRIVIID =  "delete Assign where privId in (" +
			"\tselect id from Resource where code = ? and type = '0.1')";
	
	private static final String DELETE_TEMPO_ASSGIN_BY_CODE = "delete TempoAssign where code =?";
	// Left open on purpose: callers append one placeholder per id plus the closing parenthesis
	// from getJoinIds.
	private static final String DELETE_TEMPO_ASSGIN_BY_CODE_AND_OBJID_NOTIN = "delete TempoAssign where code = ? and objId not in (";
	
	private static final String FIND_PF_ASSIGN_BY_PRIVID = "from TempoAssign where code =?";
	
	private static final String FIND_SCENE_BY_PID = "from RuntimeResource where parentId = ? and device=?";
	
	private static final String FIND_SCENE_BY_CODE_DEVICE = "from RuntimeResource where  parentId=? and code = ? and device=?";
	
	// #replace# is substituted with one '?' per code in deleteTempoAssignByCode.
	private static final String DELETE_TEMPO_ASSGIN_IN_CODE = "delete TempoAssign where code in (#replace#)";  //按code批量删除
	
	//根据id来批量获取name
	private static final String GET_ORG_NAMES = "SELECT NAME AS NAME FROM PF_ORG_DEPARTMENT WHERE ID IN "; // 获取部门名字
	private static final String GET_ROLE_NAMES = "SELECT NAME AS NAME FROM PF_ORG_ROLE WHERE ID IN ";       // 获取角色名字
	private static final String GET_WORKGROUP_NAMES = "SELECT NAME AS NAME FROM PF_ORG_GROUP WHERE ID IN ";  //获取群组名字
	private static final String GET_UESE_NAMES = "SELECT CODE AS NAME FROM PF_ORG_USER WHERE ID IN ";        //获取用户名字
	private static final String GET_RESOURCE_NAME = "SELECT NAME AS NAME FROM PF_TEMPO_RUNTIME_RESOURCE WHERE CODE IN ";  
	// Array position is the sqlIdx used by getNamesByIds: 0 departments, 1 roles, 2 groups, 3
	// users (code column), 4 runtime resources matched by CODE. Each query aliases its column to
	// NAME, which getNamesByIds reads back.
	private static final String[] GET_NAME_SQL_ARRAY = {GET_ORG_NAMES,GET_ROLE_NAMES,GET_WORKGROUP_NAMES,GET_UESE_NAMES,GET_RESOURCE_NAME};//sql语句数组
	
	private static final String UPDATE_MY_ANALYZE_STATE = "update TempoAssign set enableSaveAsMyAnalyze = ? where code = ?";
	
	@Autowired
	private IBaseDao<Resource, Serializable> baseResourceDao;
	@Autowired
	private IBaseDao<Assign, Serializable> baseAssignDao;
	@Autowired
	private IBaseDao<TempoAssign, Serializable> baseTempoAssignDao;
	@Autowired
	private IBaseDao<RuntimeResource, Serializable> baseRResourceDao;
	
	/**
	 * 生成与ids个数相同的占位符列表，并以")"结尾
	 * @param ids
	 */
	private String getJoinIds(final String[] ids) {
		// Example: three ids give "?,?,?)", so the values themselves never enter the SQL text.
		String[] arr = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			arr[i] = "?";
		}
		return StringUtils.join(arr, ",") + ")";
	}
	
	@Override
	public Resource insertPfResource(Resource resource) {
		// save returns Object: null is passed through, and anything else is cast to the entity
		// type, as in the other insert methods.
		Object obj = baseResourceDao.save(resource);
		if( obj == null){
			return null;
		}else{
			return (Resource)obj;
		}
	}
	
	@Override
	public List<Map<String,Object>> queryPfResourceByCode(String code) {
		List<Map<String,Object>>  list = baseResourceDao.findByNativeSQLToListMap(FIND_PFRESOURCE_BY_CODE,
					new Object[]{code});
		return list;
	}
	
	@Override
	public boolean deletePfAassign(String resourceCode) {
		// True only when at least one row was deleted; zero matches gives false, not an error.
		return baseAssignDao.delete(DELETE_PF_ASSIGN_BY_PRIVIID,new Object[]{resourceCode}) > 0;
	}
	
	@Override
	public boolean deletePfResource(String resourceCode) {
		return baseResourceDao.delete(DELETE_PF_RESOURCE_BY_CODE,new Object[]{resourceCode}) > 0;
	}
	
	
	@Override
	public boolean deleteTempoAssign(String code) {
		return baseTempoAssignDao.delete(DELETE_TEMPO_ASSGIN_BY_CODE,new Object[]{code}) > 0;
	}
	
	/**
	 * @param code
	 * @param objIds
	 */
	@Override
	public boolean deleteTempoAssign(String code, String[] objIds) {
		// The code goes first and then the ids, matching the order of the '?' marks in the
		// assembled statement.
		List<String> params = new ArrayList<String>();
		params.add(code);
		params.addAll(Arrays.asList(objIds));
		return baseTempoAssignDao.delete(DELETE_TEMPO_ASSGIN_BY_CODE_AND_OBJID_NOTIN+
			getJoinIds(objIds), params) > 0;
	}

	@Override
	public Assign insertPfAssign(Assign assign) {
		Object obj = baseAssignDao.save(assign);
		if( obj == null){
			return null;
		}else{
			return (Assign)obj;
		}
	}
	
	@Override
	public TempoAssign insertTempoAssign(TempoAssign assign) {
		Object obj = baseTempoAssignDao.save(assign);
		if( obj == null){
			return null;
		}else{
			return (TempoAssign)obj;
		}
	}
	
	@Override
	public List<TempoAssign> queryTempoAssign(String resourceCode) {
		return baseTempoAssignDao.list(FIND_PF_ASSIGN_BY_PRIVID,new Object[]{resourceCode});
	}
	
	@Override
	public List<RuntimeResource> queryByPidAndDeviceType(String pid, String device){
		List<RuntimeResource> list = baseRResourceDao.list(FIND_SCENE_BY_PID, new Object[]{pid,device});
		return list;
	}
	@Override
	public List<RuntimeResource> queryByCodeAndDevice(String pid,String code,String device){
		return baseRResourceDao.list(FIND_SCENE_BY_CODE_DEVICE, new Object[]{pid,code,device});
	}
	
	@Override
	public List<Resource> queryOriPFResourceByCode(String code){
		return baseResourceDao.list(QUERY_PFRESOURCE_BY_CODE,
				new Object[]{code});
	}
	
	@Override
	public Resource queryPfResourceById(String id){
		Object obj =baseResourceDao.get(QUERY_PFRESOURCE_BY_ID,
				new Object[]{id});
		return (Resource)obj;
	}
	
	@Override
	public List<Assign> queryAssignByPrivAndObjId(String privId,String objId){
		return baseAssignDao.list(QUERY_PFRESOURCEASSIGN_BY_OBJ_PRIB_ID,
				new Object[]{privId,objId});
	}
	
	/**
	 * @param codes codes
	 */
	@Override
	public boolean deleteTempoAssignByCode(List<String> codes) {
		// Null or empty input returns true without touching the database.
		if (codes != null && codes.size() != 0) {
			List<String> pars = new ArrayList<>(codes.size());
			for(int i=0; i<codes.size(); i++){
				pars.add("?");
			}
	        // Example: codes [a, b] give "delete TempoAssign where code in (?,?)" bound to a and
	        // b.
	        int num = baseResourceDao.delete(DELETE_TEMPO_ASSGIN_IN_CODE.replace("#replace#",
					StringUtils.join(pars,",")), codes.toArray());
	        return num>0;
		} else {
			return true;
		}
	}

	@Override
	public List<String> getNamesByIds(List<String> ids,int sqlIdx) {
		// An sqlIdx outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		String sql = GET_NAME_SQL_ARRAY[sqlIdx];
		List<String> param = new ArrayList<String>();
		StringBuffer sb = new StringBuffer(sql + "(");
		for(int i=0;i<ids.size();i++){
			sb.append("?, ");
			param.add(ids.get(i));
		}
		// Each id adds "?, ", so the empty-string literal closes the list. Ids [x, y] give "IN (?,
		// ?, '')", and with no ids the list is just ('').
		sb.append("'')");
		List<Map<String,Object>> list = baseResourceDao.findByNativeSQLToListMap(sb.toString(),param.toArray());
		List<String> result = new ArrayList<String>();
		if(list.size()>0){
			for(int i=0;i<list.size();i++){
				Map<String,Object> map = list.get(i);
				Object o = map.get("NAME");
				// Rows whose NAME is null are skipped, so the result can be shorter than ids.
				if (null != o) {
					result.add(o.toString());
				}
			}
		}
		return result;
	}

	@Override
	public void updateEnableSaveMyAnalyze(List<String> ids,String enable) {
		// Null or empty ids return before any statement is built.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		// enable is bound first for the SET clause, then each id for the IN list built by
		// getJoinIds.
		List<Object> params = new ArrayList<Object>();
		params.add(enable);
		params.addAll(ids);
		baseAssignDao.update("update TempoAssign set enableSaveAsMyAnalyze = ? where code in ("
				+ getJoinIds(ids.toArray(new String[ids.size()])), params.toArray());
	}
	
	@Override
	public void updateTempoAssignEnableSaveAsMyAnalyze(String code,
			String enableSaveAsMyAnalyze) {
		
		baseAssignDao.update(UPDATE_MY_ANALYZE_STATE, new Object[]{enableSaveAsMyAnalyze,code});
	}
}
