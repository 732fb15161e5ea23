package com.valdarex.tempo.bi.report.designer.model.param;

/**
 * 报表参数：明细数据最多取的行数
 */
public class ReportParam {

	private Integer maxDetailNum = 1000;

	public Integer getMaxDetailNum() {
		return maxDetailNum;
	}

	public void setMaxDetailNum(Integer maxDetailNum) {
		this.maxDetailNum = maxDetailNum;
	}
}
