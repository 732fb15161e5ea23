/*
 * Declares the operations for syncing data to a data service and managing published resources by
 * string id. These cover looking up, saving, syncing, deleting and enabling comments on a
 * resource, with loosely typed map parameters.
 */
package com.valdarex.tempo.achievemgt.service;

import com.valdarex.tempo.resource.model.TempoResource;

import java.util.Map;

/**
 * 成果共享交换接口
 *
 */
public interface IAchieveShareService {

	
	//-------------Tempo同步到数据服务区---------------------
	
    /**
     * 保存同步数服数
     * @param info 保存参数
     * @return 返回结果信息
     */
    public Map<String,Object> saveSync(Map<String,Object> info);
    
    
    //------------成果共享-------------
    
    /**
     * 发布资源查询
     * @param id
     */
    public TempoResource queryTempoResourceById(String id);

    /**
     * Takes the published resource id apart from its parameter map and returns nothing, so callers
     * learn of failure only through exceptions.
     */
    public void saveSyncPublishResource(String publishResourceId,Map<String,Object> param);
    
    /**
     * 发布资源保存
     */
    public void savePublishResource(String id,Map<String,Object> map);
    
    /**
     * 发布资源删除
     * @param id
     */
    public void deletePublishResource(String id,Map<String,Object> map,boolean physical);

	/**
	 * Takes the enable setting as a String rather than a boolean, and reports the outcome as a
	 * boolean.
	 */
	public boolean updateEnableComment(String id, String enableComment);
}
