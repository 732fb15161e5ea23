package com.valdarex.tempo.organization.dao;

import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

/**
 * Privilege grants on objects. insert and update return the stored Privilege, and the delete
 * methods report a boolean. deleteByObjId removes every grant on one object. deleteByUserAndObj
 * takes both a user id and an object id.
 */
public interface IPriviDao {
	/**
	 * @Description: 功能描述 新增权限
	 *               
	 * @param privi
	 * @return
	 */
	Privilege insert(Privilege privi);

	/**
	 * @Description: 功能描述 观察者授权，被授权用户修改
	 *               
	 * @param privi
	 * @return
	 */

	Privilege update(Privilege privi);

	/**
	 * @Description: 功能描述 观察者授权，被授权用户删除
	 *               
	 * @param observerId
	 * @return
	 */
	boolean deleteById(String observerId);
	
	/**
	 * @Description: 根据被授权对象id删除权限
	 * @param objId
	 * @return
	 */
	boolean deleteByObjId(String objId);

	/**
	 * @Description: 功能描述 获得所有观察者
	 *               
	 * @return
	 */

	List<Privilege> getPriviByObjId(String priviId);

	/**
	 * @Description: 功能描述 删除全局资源观察者
	 *               
	 * @return
	 */

	boolean deleteResourcePrivi(String userId, String uname);

	/**
	 * @Description: 功能描述 根据授权用户删除所有权限
	 *               
	 * @param id
	 * @param objId
	 * @return
	 */
	boolean deleteByUserAndObj(String id, String objId);

	/**
	 * 
	 * @Description: 查询当前项目下有分配成员的人员权限信息
	 * @param projectId
	 * @param type
	 * @return
	 */
	List<Map<String, Object>> queryPrivisByProjectId(String projectId, String type);

	/**
	 * 查询任务分配信息
	 * 
	 * @param projectId
	 * @param objId
	 * @param operation
	 * @return
	 */
	List<Map<String, Object>> queryPrivisUserByProjectId(String projectId, String objId, String operation);

	/**
	 * 
	 * @Description: 查询指定用户是否已分配权限
	 * @param params
	 * @return
	 */
	public List<TempoAssign> queryTempoAssignByParams(Map<String, Object> params);
}
