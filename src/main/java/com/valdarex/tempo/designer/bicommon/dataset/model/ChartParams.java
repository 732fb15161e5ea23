package com.valdarex.tempo.designer.bicommon.dataset.model;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamSet;

import java.io.Serializable;
import java.util.List;

/**
 * 图表组件的查询参数(前台以 JSON 传来): 组件类型(nodeType, 决定服务 bean "nodeType + Service")、所属场景(appId)
 * 与状态、场景字段(columns)、数据集(dataset: 数据源与表)、场景参数的取值(paramset)与汇集(tempoCollects).
 * isCache 为 true 时查询结果使用数据缓存, reloadCache 为 true 时重新查询后再存入缓存.
 */
public class ChartParams implements Serializable {

	private static final long serialVersionUID = -6353414531926470411L;

	private String nodeType;
	private String appId;
	private String status;
	private String panelCode;
	private String sceneName;
	private List<SceneColumn> columns;
	private Dataset dataset;
	private ParamSet paramset;
	private List<TempoCollectModel> tempoCollects;
	private boolean isCache;
	private boolean reloadCache;
	/** 调用方已取得的数据源 */
	private DataSourceModel dataSourceModel;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPanelCode() {
		return panelCode;
	}

	public void setPanelCode(String panelCode) {
		this.panelCode = panelCode;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public List<SceneColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<SceneColumn> columns) {
		this.columns = columns;
	}

	public Dataset getDataset() {
		return dataset;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	public ParamSet getParamset() {
		return paramset;
	}

	public void setParamset(ParamSet paramset) {
		this.paramset = paramset;
	}

	public List<TempoCollectModel> getTempoCollects() {
		return tempoCollects;
	}

	public void setTempoCollects(List<TempoCollectModel> tempoCollects) {
		this.tempoCollects = tempoCollects;
	}

	public boolean isCache() {
		return isCache;
	}

	public void setIsCache(boolean isCache) {
		this.isCache = isCache;
	}

	public boolean isReloadCache() {
		return reloadCache;
	}

	public void setReloadCache(boolean reloadCache) {
		this.reloadCache = reloadCache;
	}

	public DataSourceModel getDataSourceModel() {
		return dataSourceModel;
	}

	public void setDataSourceModel(DataSourceModel dataSourceModel) {
		this.dataSourceModel = dataSourceModel;
	}
}
