package com.valdarex.tempo.organization.workgroup.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Workgroup;

import java.util.List;
import java.util.Map;

/**
 * 工作组
 */
public interface IWorkgroupDao {

	/**
	 * 查询工作组
	 * @param params
	 * 		deptId  部门id
	 * 		name    工作组名称
	 * @param pa 分页参数
	 * @return
	 */
	public GridView listWorkgroup(Map<String, Object> params, PageAble pa);
	/**
	 * 所有工作组
	 * 
	 * @return
	 */
	public List<Workgroup> listAllWorkgroup();
	/**
	 * 添加工作组
	 * @param workgroup
	 * @return
	 */
    public Workgroup insertWorkgroup(Workgroup workgroup);
    /**
     * 修改工作组
     * @param workgroup
     * @return
     */
	public Workgroup updateWorkgroup(Workgroup workgroup);
	/**
	 * 删除工作组
	 * @param ids
	 * @return
	 */
	public int deleteWorkgroups(String ids);
	/**
	 * 根据工作组ID查询工作组
	 * @param ids
	 * @return
	 */
	public List<Workgroup> queryWorkgroupByIds(String[] ids);
	/**
	 * 查询部门下所有工作组
	 * @param orgId
	 * @return
	 */
	public List<Map<String, Object>> queryWorkgroupByParentId(String[] orgId);
	/**
	 * 查询顶级部门组织
	 * @return
	 */
	public List<Map<String, Object>> queryWGOrg();
	/**
	 * 查询所有工作组
	 * @return
	 */
	public List<Map<String, Object>> queryOrgWG();
	/**根据ID获取部门组织
	 * @param id
	 * @return
	 */
	public Map<String, Object> getWGOrgById(String id);
	
	/**根据层级编码查询下级部门组织
	 * @param dlevelcode
	 * @return
	 */
	public List<Map<String, Object>> queryWGOrgPosterity(String dlevelcode);
	/**查询所有下级部门下的工作组
	 * @param dlevelcode
	 * @return
	 */
	public List<Map<String, Object>> queryOrgWGPosterity(String dlevelcode);
	
}
