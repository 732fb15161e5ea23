/*
 * Operations on mining algorithms and models: listing algorithm types and model info, querying
 * repository resources by project and type, and saving, renaming, describing, backing up and
 * deleting models. It also clears a node's intermediate output.
 */
package com.valdarex.tempo.designer.mine.service;

import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.web.TreeNodeView;

import java.util.List;

public interface IMineExecuteService {

	/**
	 * 算法列表信息查询
	 */
	List<TreeNodeView> listModelType(List<String> userTypes);

	/**
	 * 查询算法信息
	 */
	List<ModelInfo> listModelInfo(String typeId);

	/**
	 * Overload that filters by model name and type instead of by a type id.
	 */
	List<ModelInfo> listModelInfo(String modelName,String type);
	
	/**
	 * 按项目、类型查询资源库中模型数据
	 */
	List<TempoResource> listResourceInfo(String projectId,String resourceType);

	/**
	 * 根据模型ID查询模型信息
	 */
	ModelInfo listModelInfoById(String modelId);

	/**
	 * 保存模型配置信息
	 */
	boolean saveModel(ModelInfo modelinfo);

	/**
	 * 根据流程和节点ID，清除模型输出的中间数据
	 */
	void clearInsight(String flowId,String nodeId);

	/**
	 * 删除模型
	 */
	void deleteModel(String modelId,String flowId,String resourceId,String themeId);

	/**
	 * 备份模型修改之前的配置文件
	 */
	void saveModelVersionBackupInfo(String modelId,String version);

	/**
	 * 修改模型名称
	 */
	void saveModelName(String modelId,String modelName);
	
	/**
	 * 修改模型描述
	 */
	void saveModelDescript(String modelId,String modelDescript);
	
	/**
	 * 按ID集合查询模型信息
	 */
	List<ModelInfo> listModelIds(List<String> modelIds);
	
	/**
	 * Saves a description together with a flow id and a version for the given id.
	 */
	void saveModelDescriptVersion(String id,String descript,String flowId,String version);
}
