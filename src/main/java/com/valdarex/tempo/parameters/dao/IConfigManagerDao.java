/*
 * Persistence contract for configuration entries: list by exact type, by type or key prefix, or
 * all; save one or many; delete by type; and update a value by key.
 */
package com.valdarex.tempo.parameters.dao;

import com.valdarex.tempo.parameters.model.ConfigBean;

import java.util.List;

public interface IConfigManagerDao {
	public List<ConfigBean> listConfig(String type);
	public List<ConfigBean> listConfig();
	public ConfigBean saveConfig(ConfigBean bean);
	public int saveConfig(List<ConfigBean> param);
	public int deleteConfigByType(String type);
	public List<ConfigBean> listConfigLikeType(String type);
	public int updateConfig(String key, String value);
	int saveOrUpdate(ConfigBean config);

    List<ConfigBean> listConfigLikeKey(String key);
}
