/*
 * Describes one configured map: its code, display name, default flag, sorted list of levels and,
 * once loaded, the root of its element tree. The i18n methods flatten the translatable texts into
 * a key map and read them back, and clone copies the configuration but not the element tree.
 */
package com.valdarex.tempo.mapdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapModel implements Cloneable,Serializable{

	private static final long serialVersionUID = -4869644921355748302L;

	private String code;
	
	private String name;
	
	private String defaultFlag;
	
	private List<MapLevelModel> levels;
	
	private MapElementModel rootElementModel;
	
	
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

	public List<MapLevelModel> getLevels() {
		return levels;
	}

	public void setLevels(List<MapLevelModel> levels) {
		this.levels = levels;
	}

	public String getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(String defaultFlag) {
		this.defaultFlag = defaultFlag;
	}


	/**
	 * Level names are keyed by list index, so a map with three levels produces level-0-name,
	 * level-1-name and level-2-name; levels must be non-null here and in readI18nMap.
	 */
	public Map<String, Object> createI18nMap() {
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("name", name);
		map.put("defaultFlag", defaultFlag);
		for (int i = 0; i < levels.size(); i++) {
			map.put("level-"+i+"-name", levels.get(i).getName());
		}
		return map;
	}
	
	public void readI18nMap(Map<String, Object> map) {
		// name and defaultFlag are overwritten even when their keys are absent, becoming null,
		// while a level name is only replaced when its key is present.
		name=(String) map.get("name");
		defaultFlag=(String)map.get("defaultFlag");
		for (int i = 0; i < levels.size(); i++) {
			String levelName = (String) map.get("level-"+i+"-name");
			if(levelName!=null){
				levels.get(i).setName(levelName);
			}
		}
	}
	
	@Override
	public Object clone(){
		// rootElementModel is not copied, so the clone's root element is null; each level is
		// copied through its own clone.
		MapModel newModel=new MapModel();
		newModel.code=this.code;
		newModel.name=this.name;
		newModel.defaultFlag=this.defaultFlag;
		List<MapLevelModel> list=new ArrayList<MapLevelModel>();
		for (MapLevelModel levelModel : levels) {
			list.add((MapLevelModel) levelModel.clone());
		}
		newModel.levels=list;
		return newModel;
	}

	public MapElementModel getRootElementModel() {
		return rootElementModel;
	}

	public void setRootElementModel(MapElementModel rootElementModel) {
		this.rootElementModel = rootElementModel;
	}
	
}
