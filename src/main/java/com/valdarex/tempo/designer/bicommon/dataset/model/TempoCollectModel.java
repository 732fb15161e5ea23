package com.valdarex.tempo.designer.bicommon.dataset.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 汇集: 图中追加的一组在全部数据上聚合的度量值, name 为其名称, vlevel 为 first 时放在最前; data 为组件算出的结果.
 */
public class TempoCollectModel implements Serializable {

	private static final long serialVersionUID = -2934171204575409211L;

	private String name;
	private String vlevel;
	private Map<String, Object> data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVlevel() {
		return vlevel;
	}

	public void setVlevel(String vlevel) {
		this.vlevel = vlevel;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
