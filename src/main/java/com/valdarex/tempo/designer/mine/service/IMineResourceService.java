/*
 * Persistence operations for mining file records: save, update, or save-or-update, lookup by id or
 * theme, saving copied data, and removal by flow or by theme.
 */
package com.valdarex.tempo.designer.mine.service;

import com.valdarex.tempo.designer.mine.model.MineResource;

import java.util.List;
import java.util.Map;

public interface IMineResourceService {

	/**           
	 * 保存文件信息 
	 */
	MineResource save(MineResource file);

	/**
	 *  删除文件信息
	 */
	void removeByFlowId(String flowId);

	/**
	 * 删除主题下文件信息
	 */
	void removeByThemeId(String themeId);

	/**
	 * 更新文件信息 
	 */
	MineResource update(MineResource resource);

	/**
	 * 获取文件信息(hdfs,display)
	 */
	List<String> getResourceInfo(String minResourceId);

	/**
	 * 文件信息保存或者更新
	 */
	MineResource saveOrUpdate(MineResource file);

	/**
	 * 按ID查询文件信息
	 */
	MineResource getFileById(String resourceId);

	/**
	 * 保存复制文件信息
	 */
	Map<String, Object> saveCopyData(Map<String, Object> resultMap);

	/**
	 * 查询主题下所有文件信息节点
	 */
	List<MineResource> listByThemeId(String themeId);


}
