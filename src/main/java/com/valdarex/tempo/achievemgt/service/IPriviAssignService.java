package com.valdarex.tempo.achievemgt.service;

import com.valdarex.tempo.organization.model.Resource;

import java.util.List;
import java.util.Map;

/**
 * 成果分发保存接口声明
 *
 */
public interface IPriviAssignService {
    
    /**
     * 保存授权资源
     * @param map 资源
     * @return
     */
    public Resource savePFResource(Map<String,Object> map);
   
    
    /**
     * 验证URL地址是否存在
     * @param map 
     * @return
     */
    public Map<String,Object> isUrlExist(Map<String,Object> map);
    
    /**
     * 成果分发保存
     * @param 入参为 roleId 角色，userId 用户，deptId 部门信息，orgId机构信息，resourceId 资源
     * @return 返回
     */
    public Map<String,Object> savePFAssign(Map<String,Object> map,
    		List<String> operIds,
    		List<String> shareList,
    		List<String> orgIds,
    		List<String> sectionIds,
    		List<String> ugroupIds,
    		List<String> postIds,
    		List<String> resIds);
    
    
    /**
     * Takes the same map and seven id lists, in the same order, as savePFAssign. All lists share
     * the type List<String>, so swapping two of them still compiles.
     */
    public Map<String,Object> savePFAssignBatch(Map<String,Object> map,
    		List<String> operIds,
    		List<String> shareList,
    		List<String> orgIds,
    		List<String> sectionIds,
    		List<String> ugroupIds,
    		List<String> postIds,
    		List<String> resIds);
    
    /**
     * The signature fixes none of the map keys, so callers and implementations must agree on them
     * for both the query and the result.
     */
    public Map<String,Object> findAllAssigns(Map<String,Object> map);
    
    
    /***
     * 发送邮件
     * @param map
     * @return
     */
    public Map<String,Object> sendEmail(Map<String,Object> map);
    
    
    /***
     * 手机端设备判断
     * @param map
     * @return
     */
    public boolean hasMobileDevice(Map<String,Object> map);
    
    
    /***
     * 级联查询资源
     * @param resourceId
     * @return
     */
    public List<String> findResourceCaseCade(String resourceId);

    /**
     * 保存成果分发页面日志字段（分发内容的序列化-复制链接-IP地址-分发结果-操作人员）
     * @param assignInfos
     * @param operIds
     * @param shareIds
     * @param orgIds
     * @param sectionIds
     * @param ugroupIds
     * @param postIds
     * @param resIds
     * @param operStatus 成果分发操作结果
     * @param userInfo 操作用户信息
     */
	public void savePFAssignLog(Map<String, Object> assignInfos, List<String> operIds, List<String> shareIds,
			List<String> orgIds, List<String> sectionIds, List<String> ugroupIds, List<String> postIds,
			List<String> resIds, boolean operStatus, Map<String, Object> userInfo);
}
