package com.valdarex.tempo.chart.map.model;

import java.io.Serializable;
import java.util.List;

/**
 * 地图图表的设置: mapType 为地图插件编码, ruleId 为表上地理层级规则的 id, ruleColumns 为该规则各层的位置字段;
 * 钻取时 pcodes 为上级编码路径(以 - 连接), codePath/namePath 为筛选定位到的编码与名称路径, columnNames 为已定位的层级字段;
 * mapCode 为返回时所画地图节点的编码.
 */
public class MapConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mapType;
	private String mapCode;
	private String ruleId;
	private List<String> ruleColumns;
	private String pcodes;
	private List<String> codePath;
	private List<String> namePath;
	private List<String> columnNames;

	public String getMapType() {
		return mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public String getMapCode() {
		return mapCode;
	}

	public void setMapCode(String mapCode) {
		this.mapCode = mapCode;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public List<String> getRuleColumns() {
		return ruleColumns;
	}

	public void setRuleColumns(List<String> ruleColumns) {
		this.ruleColumns = ruleColumns;
	}

	public String getPcodes() {
		return pcodes;
	}

	public void setPcodes(String pcodes) {
		this.pcodes = pcodes;
	}

	public List<String> getCodePath() {
		return codePath;
	}

	public void setCodePath(List<String> codePath) {
		this.codePath = codePath;
	}

	public List<String> getNamePath() {
		return namePath;
	}

	public void setNamePath(List<String> namePath) {
		this.namePath = namePath;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
}
