package com.valdarex.tempo.datasource.dictionary.spi;

import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;

import java.util.Map;

/**
 * 字典驱动的基类.
 */
public abstract class BaseDictionaryDriver implements IDictionaryDriver {

	@Override
	public abstract String getRegisterName();

	@Override
	public abstract Map<String, Map<String, String>> loadColsDic(DictionaryConfigContext dicConfigContext);
}
