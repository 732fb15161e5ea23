package com.valdarex.tempo.mapdata.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 地图插件的一个层级: level 为 map_plugin.xml 中的层级键(按它排序), code 为该层地图数据所在的路径
 * (其中的 / 写作 PluginScanner.CODE_SPLIT), name 为层级名称;
 * mapDataMap 为该层的地图数据(上级元素 id 到 GeoJSON 文本), childrenMap 为该层的元素(id 到元素).
 */
public class MapLevelModel implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String level;

	private String code;

	private String name;

	private Map<String, String> mapDataMap;

	private Map<String, MapElementModel> childrenMap;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getMapDataMap() {
		return mapDataMap;
	}

	public void setMapDataMap(Map<String, String> mapDataMap) {
		this.mapDataMap = mapDataMap;
	}

	public Map<String, MapElementModel> getChildrenMap() {
		return childrenMap;
	}

	public void setChildrenMap(Map<String, MapElementModel> childrenMap) {
		this.childrenMap = childrenMap;
	}

	/**
	 * 只复制层级的设置(level, code, name), 不复制地图数据与元素
	 */
	@Override
	public Object clone() {
		MapLevelModel newModel = new MapLevelModel();
		newModel.level = this.level;
		newModel.code = this.code;
		newModel.name = this.name;
		return newModel;
	}
}
