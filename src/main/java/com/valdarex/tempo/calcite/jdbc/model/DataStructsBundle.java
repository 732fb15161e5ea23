package com.valdarex.tempo.calcite.jdbc.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一组数据结构模型，即一个库(schema)：名称即 SQL 中的 schema 名，各模型按名称存放，即库中的表。
 * 用 {@link DataStructsBundleUtil} 序列化、反序列化。
 */
public class DataStructsBundle {

	private String name;

	private String title;

	private Map<String, DataStructModel> models = new LinkedHashMap<String, DataStructModel>();

	public void addModel(DataStructModel model) {
		models.put(model.getName(), model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, DataStructModel> getModels() {
		return models;
	}

	public void setModels(Map<String, DataStructModel> models) {
		this.models = models;
	}
}
