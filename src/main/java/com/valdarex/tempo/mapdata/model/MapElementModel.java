/*
 * Node of the element tree built by DataScanner: each element carries its id, name, parent id and
 * map JSON text, links to its parent, and keeps its children in a map keyed by child id. clone
 * copies a whole subtree through cloneBase, which copies only id, name, levelCode and parentId, so
 * no copy holds map data or a parent link.
 */
package com.valdarex.tempo.mapdata.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapElementModel implements Cloneable,Serializable{

	private static final long serialVersionUID = 2984775755389003361L;

	private String id;
	
	private String name;
	
	private String levelCode;
	
	private String parentId;
	
	private String mapData;
	
	/**
	 * Set when the element is attached under a parent; the root element built by DataScanner never
	 * gets one.
	 */
	private MapElementModel parent;
	
	private Map<String, MapElementModel> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLevelCode() {
		return levelCode;
	}

	public void setLevelCode(String levelCode) {
		this.levelCode = levelCode;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	public MapElementModel getParent() {
		return parent;
	}

	public void setParent(MapElementModel parent) {
		this.parent = parent;
	}

	public Map<String, MapElementModel> getChildren() {
		return children;
	}

	public void setChildren(Map<String, MapElementModel> children) {
		this.children = children;
	}
	
	public String getMapData() {
		return mapData;
	}

	public void setMapData(String mapData) {
		this.mapData = mapData;
	}

	@Override
	public Object clone(){
		MapElementModel newModel=(MapElementModel) cloneBase();
		if(this.children!=null){
			Map<String, MapElementModel> newChildren=new HashMap<String, MapElementModel>();
			Set<Map.Entry<String, MapElementModel>> entrySet = children.entrySet();
			for (Map.Entry<String, MapElementModel> entry : entrySet) {
				// Each child is cloned recursively, so the copy shares no element objects with the
				// original; cloned children get no parent link because cloneBase does not set it.
				newChildren.put(entry.getKey(), (MapElementModel) entry.getValue().clone());
			}
			newModel.setChildren(newChildren);
		}
		return newModel;
	}
	
	public Object cloneBase(){
		MapElementModel newModel=new MapElementModel();
		newModel.levelCode=this.levelCode;
		newModel.name=this.name;
		newModel.parentId=this.parentId;
		newModel.id=this.id;
		return newModel;
	}
}
