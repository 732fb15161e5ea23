/*
 * String constants shared by the cross-table code: markup tag names, attribute names, and short
 * codes used as class names and row flags. JSONToExcelExporter tests cell class names for the same
 * strings as ROWTITLE and COLTITLE by substring, so changing those values changes which cells it
 * writes as text.
 */
package com.valdarex.tempo.chart.crosstable.util;

public class Tags {
	public static final String ROOT = "root";
	public static final String CENTER = "center";
	public static final String B = "b";
	public static final String BR = "br";
	
	public static final String TABLE = "table";
	public static final String TH = "th";
	public static final String TR = "tr";
	public static final String TD = "td";
	
	public static final String FONT = "font";
	public static final String U = "u";
	public static final String DIV = "div";
	public static final String SCRIPT = "script";
	public static final String IMG = "img";

	public static final String STYLE = "style";
	public static final String DISPLAY = "display";
	
	/**
	 * ROWSPAN and COLSPAN have the same values as the keys JSONToExcelExporter reads from cell
	 * objects to merge cells.
	 */
	public static final String BORDER = "border";
	public static final String CELLPADDING = "cellpadding";
	public static final String CELLSPACING = "cellspacing";
	public static final String ROWSPAN = "rowspan";
	public static final String COLSPAN = "colspan";
	public static final String SIZE = "size";
	public static final String ALIGN = "align";
	public static final String RIGHT = "right";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	
	public static final String CROSS = "cross";
	public static final String CX = "cx";
	public static final String CY = "cy";
	public static final String COLINDEX = "ci";
	
	public static final String THEAD = "thead";
	public static final String ISPROCOMPUTED = "isProComputed";
	public static final String TDCOUNT = "tdCount";
	public static final String TRCOUNT = "trCount";
	/**
	 * The exporter matches class names with indexOf, so any class code containing "re" or "ce"
	 * would also make a cell be written as text.
	 */
	public static final String ROWTITLE = "re";
	public static final String COLTITLE = "ce";
	public static final String MEASURE = "measure";
	public static final String ALTROWS = "altRows";
	public static final String MERGETITLE = "mergeTitle";
	public static final String CROSSTABLE = "crossTable";
	
	public static final String ROWTOTALNAME = "rowTotalName";
	public static final String COLTOTALNAME = "colTotalName";
	public static final String ROWTOTAL = "rl";
	public static final String COLTOTAL = "cl";
	
	public static final String FORMATETDATE = "ftd";

	//标记小计,总计
	public static final String MERIT_CROSS_SUBTOTAL_FLAG = "merit_cross_subtotal_flag";	
	//标记行小计
	public static final String ROWSUBTOTALCLASS = "rsub";
	/**
	 * Row flags, kept distinct from the class codes beside them.
	 */
	public static final String ROWSUBTOTAL_TRFLAG = "rt";
	public static final String COLSUBTOTALCLASS = "csub";
	public static final String COLSUBTOTAL_TRFLAG = "ct";
	
	public static final String FINAL_THEAD_TRFLAG = "lastHead";
	public static final String FIRST_THEAD_TRFLAG = "firstRow";
	public static final String ROWHEADER_FLAG = "rh";
}
