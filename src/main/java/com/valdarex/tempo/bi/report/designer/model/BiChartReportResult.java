package com.valdarex.tempo.bi.report.designer.model;

import java.util.List;

/**
 * 报表的生成结果：表格的 HTML、样式、脚本、固定表头的表格，状态与消息，数据查询的耗时与数据结果的类型、消息，
 * 分页时各页的 HTML。
 */
public class BiChartReportResult {

	private String htmlPage;

	private String htmlStyle;

	private String scriptContent;

	private String fixedTable;

	/** success，或失败时为空(消息在 msg) */
	private String status;

	private String msg;

	/** 毫秒 */
	private long dataQueryTime;

	private String dataResultType;

	private String dataResultMsg;

	/** 分页时各页的表格 HTML */
	private List<String> pages;

	public String getHtmlPage() {
		return htmlPage;
	}

	public void setHtmlPage(String htmlPage) {
		this.htmlPage = htmlPage;
	}

	public String getHtmlStyle() {
		return htmlStyle;
	}

	public void setHtmlStyle(String htmlStyle) {
		this.htmlStyle = htmlStyle;
	}

	public String getScriptContent() {
		return scriptContent;
	}

	public void setScriptContent(String scriptContent) {
		this.scriptContent = scriptContent;
	}

	public String getFixedTable() {
		return fixedTable;
	}

	public void setFixedTable(String fixedTable) {
		this.fixedTable = fixedTable;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getDataQueryTime() {
		return dataQueryTime;
	}

	public void setDataQueryTime(long dataQueryTime) {
		this.dataQueryTime = dataQueryTime;
	}

	public String getDataResultType() {
		return dataResultType;
	}

	public void setDataResultType(String dataResultType) {
		this.dataResultType = dataResultType;
	}

	public String getDataResultMsg() {
		return dataResultMsg;
	}

	public void setDataResultMsg(String dataResultMsg) {
		this.dataResultMsg = dataResultMsg;
	}

	public List<String> getPages() {
		return pages;
	}

	public void setPages(List<String> pages) {
		this.pages = pages;
	}
}
