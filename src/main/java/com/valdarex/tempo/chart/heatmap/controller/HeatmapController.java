/*
 * Answers heatmap data requests. loadData asks the service picked for the chart params for a query
 * result, capped by the getLimit value after getLimitByUdf has applied the user params. It then
 * runs clearAllProcess on that result and hands it to the same service's transData. transData
 * comes last because it replaces the result's data with the chart structure.
 */
package com.valdarex.tempo.chart.heatmap.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/heatmapController")
public class HeatmapController extends ChartBaseController{

	/**
	 * 获取数据
	 * 
	 * @param chartParams 组件参数
	 */
	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request) {
		ChartDataResult result = getService(chartParams).getData(chartParams, userParams, getLimitByUdf(userParams,getLimit()));
		this.clearAllProcess(result, userParams);
		return getService(chartParams).transData(chartParams, result);
	}
	
	/**
	 * Builds the default row cap from the heatmap constant. loadData passes it through
	 * getLimitByUdf rather than using it directly.
	 */
	public ChartLimitBean getLimit() {
		int maxLimit = ChartsLimitConstants.HEATMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		ChartLimitBean limit = new ChartLimitBean(maxLimit);
		return limit;
	}
	
}
