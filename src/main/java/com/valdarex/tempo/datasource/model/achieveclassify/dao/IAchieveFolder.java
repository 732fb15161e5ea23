package com.valdarex.tempo.datasource.model.achieveclassify.dao;

import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;

import java.util.List;

/**
 * 成果目录的读取.
 */
public interface IAchieveFolder {

	/** 租户(tenantId)的全部成果目录; tenantId 为空时为全部目录 */
	List<AchieveFolder> queryAllFolder(String tenantId);
}
