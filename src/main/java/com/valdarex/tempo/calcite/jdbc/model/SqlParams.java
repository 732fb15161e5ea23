package com.valdarex.tempo.calcite.jdbc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询的参数：按模型(表)名，再按参数名存放参数值。
 * JSON形式为 {"params":{"PER_DATA":{"id":"7"}}}，见 {@link SqlModelUtil}。
 */
public class SqlParams {

	private Map<String, Object> params = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public void addParam(String modelKey, String paramKey, String paramValue) {
		Map<String, String> modelParams = (Map<String, String>) params.get(modelKey);
		if (modelParams == null) {
			modelParams = new HashMap<String, String>();
			params.put(modelKey, modelParams);
		}
		modelParams.put(paramKey, paramValue);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
