package com.valdarex.tempo.organization.workgroup.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Workgroup;

import java.util.List;
import java.util.Map;

/**
 * Workgroup queries and tree builders that mix organization and workgroup nodes as maps keyed ID,
 * PARENT_ID and NAME, with child nodes under "children".
 */
public interface IWorkgroupService {
	/**
	 * 根据条件分页获取工作组信息
	 * @param params
	 * @return
	 */
	GridView listWorkgroup(Map<String, Object> params);
	
	/**
	 * 根据条件获取所有工作组信息
	 * 
	 * @return
	 */
	List<Workgroup> listAllWorkgroup();

	/**
	 * 添加工作组信息
	 * @param workgroup
	 * @return
	 */
	Workgroup insertWorkgroup(Workgroup workgroup);
	
	/**
	 * 更新工作组信息
	 * @param r
	 * @return
	 */
	Workgroup updateWorkgroup(Workgroup r) ;

	/**
	 * 删除工作组信息
	 * @param id
	 * @return
	 */
	int deleteWorkgroups(List<String> id);
	
	/**
	 * 根据组织机构获取数据结构
	 * @param pId
	 * @param isRoot
	 * @return
	 */
	Map<String, Object> getWorkgroupsByPid(String pId,Boolean isRoot);
	
	/**
	 * 根据一个根节点ID 返回包括所有后代节点数据的组织数及工作组数据结构
	 * @param rootId
	 * @param tenantOrgId
	 * @return
	 */
	public Map<String,Object> getSyncWGTreeByRootId(String rootId,String tenantOrgId);
	
	
	/**
	 * 根据ids工作组
	 * @param ids
	 * @return
	 */
	List<Workgroup> queryWorkgroupByIds(String[] ids);
	
}
