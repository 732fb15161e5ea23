/*
 * Writes the sheet-wide CSS: the table rule with its total width and collapsed borders, a 25px row
 * height, the default td declarations taken from a fresh CellStyle, and a fixed 90px width for
 * notcolspan cells. CellStyleBuilder compares cells against these same CellStyle defaults and the
 * 90 and 25 sizes, so these rules supply whatever a cell rule leaves out.
 */
package com.valdarex.tempo.bi.report.designer.stylebuilder;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.CellStyle;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 全局样式构造（构造整个table样式）
 */
public class GlobalStyleBuilder {

	private SheetConfig sc;

	private Table table;

	public GlobalStyleBuilder(SheetConfig sc,Table table) {
		this.sc = sc;
		this.table = table;
	}

	public StringBuffer getStyleContent(){
		StringBuffer style = new StringBuffer();
		style.append("." + sc.getId() + "{");
		style.append("width:" + getTableWidth(sc,table) + "px;");
		style.append("border-collapse:collapse;}");
		// 默认高度
		style.append("." + sc.getId() + " tr{");
		style.append("height: 25px;}");

		style.append("."+ sc.getId() + " td {");
		style.append(getDefaultStyle());
		style.append("}");
		style.append("."+ sc.getId() + " .notcolspan{"+"width:" + 90 + "px;max-width:" + 90 + "px;min-width:" + 90 + "px;}");
		return style;

	}

	/**
	 * Every td gets these declarations. Together, nowrap, hidden overflow and an ellipsis clip
	 * long text unless a later cell rule turns wrapping on.
	 */
	public String getDefaultStyle(){
		StringBuffer style = new StringBuffer();
		CellStyle cs = new CellStyle();
		style.append("text-overflow:ellipsis;");
		style.append("text-indent: 5px;");
		style.append("overflow:hidden;");
		style.append("white-space:nowrap;");//不允许自动换行
		style.append("word-break:normal;");//不允许自动换行
		style.append("height:25px;");
		style.append("text-align:" + cs.getTextAlign() + ";");
		style.append("vertical-align:" + cs.getVerticalAlign() + ";");

		String border = "1px solid #ccc";
		String _border = "border:" + border + ";";
		style.append(_border);
		style.append("font-family:" + cs.getFontFamily() + ";");
		style.append("font-size:" + cs.getFontSize() + ";");
		style.append("font-weight:" + cs.getFontWeight() + ";");
		style.append("font-style:" + cs.getFontStyle() + ";");
		style.append("text-decoration:" + cs.getTextDecoration() + ";");
		style.append("color:" + cs.getColor() + ";");
		style.append("background-color:" + cs.getBackgroundColor() + ";");
		return style.toString();
	}

	/**
	 * Starts from maxColSize columns of 90px each. When maxColSizes is present, the width is
	 * instead the sum, over its non-blank cell names, of that map value times the cell's width,
	 * using 90 for an unstyled cell. For {A1:2, B1:1} with A1 at width 120 and B1 unstyled, the
	 * result is 2*120 + 1*90 = 330.
	 */
	public int getTableWidth(SheetConfig sc ,Table table){
		int width = table.getMaxColSize() * 90;
		Map<String,Integer> maxDepthCell = table.getMaxColSizes();
		if(maxDepthCell == null)
			return width;
		List<CellConfig> cells = sc.getAllCellConfigs();
		Map<String, Integer> cellWidth = new HashMap<String, Integer>();
		for (int i = 0; i < cells.size(); i++) {
			CellStyle cs = cells.get(i).getStyle();
			int tmpWidth = 90;
			if (cs != null) {
				tmpWidth = cs.getWidth();
			}
			cellWidth.put(cells.get(i).getCellName(), tmpWidth);
		}
		Iterator<String> ite = maxDepthCell.keySet().iterator();
		// Reset so that the map-based sum replaces the column-count estimate instead of adding to
		// it.
		width = 0;
		while(ite.hasNext()){
			String cellName = ite.next();
			if (StringUtils.isNotBlank(cellName))
				width += maxDepthCell.get(cellName) * cellWidth.get(cellName);
		}
		return width;
	}

}
