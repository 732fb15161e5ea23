package com.valdarex.tempo.datasource.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据源插件的配置: plugin_config.xml 中一个 type 为 datasource 的插件, 由 DataSourcePlugin 读出.
 * sourceMap 为整理后的原始配置, 原样交给页面 (getTypesConfig).
 */
public class DsPluginConfig implements Serializable {

	private static final long serialVersionUID = -6170452866316356913L;

	private String id;
	private String value;
	private String name;
	private String desc;
	private String url;
	private boolean stopUse;
	private boolean disableAsModel;
	private Map<String, Object> sourceMap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isStopUse() {
		return stopUse;
	}

	public void setStopUse(Boolean stopUse) {
		this.stopUse = stopUse != null && stopUse;
	}

	public boolean isDisableAsModel() {
		return disableAsModel;
	}

	public void setDisableAsModel(boolean disableAsModel) {
		this.disableAsModel = disableAsModel;
	}

	public Map<String, Object> getSourceMap() {
		return sourceMap;
	}

	public void setSourceMap(Map<String, Object> sourceMap) {
		this.sourceMap = sourceMap;
	}
}
