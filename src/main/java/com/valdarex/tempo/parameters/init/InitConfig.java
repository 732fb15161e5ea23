/*
 * At startup, copies into the config store each LoadProperties entry whose key is not blank and
 * not already stored, so stored values are never overwritten. New entries get a type derived from
 * the key and a trimmed value, and are saved in one service call.
 */
package com.valdarex.tempo.parameters.init;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InitConfig {

    @Autowired
    private IConfigManagerService configManagerService;

    @PostConstruct
    public void init() {
        List<String> keys = new ArrayList<>();
        List<ConfigBean> configs = configManagerService.listConfig();
        for(ConfigBean configBean: configs) {
            keys.add(configBean.getKey());
        }

        Map<String, String> prop = LoadProperties.getProp();
        List<ConfigBean> cons = new ArrayList<>();
        for (String key: prop.keySet()) {
            if(!StringUtils.isNotBlank(key) || keys.contains(key)) {
                continue;
            }

            String type = "TEMPO_CONFIG";
            // The type is the key up to the first "_" at or after position 6 (the length of
            // "tempo_"), upper-cased with "_CONFIG" added. "tempo_security_outSysAddr" gives
            // "TEMPO_SECURITY_CONFIG" and "CACHE_REDIS_HOSTS_KEY" gives "CACHE_REDIS_CONFIG". A
            // key with no such "_" keeps "TEMPO_CONFIG".
            int index = key.indexOf("_", "tempo_".length());
            if(index > 0) {
                type = key.substring(0, index);
                type = (type + "_config").toUpperCase();
            }

            ConfigBean config = new ConfigBean(type, key, prop.get(key).trim());
            cons.add(config);
        }

        if(cons.size() > 0) {
            configManagerService.saveConfig(cons);
        }
    }
}
