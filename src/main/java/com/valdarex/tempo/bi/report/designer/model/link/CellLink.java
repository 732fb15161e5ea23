package com.valdarex.tempo.bi.report.designer.model.link;

import java.util.List;

/**
 * 单元格的链接：点击时打开的地址，以所在行各分组的值为参数
 */
public class CellLink {

	private String url;

	/** 作参数传递的单元格名 */
	private List<String> params;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}
}
