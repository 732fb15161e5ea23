package com.valdarex.tempo.datasource.dictionary.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一次查询要翻译的字段: 按数据字段映射的(dataColumnDicConfigs)与场景中指定字典的(sceneColumnDicConfigs).
 */
public class DictionaryConfigContext implements Serializable {

	private static final long serialVersionUID = 8906318950233526051L;

	private List<DataColumnDicConfig> dataColumnDicConfigs;
	private List<SceneColumnDicConfig> sceneColumnDicConfigs;

	public List<DataColumnDicConfig> getDataColumnDicConfigs() {
		return dataColumnDicConfigs;
	}

	public void setDataColumnDicConfigs(List<DataColumnDicConfig> dataColumnDicConfigs) {
		this.dataColumnDicConfigs = dataColumnDicConfigs;
	}

	public List<SceneColumnDicConfig> getSceneColumnDicConfigs() {
		return sceneColumnDicConfigs;
	}

	public void setSceneColumnDicConfigs(List<SceneColumnDicConfig> sceneColumnDicConfigs) {
		this.sceneColumnDicConfigs = sceneColumnDicConfigs;
	}
}
