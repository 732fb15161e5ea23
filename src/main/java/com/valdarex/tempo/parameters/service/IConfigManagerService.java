/*
 * Service contract for configuration entries. listConfig(type) returns entries keyed by their key,
 * and updateConfig takes key/value maps and reports overall success as a boolean.
 */
package com.valdarex.tempo.parameters.service;

import com.valdarex.tempo.parameters.model.ConfigBean;

import java.util.List;
import java.util.Map;

public interface IConfigManagerService {
	public Map<String, ConfigBean> listConfig(String type);
	public List<ConfigBean> listConfig();
	public int saveConfig(List<ConfigBean> param);
	public int deleteConfigByType(String type);
	public List<ConfigBean> listConfigLikeType(String type);
	public boolean updateConfig(List<Map<String, Object>> configs);

    int saveOrUpdate(ConfigBean config);

    List<ConfigBean> listConfigLikeKey(String key);
}
