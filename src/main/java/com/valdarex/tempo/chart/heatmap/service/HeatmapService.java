/*
 * Turns a queried data grid into heatmap series. getData runs the capped grid query and trims an
 * over-long result with a localized notice. transData finds the aliases of the columns whose area
 * codes mark X, Y and heat, then walks the grid rows once. It collects distinct X and Y labels in
 * first-seen order and an [x, y, heat] triple per row, and tracks the heat range. Finally it
 * replaces the result's data with a map of xaxis, yaxis, heatList, max and min.
 */
package com.valdarex.tempo.chart.heatmap.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

@Service
public class HeatmapService extends ChartBaseService {

	/** 编码常量:维度X */
	private static final String COLUMN_CODE_X    = "x_axis";
	/** 编码常量:维度Y */
	private static final String COLUMN_CODE_Y    = "y_axis";
	/** 编码常量:度量 */
	private static final String COLUMN_CODE_HEAT = "heat_col";

	/**
	 * 格式化数据用
	 */
	public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
		if (!result.isError()) {
			String xaxis = null;
			String yaxis = null;
			String heat = null;
			Map<String, Object> data = new HashMap<>();
			List<SceneColumn> columns = chartParams.getColumns();
			// If several columns share an area code, the last one's alias is kept; a code with no
			// column leaves its alias null.
			for (SceneColumn sceneColumn : columns) {
				if (COLUMN_CODE_X.equals(sceneColumn.getAreaCode())) {
					xaxis = sceneColumn.getAliasName();
				} else if (COLUMN_CODE_Y.equals(sceneColumn.getAreaCode())) {
					yaxis = sceneColumn.getAliasName();
				} else if (COLUMN_CODE_HEAT.equals(sceneColumn.getAreaCode())) {
					heat = sceneColumn.getAliasName();
				}
			}
			List<String> xList = new ArrayList<>();
			List<String> yList = new ArrayList<>();
			List<List<Object>> heatList = new ArrayList<List<Object>>();
			// 强转
			TempoDataGrid grid = (TempoDataGrid) result.getData();
			double max = -Double.MAX_VALUE;// 热力值最大值
			double min = Double.MAX_VALUE;
			for (TreeMap<String, Object> treeMap : grid) {
				Map<String, Object> item = new HashMap<>();
				Object gridXObj = treeMap.get(xaxis);
				// Non-string values become their toString text and a missing value becomes
				// "<NULL>", so every row yields a label; e.g. Integer 3 becomes "3".
				if(!(gridXObj instanceof String))
					gridXObj = gridXObj==null?"<NULL>":gridXObj.toString();
				if (!xList.contains(gridXObj))
					xList.add(gridXObj.toString());
				Object gridYObj = treeMap.get(yaxis);
				if(!(gridYObj instanceof String))
					gridYObj = gridYObj==null?"<NULL>":gridYObj.toString();
				if (!yList.contains(gridYObj))
					yList.add(gridYObj.toString());
				Object heatValObj = treeMap.get(heat);
				List<Object> heatNode = new ArrayList<>();
				heatNode.add(gridXObj.toString());
				heatNode.add(gridYObj.toString());
				heatNode.add((Number) heatValObj);
				heatList.add(heatNode);
				// Null heat values stay null in the triple but are left out of the range; e.g.
				// heats 4, null, 9 give min 4 and max 9.
				if (null != heatValObj) {
					max = Math.max(Double.parseDouble(heatValObj.toString()), max);
					min = Math.min(Double.parseDouble(heatValObj.toString()), min);
				}
			}
			// max stays below min only when no row had a heat value, e.g. an empty grid; the range
			// then defaults to 0..1.
			if (max<min){
				// 无数据防报错
				max = 1;
				min = 0;
			}
			data.put("xaxis", xList);
			data.put("yaxis", yList);
			data.put("heatList", heatList);
			data.put("max", max);
			data.put("min", min);
			result.setData(data);
		}
		return result;
	}
	
	public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
		ChartDataResult result = super.queryDataGrid(chartParams, limit);
		super.cutIfOverLength(result, limit, fmtMsg(I18nUtils.getMessage("heatmap.showMaxData"), limit));
		return result;
	}
}
