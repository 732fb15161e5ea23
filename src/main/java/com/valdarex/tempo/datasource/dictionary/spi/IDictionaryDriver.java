package com.valdarex.tempo.datasource.dictionary.spi;

import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;

import java.util.Map;

/**
 * 字典驱动: 按注册名选用, 给出各字段(别名)的 代码 到 名称 的映射.
 */
public interface IDictionaryDriver {

	/** 注册名, 唯一 */
	String getRegisterName();

	/** 字段别名 到 (代码 到 名称); 取不到时为 null */
	Map<String, Map<String, String>> loadColsDic(DictionaryConfigContext dicConfigContext);
}
