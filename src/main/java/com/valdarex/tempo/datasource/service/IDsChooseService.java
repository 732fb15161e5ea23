package com.valdarex.tempo.datasource.service;

import java.util.Map;

/**
 * 数据源选择service
 */
public interface IDsChooseService {
	/**
	 * 获取同步数据源
	 * @return
	 */
	Map<String, Object> getDataSources();

	/**
	 * 保存数据源
	 * @param param
	 * @return
	 */
	Map<String, Object> saveDataSources(Map<String, Object> param);
}
