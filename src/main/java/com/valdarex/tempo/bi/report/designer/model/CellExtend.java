/*
 * Three flags for a merged cell: whether merge extension applies at all, and whether it may extend
 * horizontally or vertically. All start true, so an object left unset allows extension both ways.
 */
package com.valdarex.tempo.bi.report.designer.model;

/**
 * 描述：合并单元格横向和纵向是否可以扩展
 * 
 */
public class CellExtend {

	/**
	 * 是否使用合并单元格扩展
	 */
	private boolean useExtend = true;

	/**
	 * 合并单元格是否可以横向扩展
	 */
	private boolean extendHori = true;

	/**
	 * 合并单元格是否可以纵向扩展
	 */
	private boolean extendVet = true;

	public boolean getUseExtend() {
		return useExtend;
	}

	public void setUseExtend(boolean useExtend) {
		this.useExtend = useExtend;
	}

	public boolean getExtendHori() {
		return extendHori;
	}

	public void setExtendHori(boolean extendHori) {
		this.extendHori = extendHori;
	}

	public boolean getExtendVet() {
		return extendVet;
	}

	public void setExtendVet(boolean extendVet) {
		this.extendVet = extendVet;
	}

}
