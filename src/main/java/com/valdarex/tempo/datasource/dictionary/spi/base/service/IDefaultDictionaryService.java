package com.valdarex.tempo.datasource.dictionary.spi.base.service;

import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;

import java.util.Map;

/**
 * 平台自带的字典: 字典表配置(PF_TEMPO_DIC_TABLE)与字段映射(PF_TEMPO_DIC_MAPPING).
 */
public interface IDefaultDictionaryService {

	/** 字段别名 到 (代码 到 名称) */
	Map<String, Map<String, String>> getDicMaps(DictionaryConfigContext dicConfigContext);
}
