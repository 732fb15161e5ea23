/*
 * Implements config persistence as HQL strings run through the shared IBaseDao, with ?
 * placeholders filled in order from the Object array. Prefix searches append "%" to the argument.
 */
package com.valdarex.tempo.parameters.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.parameters.dao.IConfigManagerDao;
import com.valdarex.tempo.parameters.model.ConfigBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigManagerDao implements IConfigManagerDao {
	private static final String QUERY_CONFIG = "from ConfigBean s where s.type = ?";
	private static final String QUERY_ALL_CONFIG = "from ConfigBean";
	private static final String DELETE_CONFIG_BY_TYPE = "delete ConfigBean s where s.type = ?";
	private static final String QUERY_CONFIG_LIKE_TYPE = "from ConfigBean s where s.type like ?";
	private static final String QUERY_CONFIG_LIKE_KEY = "from ConfigBean s where s.key like ?";
	/**
	 * The placeholders are value first, then key, which is why updateConfig passes {value, key}.
	 */
	private static final String UPDATE_CONFIG_KEY = "update ConfigBean set value = ? where key = ?";

	@Autowired
	private IBaseDao<ConfigBean, Long> baseDao;

	@Override
	public List<ConfigBean> listConfig(String type) {
		Object[] params = new Object[] { type };
		return baseDao.list(QUERY_CONFIG, params);
	}

	@Override
	public int saveConfig(List<ConfigBean> param) {
		// Saves each bean in turn and always returns 0, whatever was stored.
		for(ConfigBean bean:param) {
			baseDao.save(bean);
		}
		return 0;
	}

	@Override
	public ConfigBean saveConfig(ConfigBean bean) {
		return baseDao.save(bean);
	}

	@Override
	public int deleteConfigByType(String type) {
		Object[] params = new Object[] { type };
		return baseDao.delete(DELETE_CONFIG_BY_TYPE, params);
	}

	@Override
	public List<ConfigBean> listConfigLikeType(String type) {
		// Appending "%" makes this a prefix match: "TEMPO" matches "TEMPO_CONFIG". A "%" or "_"
		// inside the argument also acts as a LIKE wildcard.
		return baseDao.list(QUERY_CONFIG_LIKE_TYPE, new Object[]{type+"%"});
	}

	@Override
	public int updateConfig(String key, String value) {
		// Returns the update count from baseDao, which ConfigManagerService.updateConfig sums to
		// decide success.
		return baseDao.update(UPDATE_CONFIG_KEY, new Object[]{value, key});
	}

	@Override
	public List<ConfigBean> listConfig() {
		return baseDao.list(QUERY_ALL_CONFIG);
	}

	@Override
	public int saveOrUpdate(ConfigBean config) {
		return baseDao.saveOrUpdate(config);
	}

	@Override
	public List<ConfigBean> listConfigLikeKey(String key) {
		return baseDao.list(QUERY_CONFIG_LIKE_KEY, new Object[]{key+"%"});
	}
}
