/*
 * Queries funnel rows and reshapes them into a chart payload. getData reads the data grid under
 * the given limit and passes it through cutIfMeasureOverLength with a localized message. transData
 * runs only on results that are not errors. It picks the flow, value and optional color columns by
 * area code and builds one name/value entry per row. It then sorts the entries by value, largest
 * first, and replaces the result's data with a map holding legend, data, colorIndex, color and the
 * flow alias.
 */
package com.valdarex.tempo.chart.funnel.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class FunnelService extends ChartBaseService {

	@Override
	public ChartDataResult getData(ChartParams chartParams,Object userParams,ChartLimitBean limit) {
		ChartDataResult result = queryDataGrid(chartParams,limit);
		// The message comes from the "funnel.showMaxData" text formatted with the limit.
		super.cutIfMeasureOverLength(result, limit, fmtMsg(I18nUtils.getMessage("funnel.showMaxData"),limit), chartParams);  
		return result;
	}

	@Override
	public ChartDataResult transData(ChartParams chartParams,ChartDataResult result) {
		if (!result.isError()) {
			List<SceneColumn> columns = chartParams.getColumns();
			TempoDataGrid dataGrid = (TempoDataGrid) (result.getData());
			SceneColumn flowColumn = null,valueColumn = null,colorColumn = null;
			// If several columns share an area code, the last one wins. Flow and value columns are
			// dereferenced below without checks, so the params must contain both.
			for (SceneColumn column : columns) {
				if ("flowRegion".equals(column.getAreaCode())) {
					flowColumn = column;
				}
				if ("valueRegion".equals(column.getAreaCode())) {
					valueColumn = column;
				}
				if("measureColor".equals(column.getAreaCode())){
					colorColumn = column;
				}
			}

			List<Object> label = new ArrayList<>();
			List<Object> color = new ArrayList<>();
			List<Map<String,Object>> data = new ArrayList<>();
			List<Map<String,Object>> colorIndex = new ArrayList<>();
			Map<String,Object> item = null,color1 = null;
			Object name,value,temp;
			// The counter advances only for rows that carry a color value, so an index is the
			// position among colored rows, not the row position.
			int i = 0;
			for (Map<String, Object> map : dataGrid) {
				item = new HashMap<>();
				color1 = new HashMap<>();
				name = map.get(flowColumn.getAliasName());
				value = map.get(valueColumn.getAliasName());
				// Negative color values are clamped to 0. A row without a color value still adds
				// an empty map to colorIndex, so colorIndex keeps one entry per row, in row order.
				if(colorColumn != null && (temp = map.get(colorColumn.getAliasName()))!=null){
					Object colorData = map.get(colorColumn.getAliasName());
					if(colorData != null){
						Number targetValue = (Number)colorData;
						if(targetValue.doubleValue() < 0){
							targetValue = 0;
						}
						color.add(targetValue.doubleValue());
						color1.put("value", targetValue);
					}else{
						color.add(0);
						color1.put("value", 0);
					}
					color1.put("index", i++);
				}
				
				item.put("name", name);
				// Negative values become 0 and others are stored as doubles, for example -5
				// becomes 0.0 and 12 becomes 12.0. A missing value is stored as the integer 0.
				if(value != null){
					Number targetValue = (Number)value;
					if(targetValue.doubleValue() < 0){
						targetValue = 0;
					}
					item.put("value", targetValue.doubleValue());
				}else{
					item.put("value", 0);
				}
				data.add(item);
				// Legend keeps the original row order, while data is re-sorted below, so the two
				// lists can differ in order.
				label.add(name);
				colorIndex.add(color1);
			}
			
			// Sorts largest first: values 3, 10 and 7 become 10, 7, 3. Equal values compare as 0.
			Collections.sort(data, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> arg0,
						Map<String, Object> arg1) {
					Number val1 = (Number) (arg0.get("value") == null ? 0 : arg0
							.get("value"));
					Number val2 = (Number) (arg1.get("value") == null ? 0
							: arg1.get("value"));
					if (val1.doubleValue() == val2.doubleValue()) {
						return 0;
					} else if (val1.doubleValue() > val2.doubleValue()) {
						return -1;
					} else {
						return 1;
					}
				}
			});
			
			Map<String,Object> resultMap = new HashMap<>();
			resultMap.put("legend", label);
			resultMap.put("data", data);
			// Only the color list is sorted, ascending, so colorIndex stays in row order.
			Collections.sort(color);
			resultMap.put("colorIndex", colorIndex);
			resultMap.put("color", color);
			// Stores the flow alias under its own name as the key.
			resultMap.put(flowColumn.getAliasName(), flowColumn.getAliasName());
			result.setData(resultMap);
		}
		return result;
	}
	
	
}
