/*
 * Serves tag map chart data over HTTP POST, using the chart service that the base controller picks
 * for each request. loadData hands its arguments straight to the base class. The batch viewData
 * endpoint runs the base class's single-chart view logic for each entry, marks every returned
 * table as not downloadable and joins the tables into one list. The single-chart viewData override
 * queries under the tag map row limit, turns the payload into one TempoDataGrid, and wraps that
 * grid with ordered column names and titles.
 */
package com.valdarex.tempo.chart.tagmap.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("tagmapController")
public class TagmapController extends ChartBaseController {
	
	@Override
	@RequestMapping(value="loadData", method={RequestMethod.POST})
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
		return super.loadData(chartParams, userParams, request);
	}
	
	@RequestMapping(value="/viewData",method={RequestMethod.POST})
	@ResponseBody
	public ChartDataResult viewData(@RequestJsonParam List<ChartParams> chartParams, @RequestJsonParam Object userParams, HttpServletRequest request){
		ChartDataResult allData = new ChartDataResult();
		List<Map<String,Object>> resultDatas = new ArrayList<>();
		// Entries run in request order, so the combined list keeps each chart's tables in that
		// order; an empty request list gives an empty data list.
		for(int i=0; i<chartParams.size(); i++){
			ChartParams chartParam = chartParams.get(i);
			ChartDataResult viewData = super.viewData(chartParam, userParams, request);
			List<Map<String,Object>> resultData = (List)viewData.getData();
			for(Map<String,Object> map : resultData){
				// The flag is stored as the string "false", not as a boolean.
				map.put("allowDownload", "false");
			}
			resultDatas.addAll(resultData);
		}
		allData.setData(resultDatas);
		return allData;
	}

	/**
	 * 实现下载逻辑
	 * 
	 */
	@Override
	@RequestMapping(value="/viewDataNouse",method={RequestMethod.POST})
	@ResponseBody
	public ChartDataResult viewData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request){
		IChartBaseService service = getService(chartParams);
		// The row cap is the tag map maximum from getLimit, passed through getLimitByUdf with the
		// user parameters; an error result goes back untouched, before any reshaping.
		ChartDataResult result = service.getData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));//返回数据
		if (result.isError()) {
			return result;
		}
		//图例轴处理
		if(ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())){
			// Legend processing runs only for bar-line charts that have a legend, the same test
			// used below to pick the legend payload.
			processLegeng(result, chartParams);
		}
		Object data = result.getData();
		TempoDataGrid tempoDataGrid = null;
		if(data instanceof TempoDataGrid) {
			tempoDataGrid = (TempoDataGrid)data;
		}else if(data instanceof TempoDataFrame) {
			tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame)data);
		}else if(ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())){
			// Here the payload is read as a map whose "legend" entry holds a TempoDataFrame; any
			// other payload type reaches the exception below.
			Object target = ((Map)data).get("legend");
			TempoDataFrame df = (TempoDataFrame)target;
			tempoDataGrid = DataUtil.transformTempoDataFrame(df);
		}else{
			throw new RuntimeException("下载数据格式错误！");
		}
		Map<String,Object> table=new HashMap<>();
		List<String> names = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		if(result.isLegend()){
			if(tempoDataGrid.getRowNum()>0){
				String[] columnNames = tempoDataGrid.getColumnNames();
				for (int i = 0; i < columnNames.length; i++) {
					// Columns carrying the internal prefix are left out of the legend names.
					if(!columnNames[i].startsWith("TEMPO_SP_OWER_PREFIX_")){
						names.add(columnNames[i]);
					}
				}
				titles = new ArrayList<>(names);
				//name、alias和title按照图例默认选中第一个项一致来排序
				String firstName = getColumnAliasName(chartParams).get(0);
				String firstTitle = getColumnTitle(chartParams).get(0);
				// Moves the first configured alias to the front of both lists, and its title
				// replaces the raw name in titles; columns [A, B, C] with first alias B and title
				// "Bt" give names [B, A, C] and titles [Bt, A, C]. If the grid has no rows, both
				// lists stay empty.
				names.remove(firstName);
				titles.remove(firstName);
				names.add(0, firstName);
				titles.add(0, firstTitle);
			}
		}else{
			// Without a legend, names and titles come straight from the chart configuration.
			names = getColumnAliasName(chartParams);
			titles = getColumnTitle(chartParams);
		}
		table.put("names", names);
		table.put("titles", titles);
		table.put("data", tempoDataGrid);
		List<Map<String,Object>> resultData = new ArrayList<>();
		resultData.add(table);
		// The raw query data is replaced by a one-element list holding the names, titles and grid.
		result.setData(resultData);
		return result;
	}
	
	/**
	 * 数据条数限制
	 * 
	 * @return
	 */
	public ChartLimitBean getLimit() {
		int limit = ChartsLimitConstants.TAGMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		return new ChartLimitBean(limit);
	}
}
