/*
 * Queries a data grid under a row limit, truncates it when it goes over, and turns its rows into a
 * map of links and nodes for a Sankey chart. transData first finds the column aliases for the
 * source, target and flow areas. It then walks every row to build links, an ordered node set and a
 * directed graph. If the graph has a cycle, the result becomes an error instead of chart data.
 */
package com.valdarex.tempo.chart.sankey.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.sankey.util.CycleDetector;
import com.valdarex.tempo.chart.sankey.util.DirectedGraph;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

/**
 * sm service
 * 
 */
@Service
public class SankeyService extends ChartBaseService {

	// 场景字段列区域编码
	private static final String COLUMN_CODE_SOURCE = "source";
	private static final String COLUMN_CODE_TARGET = "target";
	private static final String COLUMN_CODE_FLOW = "flow";

	@Override
	public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {

		// Error results pass through unchanged, and only successful grids are reshaped.
		if (!result.isError()) {
			Map<String, Object> data = new HashMap<String, Object>();
			List<Map<String, Object>> links = new ArrayList<>();
			List<Map<String, Object>> nodes = new ArrayList<>();
			// Keeps each node name once, in the order it is first seen, even when the name appears
			// in many links.
			Set<Object> nodeSet=new LinkedHashSet<>();
			
			String source = null;
			String target = null;
			String flow = null;
			// 获取场景字段与数据集字段对应关系
			@SuppressWarnings("unchecked")
			List<SceneColumn> columns = chartParams.getColumns();
			// When two columns share an area code, the later column's alias overwrites the earlier
			// one.
			for (SceneColumn sceneColumn : columns) {
				if (COLUMN_CODE_SOURCE.equals(sceneColumn.getAreaCode())) {// 源数据
					source = sceneColumn.getAliasName();
				} else if (COLUMN_CODE_TARGET.equals(sceneColumn.getAreaCode())) {// 目标数据
					target = sceneColumn.getAliasName();
				} else if (COLUMN_CODE_FLOW.equals(sceneColumn.getAreaCode())) {// 流量
					flow = sceneColumn.getAliasName();
				}
			}
			DirectedGraph<String> graph = new DirectedGraph<>();
			
			TempoDataGrid grid = (TempoDataGrid) result.getData();
			//遍历数据，生成连接，过滤流量为空或为负的数据，形成节点
			for (TreeMap<String, Object> treeMap : grid) {
				Map<String, Object> link=new HashMap<>();
				Object sourceObj = treeMap.get(source);
				// Non-string cells are turned into text, and a missing value becomes the label
				// <NULL>, so every endpoint can be used as a String key in the graph.
				if (!(sourceObj instanceof String)) {
					sourceObj = sourceObj == null ? "<NULL>" : sourceObj.toString();
				}
				Object targetObj = treeMap.get(target);
				if (!(targetObj instanceof String)) {
					targetObj = targetObj == null ? "<NULL>" : targetObj.toString();
				}
				// Both endpoints join the graph even when the row's link is dropped below, but
				// they reach nodeSet only through a kept link.
				graph.addNode((String)sourceObj);
				graph.addNode((String)targetObj);
				Object flowValue = treeMap.get(flow);
				// Flow is parsed as a double only to filter it, and the original value is stored.
				// For example, a flow of 0 keeps the link, while -3 or null drops it. A
				// non-numeric value makes parseDouble throw NumberFormatException.
				if (flowValue != null && Double.parseDouble(flowValue.toString()) >= 0) {
					link.put("source", sourceObj);
					link.put("target", targetObj);
					link.put("value", flowValue);
					links.add(link);
					nodeSet.add(sourceObj);
					nodeSet.add(targetObj);
					// Only kept links add edges, so rows dropped for their flow never create a
					// cycle.
					graph.addEdge((String)sourceObj, (String)targetObj);
				}
			}
			CycleDetector<String> cycleDetector=new CycleDetector<>(graph);
			boolean containsCycle = cycleDetector.containsCycle();
			// Data is never replaced here, so the grid stays in the result alongside the error
			// type and message.
			if(containsCycle) {//图内包含自循环
				result.setType("error");
				result.setMsg("数据内部包含自循环，不支持绘制桑基图！");
				return result;
			}
			for (Object node : nodeSet) {
				Map<String, Object> map=new HashMap<>();
				map.put("name",node);
				nodes.add(map);
			}
			// Replaces the grid with a map holding two lists: links with source, target and value
			// entries, and nodes with name entries.
			data.put("links", links);
			data.put("nodes", nodes);
			result.setData(data);

		}

		return result;
	}


	@Override
	public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
		// Truncation uses the same limit as the query, and its message is built from the
		// chord.showMaxData resource filled in with that limit.
		ChartDataResult result = super.queryDataGrid(chartParams, limit);
		// 进行数据截断处理
		super.cutIfOverLength(result, limit, fmtMsg(I18nUtils.getMessage("chord.showMaxData"), limit));
		return result;
	}

}
