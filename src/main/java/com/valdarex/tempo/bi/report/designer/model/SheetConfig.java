/*
 * Bean for a whole report sheet: its cell configs, data source info, resize maps, header and
 * footer options, report parameters and version, plus flags for caching and fill-in reports. The
 * controller fills it from posted JSON. After the service calls it reads back the data set and
 * chart data result, so those two fields carry output as well as input.
 */
package com.valdarex.tempo.bi.report.designer.model;

import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.designer.model.header.HeaderAndFootOpt;
import com.valdarex.tempo.bi.report.designer.model.param.ReportParam;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * 描述：实体类，记录表格设置基础信息到实体类<br>
 * 
 * </p>
 */
public class SheetConfig {

	private String id;

	private String contextId;

	private String appId;

	private List<CellConfig> allCellConfigs;

	private List<DsInfo> dsInfo;

	/**
	 * isCache and isDataFill are Boolean objects that default to false, but a setter can still
	 * store null. The accessors getIsCache and setIsCache expose this property as isCache.
	 */
	private Boolean isCache=false;

	/**
	 * generateHtml reads type and msg from this after building. If it is still null then, the
	 * request ends with a stack-trace message.
	 */
	private ChartDataResult chartDataResult;

	/**
	 * Passed to the debug recorder, which serializes it.
	 */
	private DataSet dataSet;

	/**
	 * Both resize maps are Integer to Integer and stay null until set.
	 */
	private Map<Integer, Integer> colResizeWidth;

	private Map<Integer, Integer> rowResizeHeight;

	private HeaderAndFootOpt headerAndFootOpt;

	// 报表版本号
	private Integer version;

	// 报表参数设置
	private ReportParam reportParam;

	// 用以区分是否是数据填报报表
	private Boolean isDataFill = false;

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<CellConfig> getAllCellConfigs() {
		return allCellConfigs;
	}

	public void setAllCellConfigs(List<CellConfig> allCellConfigs) {
		this.allCellConfigs = allCellConfigs;
	}

	public List<DsInfo> getDsInfo() {
		return dsInfo;
	}

	public void setDsInfo(List<DsInfo> dsInfo) {
		this.dsInfo = dsInfo;
	}

	public Boolean getIsCache() {
		return isCache;
	}

	public void setIsCache(Boolean isCache) {
		this.isCache = isCache;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public ChartDataResult getChartDataResult() {
		return chartDataResult;
	}

	public void setChartDataResult(ChartDataResult chartDataResult) {
		this.chartDataResult = chartDataResult;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<Integer, Integer> getColResizeWidth() {
		return colResizeWidth;
	}

	public void setColResizeWidth(Map<Integer, Integer> colResizeWidth) {
		this.colResizeWidth = colResizeWidth;
	}

	public Map<Integer, Integer> getRowResizeHeight() {
		return rowResizeHeight;
	}

	public void setRowResizeHeight(Map<Integer, Integer> rowResizeHeight) {
		this.rowResizeHeight = rowResizeHeight;
	}

	public HeaderAndFootOpt getHeaderAndFootOpt() {
		return headerAndFootOpt;
	}

	public void setHeaderAndFootOpt(HeaderAndFootOpt headerAndFootOpt) {
		this.headerAndFootOpt = headerAndFootOpt;
	}

	public ReportParam getReportParam() {
		return reportParam;
	}

	public void setReportParam(ReportParam reportParam) {
		this.reportParam = reportParam;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Boolean getIsDataFill() {
		return isDataFill;
	}

	public void setIsDataFill(Boolean isDataFill) {
		this.isDataFill = isDataFill;
	}

}
