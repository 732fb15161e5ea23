package com.valdarex.tempo.bi.report.designer.model.drill;

import java.util.List;

/**
 * 单元格的下钻：点击时以所在行各分组的值为参数打开的场景(或面板)
 */
public class CellDrill {

	/** 下钻到的场景或面板 */
	private String target;

	/** 作参数传递的单元格名 */
	private List<String> params;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}
}
