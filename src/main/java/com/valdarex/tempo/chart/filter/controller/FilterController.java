/*
 * Serves filter-control data over POST: a service chosen for the chart parameters queries with a
 * limit built from the user parameters and a 1000-row base, and the first two dimension columns
 * then become a label-to-value dictionary. If any label or value repeats, the result is marked as
 * an error with a localized message instead.
 */
package com.valdarex.tempo.chart.filter.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 过滤控件后台处理
 **/
@Controller("filterChartController")
@RequestMapping("/filterChartController")
public class FilterController extends ChartBaseController {

	/**
	 * Builds the dictionary on the queried result before that same object goes with the user
	 * parameters to clearAllProcess and is returned.
	 */
	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	public @ResponseBody ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request) {
		ChartDataResult result = this.getService(chartParams).getData(chartParams, userParams,
				this.getLimitByUdf(userParams, this.getLimit()));
		//格式化过滤控件值
		this.buildDicData(result, chartParams.getColumns());
		this.clearAllProcess(result,userParams);
		return result;
	}

	/**
	 * The 1000-row base is passed through getLimitByUdf with the user parameters before the query.
	 */
	@Override
	public ChartLimitBean getLimit() {
		int maxLimit = 1000;
		ChartLimitBean limit = new ChartLimitBean(maxLimit);
		return limit;
	}
	
	/**
	 * Leaves the result untouched with fewer than two columns or dimension columns, or no data.
	 * The first dimension gives labels and the second gives values; a non-null entry for the value
	 * in the value column's original dictionary replaces the raw value. Example: labels [A, B],
	 * values [1, 2], original {1: "One"} gives {A: "One", B: 2}.
	 */
	private void buildDicData(ChartDataResult result, List<SceneColumn> columns){
		if(columns == null || columns.size() < 2){
			return;
		}
		if(result == null || result.getData() == null){
			return;
		}
		/*
		 *  至少需要两个维度列：第一个维度作为标题，第二个维度作为值。
		 */
		List<SceneColumn> dimCols = this.filterDimCol(columns);
		if(dimCols == null || dimCols.size() < 2){
			return;
		}
		Map<String,Map<Object,Object>> originalDicData = result.getDicData();
		Map<String,Map<Object,Object>> dicData = new HashMap<String,Map<Object,Object>>();
		TempoDataFrame df = (TempoDataFrame)result.getData();
		SceneColumn labelCol = dimCols.get(0); 
		SceneColumn valueCol = dimCols.get(1);
		List<Object> labelData = (List<Object>) df.get(labelCol.getAliasName());
		List<Object> valueData = (List<Object>) df.get(valueCol.getAliasName());
		Map<Object,Object> valueOriginalDicData = null;
	    if(originalDicData != null){
	    	valueOriginalDicData = originalDicData.get(valueCol.getAliasName());
		}	
		Set<Object> tempoValueDataSet = new HashSet<Object>();
		boolean hasDuplicateLabel = false,hasDuplicateValue = false;
		Map<Object,Object> dic = new HashMap<Object,Object>();
		int len = labelData.size();
	    // Stops at the first repeat: a label is checked against keys already in dic and a value
	    // against all earlier values.
	    for(int i=0;i<len;i++){
	    	Object label = labelData.get(i);
	    	Object val = valueData.get(i);
	    	/*
	    	 * 标题与值都必须唯一，出现重复时返回错误信息
	    	 */
	    	if(dic.containsKey(label)){
	    		hasDuplicateLabel = true;
	    		break;
	    	}
	    	if(tempoValueDataSet.contains(val)){
	    		hasDuplicateValue = true;
	    		break;
	    	}
	    	tempoValueDataSet.add(val);
	    	if(valueOriginalDicData != null && valueOriginalDicData.get(val) != null){
				dic.put(label, valueOriginalDicData.get(val));
			}else{
				dic.put(label,val);
			}
	    }
	    // On a repeat the partial dictionary is dropped and the original dictionary stays.
	    if(hasDuplicateLabel || hasDuplicateValue){
	    	result.setType("error");
	    	result.setMsg(I18nUtils.getMessage("filter.kv_error_msg"));
	    	return;
	    }
	    // The new map holds only the label column's entry and replaces the whole dictionary, so
	    // other columns' entries are lost; with no rows the original is kept.
	    if(dic.size() > 0){	
	    	dicData.put(labelCol.getAliasName(), dic);
			result.setDicData(dicData);
	    }
	}
	
	/**
	 * Keeps columns whose area type is exactly "dimension", in input order, which fixes the label
	 * and value roles.
	 */
	private List<SceneColumn> filterDimCol(List<SceneColumn> columns){
		if(columns == null){
			return null;
		}
		List<SceneColumn> cols = new ArrayList<SceneColumn>();
		int len = columns.size();
		for(int i = 0;i<len;i++){
			SceneColumn sc = columns.get(i);
			if("dimension".equals(sc.getAreaType())){
				cols.add(sc);
			}
		}
		return cols;
	}
}
