package com.valdarex.tempo.algorithm;

import java.io.Serializable;
import java.util.Map;

/**
 * 查询结果上要运行的算法: 名称与参数(如散点的稀疏化 sparse: xMin、xMax、yMin、yMax、xSize、ySize).
 */
public class AlgorithmInfo implements Serializable {

	private static final long serialVersionUID = -3181962384771427395L;

	private final String name;
	private final Map<String, Object> params;

	public AlgorithmInfo(String name, Map<String, Object> params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
