package com.valdarex.tempo.web;

/**
 * A node of a tree as the pages' tree widget reads it: id, parent id (pId), name, and the object
 * the node stands for (data).
 */
public class TreeNodeView {

	private String id;
	private String pId;
	private String name;
	private Object data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
