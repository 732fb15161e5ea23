/*
 * Reshapes query rows so that measures placed in the row area become a dimension. Each row is
 * copied once per such measure, with the measure's value under MEASURE_INDEX_NAME and its title
 * under ROW_INDEX_NAME. needToConvertColRow finds those measures, dealRowCol applies the copying
 * only when there are any, and getVisualRow and getVisualMeasure build matching column definitions
 * for the two added keys.
 */
package com.valdarex.tempo.chart.crosstable.util;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CrossTableUtil {
	public static final String ROW_INDEX_NAME = "MERITCROSSROW";
	public static final String MEASURE_INDEX_NAME = "MERITCROSSMEASURE";

	//每行按行区量度展开为多行，原数据行处理后置空
	public static TempoDataGrid colConvertRow(ChartParams chartParams,Map<String,Object> param,TempoDataGrid df, List<Map<String,String>> numberRowList){
		TempoDataGrid newDf = new TempoDataGrid();
		TreeMap<String,Object> row;
		for(int i = 0;i<df.size();i++){
		    row = df.get(i);
			for(int j = 0;j<numberRowList.size();j++){
				// The clone is shallow, so value objects are shared between the copies. Example: a
				// row {m1:10, m2:20} with measures m1 "Sales" and m2 "Cost" yields one row holding
				// 10 and "Sales" and another holding 20 and "Cost".
				TreeMap<String,Object> tempRow = (TreeMap<String,Object>)row.clone();
				String aliasName = numberRowList.get(j).get("aliasName");
			  	tempRow.put(MEASURE_INDEX_NAME,tempRow.get(aliasName));
				tempRow.put(ROW_INDEX_NAME,numberRowList.get(j).get("name"));
				newDf.add(tempRow);
			}
			// Each source row is nulled once it has been copied, so the input grid is left full of
			// nulls and must not be read afterwards.
			df.set(i,null);
		}
		return newDf;
		
	}
	
	public static List<Map<String, String>> needToConvertColRow(ChartParams chartParams){
		List<SceneColumn> allCols = chartParams.getColumns();
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		for(int i = 0;i<allCols.size();i++){
			// Only columns before the first one with area code "measure" are examined.
			if(allCols.get(i).getAreaCode().equals("measure")){
				break;
			}
			if(allCols.get(i).getAreaCode().equals("row") && allCols.get(i).getAreaType().equals("measure")){
				Map<String,String> result = new HashMap<String, String>();
				result.put("aliasName", allCols.get(i).getAliasName());
				result.put("name", getTitleName(allCols.get(i)));
				list.add(result);
			}
		}
		return list;
	}
	
	public static String getTitleName(SceneColumn sceneColumn){
		String title = sceneColumn.getAliasTitle();
		// The alias title is used when present; otherwise the title and suffix are joined.
		if(title == null || title.equals("")){
			title = sceneColumn.getTitle() + sceneColumn.getSuffixTitle();
		}
		return title;
	}
	
	public static TempoDataGrid dealRowCol(ChartParams chartParams,TempoDataGrid dataGrid,Map<String,Object> map,List<Map<String,String>> numberRowList){
			if(numberRowList.size() > 0){
				dataGrid = colConvertRow(chartParams, map, dataGrid, numberRowList);
			}
		return dataGrid;
	}
	
	public static SceneColumn getVisualMeasure(){
		//新建一个vismeasure字段
		SceneColumn visMeasure = new SceneColumn();
		visMeasure.setAliasName(MEASURE_INDEX_NAME);
		visMeasure.setType("DOUBLE");
		visMeasure.setAliasTitle("指标值");
		visMeasure.setAreaCode("measure");
		visMeasure.setAreaType("measure");
		return visMeasure;
	}
	
	public static SceneColumn getVisualRow(){
		//新建一个visrow字段
		SceneColumn visRow = new SceneColumn();
		visRow.setAliasName(ROW_INDEX_NAME);
		visRow.setType("STRING");
		visRow.setAliasTitle("指标名称");
		visRow.setAreaCode("row");
		visRow.setAreaType("dimension");
		return visRow;
	}
	
	public static Boolean getBooleanValue(String proName, Map<String, Object> param){
		Boolean res = false;
		try {
			// A value that is not a Boolean, or a null map, gives false; a missing key gives null.
			res = (Boolean) param.get(proName);
		} catch (Exception e) {
			
		}
		return res;
	}
}
