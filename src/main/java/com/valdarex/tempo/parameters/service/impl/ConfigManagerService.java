/*
 * Service layer over IConfigManagerDao that mostly delegates call for call. listConfig(type) maps
 * entries by key and rewrites Redis host lists, passing each password field through
 * TempoCipher.otherPwdDecipher. updateConfig updates each key and judges success from the summed
 * row counts.
 */
package com.valdarex.tempo.parameters.service.impl;

import com.valdarex.tempo.parameters.dao.IConfigManagerDao;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a transaction, joining one already open or starting a new one.
 */
@Transactional(propagation = Propagation.REQUIRED)
@Service("configManagerService")
public class ConfigManagerService implements IConfigManagerService {
	@Autowired
	private IConfigManagerDao configManagerDao;

	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = true)
	public Map<String, ConfigBean> listConfig(String type) {
		List<ConfigBean> con = configManagerDao.listConfig(type);
		Map<String, ConfigBean> configs = new HashMap<>();
		for(ConfigBean s:con) {
			String key = s.getKey();
			String val = s.getValue();
			// The value is a comma-separated list of hosts. An entry with three colon-separated
			// parts, host:port:password, has its third part deciphered: "h1:6379:x,h2:6380"
			// becomes "h1:6379:" plus the deciphered x, then ",h2:6380". Blank values are left as
			// they are.
			if("CACHE_REDIS_HOSTS_KEY".equals(key)||"SYS_CACHE_REDIS_HOSTS_KEY".equals(key)) {
				if(val == null || "".equals(val.trim())) {
					//do nothing
				} else {
                    String newval = "";
                    String[] hosts = val.split(",");
                    for(int i=0;i<hosts.length;i++) {
                    	String host = hosts[i];
                    	if(host.indexOf(":") > 0 && host.split(":").length==3) {
							//密码如果是密文的话，返回给前台需要是明文
							String[] hostItems = host.split(":");
							String pass = TempoCipher.otherPwdDecipher(hostItems[2]);
							newval += hostItems[0] + ":" + hostItems[1] + ":" + pass;
						} else {
                    		newval += host;
						}
						newval += ",";
					}

                    // Each host adds a trailing comma; this removes the last one.
                    if(!"".equals(newval.trim())) {
                        newval = newval.trim().substring(0, newval.trim().length() - 1);
                    }
                    s.setValue(newval);
				}
			}
			// Entries that share a key overwrite each other, and the last one read wins.
			configs.put(key, s);
		}
		return configs;
	}

	@Override
	public int saveConfig(List<ConfigBean> param) {
		for(Object o:param) {
			ConfigBean bean = (ConfigBean)o;
			configManagerDao.saveConfig(bean);
		}
		return 0;
	}

	@Override
	public int deleteConfigByType(String type) {
		return configManagerDao.deleteConfigByType(type);
	}

	@Override
	public List<ConfigBean> listConfigLikeType(String type) {
		return configManagerDao.listConfigLikeType(type);
	}

	@Override
	public boolean updateConfig(List<Map<String, Object>> configs) {
		int count = 0;
		for (Map<String, Object> map : configs) {
			count += configManagerDao.updateConfig((String) map.get("key"), (String) map.get("value"));
		}
		// Succeeds when the updated rows add up to at least the number of entries. Three keys that
		// each update one row give 3 >= 3, which is true; if one key matches no row, 2 >= 3 is
		// false. An empty list gives 0 >= 0, which is true.
		return count >= configs.size();
	}

	@Override
	public List<ConfigBean> listConfig() {
		return configManagerDao.listConfig();
	}

	@Override
	public int saveOrUpdate(ConfigBean config) {
		return configManagerDao.saveOrUpdate(config);
	}

	@Override
	public List<ConfigBean> listConfigLikeKey(String key) {
		return configManagerDao.listConfigLikeKey(key);
	}
}
