/*
 * Reads the datasource plugin definitions returned by PluginInit, cleans each one and registers
 * its adapter and SQL factory classes. readPlugins turns every entry that has a name into a
 * DsPluginConfig. It marks the entry stopped when its id or name appears in the comma-separated
 * disableTypes setting, then hands its pluginClass to registPlugin. Only entries that register
 * without error are kept in configList, keyed by id. Stopped entries are still registered and
 * kept, and are only logged as disabled.
 */
package com.valdarex.tempo.datasource.plugin;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.model.DsPluginConfig;
import com.valdarex.tempo.exception.PluginException;
import com.valdarex.tempo.plugin.PluginInit;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactorysRegister;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 数据源处理的插件管理程序
 */
@Service
public class DataSourcePlugin {

	public static Logger logger = Logger.getLogger(DataSourcePlugin.class);

	/** 数据源插件集合 */
	private Map<String, DsPluginConfig> configList = new HashMap<String, DsPluginConfig>();
	/**
	 * Injected through the setter from params['tempo_disable_ds_types']; null disables nothing.
	 */
	private String disableTypes;

	/**
	 * 去除文本中的回车、换行和制表符，文本为null时使用替代值
	 * 
	 * @param text
	 */
	private String trimTextInLine(String text, String nullReplace) {
		if (text != null) {
			// Removes every CR, LF and tab anywhere in the text, not only at the ends, before
			// trimming, so a line break inside a description joins the two parts with nothing
			// between them.
			text = text.replaceAll("[\r\n\t]", "").trim();
		} else
			text = nullReplace;
		return text;
	}

	/**
	 * 读取数据源插件配置，将配置注册到系统
	 */
	@SuppressWarnings("unchecked")
	public void readPlugins() {
		// 取出需要禁用的数据源列表
		List<String> disableList = new ArrayList<String>();
		if (disableTypes != null) {
			// Lowercased and split on commas without trimming, so "Hive,Impala" matches hive and
			// impala, but a space after a comma stays part of the next entry and stops it
			// matching.
			String[] typeArray = disableTypes.toLowerCase().split(",");
			disableList.addAll(Arrays.asList(typeArray));
		}
		logger.info("禁用数据源：" + disableTypes);

		Map<String, Object> dsPlugins = PluginInit.getPlugin("datasource");
		if (dsPlugins != null) {
			Set<String> idSet = dsPlugins.keySet();
			for (String id : idSet) {
				Map<String, Object> configMap = (Map<String, Object>) dsPlugins.get(id);
				// A missing or empty name drops the entry before it is registered or added to
				// configList.
				String name = configMap.get("name") == null ? null : String.valueOf(configMap.get("name"));
				if (name == null || name.isEmpty()) {
					logger.error("Datasource type name is required:" + id);
					continue;
				}
				// 处理后的文本
				String desc = configMap.get("desc") == null ? null : String.valueOf(configMap.get("desc"));
				desc = trimTextInLine(desc, "");
				String url = configMap.get("url") == null ? null : String.valueOf(configMap.get("url"));
				// Boolean.valueOf gives true only for the text true in any letter case; a missing
				// value becomes the string "null" and so false.
				Boolean stopUse = Boolean.valueOf(String.valueOf(configMap.get("stopUse")));
				// Either the id or the name, compared in lowercase, disables the type; the setting
				// can turn a false stopUse on but never turns a true one off.
				if (disableList.contains(id.toLowerCase()) || disableList.contains(name.toLowerCase())) {
					stopUse = true;
				}
				url = trimTextInLine(url, "");
				boolean disableAsModelBool = Boolean.valueOf(String.valueOf(configMap.get("disableAsModel")));
				DsPluginConfig config = new DsPluginConfig();
				config.setId(id);
				config.setValue(id);
				config.setName(name);
				config.setDesc(desc);
				config.setUrl(url);
				config.setDisableAsModel(disableAsModelBool);
				config.setStopUse(stopUse);

				// 处理后的属性值
				configMap.put("id", id);
				configMap.put("value", id);
				
				configMap.put("name", name);
				configMap.put("desc", desc);
				configMap.put("url", url);
				configMap.put("disableAsModel", disableAsModelBool);
				configMap.put("stopUse", stopUse);

				String pluginClass = configMap.get("pluginClass") == null ? null : String.valueOf(configMap.get("pluginClass"));
				// 注册插件
				if (!registPlugin(id, pluginClass))
					continue;
				
				//将id作为value的值返回到页面
				configMap.put("value", id);
				config.setSourceMap(configMap);
				configList.put(id, config);

				if (!config.isStopUse()) {
					logger.info(String.format("===== Datasource type %s(%s) regedited =====", config.getName(), id));
				} else {
					logger.info(String.format("===== Datasource type %s(%s) disabled", config.getName(), id));
				}

			}
		}
	}

	/**
	 * pluginAdapterClass must name a DatasourcePluginAdapter subclass that has a public
	 * no-argument constructor. Its adapter class goes to DsAdapterFactory, and its P and V factory
	 * classes go to FactorysRegister, all under type. Checked errors are logged and reported as
	 * false rather than thrown.
	 */
	@SuppressWarnings("unchecked")
	public boolean registPlugin(String type, String pluginAdapterClass) {
		try {
			if (pluginAdapterClass == null)
				throw new PluginException("Datasource plugin adapter class is required: " + type);
			pluginAdapterClass = pluginAdapterClass.trim();
			if (pluginAdapterClass.isEmpty()) {
				throw new PluginException("Datasource plugin adapter class cannot be empty: " + type);
			}
			Class<DatasourcePluginAdapter> pluginClazz = (Class<DatasourcePluginAdapter>) Class.forName(pluginAdapterClass);
			DatasourcePluginAdapter adapter = pluginClazz.newInstance();
			Class<? extends IDsAdapter> adapterClass = adapter.getDsAdapterClass();
			DsAdapterFactory.regeditAdapter(type, adapterClass);

			FactorysRegister.regeditPFactory(type, adapter.getPFactoryClass());
			FactorysRegister.regeditVFactory(type, adapter.getVFactoryClass());
			return true;
		} catch (InstantiationException e) {
			logger.error("获取数据源插件适配器时出现错误", e);
		} catch (IllegalAccessException e) {
			logger.error("获取数据源插件适配器时出现错误", e);
		} catch (PluginException e) {
			logger.error("注册数据源插件时出现错误", e);
		} catch (SqlGeneratorException e) {
			logger.error("注册SQL翻译Factory时出现错误", e);
		} catch (ClassNotFoundException e) {
			logger.error("获取数据源插件适配器时出现错误", e);
		}

		return false;
	}

	public Map<String, DsPluginConfig> getConfigList() {
		return configList;
	}

	public String getDisableTypes() {
		return disableTypes;
	}

	@Value("#{params['tempo_disable_ds_types']}")
	public void setDisableTypes(String disableTypes) {
		this.disableTypes = disableTypes;
	}
}
