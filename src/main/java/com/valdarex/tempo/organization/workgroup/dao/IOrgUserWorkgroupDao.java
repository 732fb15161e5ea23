package com.valdarex.tempo.organization.workgroup.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserWorkgroup;

import java.util.List;
import java.util.Map;

/**
 * Membership rows link one user to one workgroup. deleteOrgUserWorkgroup and
 * queryOrgUserWorkgroupById take the membership row's own id, not a user id or a workgroup id.
 * insertOrgUserWorkgroup returns its argument even when that user is already in that workgroup.
 */
public interface IOrgUserWorkgroupDao {
	/**
	 * 根据工作组id得到成员
	 * @param id
	 * @return
	 */
    public List<OrgUserWorkgroup> queryUserByWorkgroupId(String id);
    /**
     * 
     * @Title: listUnSelUserByWgId
     * @Description: 根据组织结构查询未加入工作组的用户
     * @param id
     * @param dLevelCode
     * @param name
     * @return List
     */
    public List<OrgUser> listUnSelUserByWgId(String id, String dLevelCode,String name);
    /**
     * 增加组成员
     * @param userWorkgroups
     * @return
     */
    public OrgUserWorkgroup insertOrgUserWorkgroup(OrgUserWorkgroup userWorkgroups);
    /**
     * 根据工作组id,查所有未加的成员(加上条件)
     * @param params workgroupId  orgId   name
     * @param pa
     * @return
     */
    public GridView listUnSelAllUserByWgId(Map<String, Object> params,PageAble pa);
    /**
     * 删除组成员(根据成员关系的id)
     * @param id
     * @return
     */
    public int deleteOrgUserWorkgroup(String id);
    /**
     * 根据工作组ID，查工作组下其有人员列表（分页）
     * @param params parentId  name
     * @param pa
     * @return
     */
    public GridView listUserWorkgroup(Map params, PageAble pa);
    /**
     * 根据工作组id和名称或编码,查工作组下成员
     * @param workgroupId
     * @param uName
     * @param pa
     * @return
     */
    public GridView queryOrgUserByWorkgroupIdAndUName(String workgroupId, String uName, PageAble pa);
	/**
	 * 根据用户id查询其所属的工作组关系
	 * @param id
	 * @return
	 */
	public List<OrgUserWorkgroup> getWorkgroupIdByUserId(String id);
	/**
	 * 根据id查询成员关系
	 * @param id
	 * @return
	 */
	public OrgUserWorkgroup queryOrgUserWorkgroupById(String id);
}
