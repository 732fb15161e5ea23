package com.valdarex.tempo.organization.workgroup.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserWorkgroup;

import java.util.List;
import java.util.Map;

/**
 * Service for the user–workgroup link rows and for listing users inside or outside a workgroup.
 */
public interface IOrgUserWorkgroupService {
	/**
	 * 根据工作组id查找工作组人员中间表对象
	 * @param id
	 * @return
	 */
	List<OrgUserWorkgroup> queryUserByWorkgroupId(String id);
	
	/**
	 * 根据工作组id获取工作组未选的人员信息
	 * @param workgroupId
	 * @param dLevelCode
	 * @param name
	 * @return
	 */
	List<OrgUser> listUnSelUserByWgId(String workgroupId,String dLevelCode,String name);

	/**
	 * 根据条件添加人员和工作组关系表对象
	 * @param orgUserWorkgroups
	 * @return
	 */
	List<OrgUserWorkgroup> insertOrgUserWorkgroup(List<OrgUserWorkgroup> orgUserWorkgroups);
	
	/**
	 * 根据工作组id获取工作组未选的人员信息
	 * @param params
	 * @return
	 */
	GridView listUnSelAllUserByWgId(Map<String, Object> params);

	/**
	 * 根据ids删除工作组人员信息（工作组人员中间表）
	 * @param ids
	 * @return
	 */
	int deleteOrgUserWorkgroup(List<String>  ids);
	/**
	 * 根据工作组id获取工作组人员信息
	 * @param params
	 * @return
	 */
	GridView listUserWorkgroup(Map<String, Object> params);
	
	/**
	 * Reads "id" as the workgroup id and "name" as the user-name filter from params, plus paging
	 * from the same map; a missing name acts as an empty filter.
	 */
	GridView queryOrgUserByWorkgroupIdAndUName(Map<String, Object> params);
	/**
	 * Never returns null; a user in no workgroup gives an empty list.
	 */
	List<String> getWorkgroupIdByUserId(String userId);
}
