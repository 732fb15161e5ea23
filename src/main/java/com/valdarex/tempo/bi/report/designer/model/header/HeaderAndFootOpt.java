package com.valdarex.tempo.bi.report.designer.model.header;

/**
 * 表头：重复(每页都显示)的表头行的范围，固定(滚动时不动)的表头行的最大行号(从0开始，-1为没有)
 */
public class HeaderAndFootOpt {

	private int repeatHeaderRowNumMin = -1;

	private int repeatHeaderRowNumMax = -1;

	private int fixedHeaderRowNumMax = -1;

	public int getRepeatHeaderRowNumMin() {
		return repeatHeaderRowNumMin;
	}

	public void setRepeatHeaderRowNumMin(int repeatHeaderRowNumMin) {
		this.repeatHeaderRowNumMin = repeatHeaderRowNumMin;
	}

	public int getRepeatHeaderRowNumMax() {
		return repeatHeaderRowNumMax;
	}

	public void setRepeatHeaderRowNumMax(int repeatHeaderRowNumMax) {
		this.repeatHeaderRowNumMax = repeatHeaderRowNumMax;
	}

	public int getFixedHeaderRowNumMax() {
		return fixedHeaderRowNumMax;
	}

	public void setFixedHeaderRowNumMax(int fixedHeaderRowNumMax) {
		this.fixedHeaderRowNumMax = fixedHeaderRowNumMax;
	}
}
