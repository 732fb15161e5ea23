package com.valdarex.tempo.designer.mine.dao;

import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.resource.model.TempoResource;

import java.util.List;

/**
 * Access to saved models, flow resources and insight data of an analysis.
 */
public interface IMineExecuteDao {
    /**
     * 获取模型情报
     * @param types
     */
    List<ModelInfo> listModelType(List<String> types);

    /**
     * 获取模型情报
     * @param analyseId
     */
    List<ModelInfo> listModelInfo(String analyseId);
    
    /**
     * 获取模型情报
     * @param analyseId
     * @param sheetId
     */
    List<ModelInfo> listModelInfo(String analyseId,String sheetId);
    
    /**
     * 获取资源情报
     * @param analyseId
     * @param flowId
     */
    List<TempoResource> listResourceInfo(String analyseId,String flowId);
    
    /**
     * 获取模型
     * @param id
     */
    ModelInfo listModelInfoById(String id);

    /**
     * 保存或修改模型
     */
    int saveModel(ModelInfo model);
    

    /**
     * 删除洞察数据
     */
    void deteleInsight(String analyseId, String flowId);
    
    /**
     * 删除模型
     */
    void deleteModel(String pid,String producerNodeId,String name,String createTime);

    
    /**
     * Overwrites the version backup info of an existing model found by id.
     */
    void saveModelVersionBackupInfo(String id,String versionBackupInfo);
    
    /**
     * 
     * @param id
     * @param descript
     */
    void saveModelDescript(String id,String descript);
    
    /**
     * 
     * @param id
     * @param name
     */
    void saveModelName(String id,String name);
    
    /**
     * 以新版本保存模型描述
     * @param id
     * @param descript
     */
    void saveModelDescriptVersion(String id,String descript,String versionId,String modelInfo);
    
    /**
     * Writes only the modelInfo content of the row with the model's id.
     */
    void updateModelInfo(ModelInfo modelInfo);
    
    /**
     * Returns models whose modelId is in the given list.
     */
    List<ModelInfo> listModelIds(List<String> modelIds);
}
