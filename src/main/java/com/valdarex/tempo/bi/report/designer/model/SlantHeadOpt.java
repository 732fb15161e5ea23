/*
 * Bean for a slant header: a line colour string and a content string, both null until set, with
 * plain accessors.
 */
package com.valdarex.tempo.bi.report.designer.model;

/**
 * <p>
 * 描述：斜头表配置<br>
 * </p>
 * 
 */
public class SlantHeadOpt {

	// 斜线颜色
	private String lineColor;
	// 斜头表内容
	private String dataContent;

	public String getLineColor() {
		return lineColor;
	}

	public void setLineColor(String lineColor) {
		this.lineColor = lineColor;
	}

	public String getDataContent() {
		return dataContent;
	}

	public void setDataContent(String dataContent) {
		this.dataContent = dataContent;
	}
}
