/*
 * Handles POST requests to /sankeyController/loadData. It fetches chart data through the service
 * chosen for the chart parameters, under a row limit derived from the user parameters and a fixed
 * Sankey maximum. The raw result then goes through clearAllProcess and is passed to the same
 * service's transData, which reshapes it for the chart.
 */
package com.valdarex.tempo.chart.sankey.controller;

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

/**
 * sm的controller
 * 
 */
@Controller
@RequestMapping("/sankeyController")
public class SankeyController extends ChartBaseController {

	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,
			HttpServletRequest request) {

		ChartDataResult result = getService(chartParams).getData(chartParams, userParams,
				getLimitByUdf(userParams, getLimit()));

		// This runs on the raw query result before transData, so transData sees whatever it
		// changes.
		clearAllProcess(result, userParams);
		return getService(chartParams).transData(chartParams, result);

	}

	/**
	 * 全局限制参数值
	 *
	 */
	public ChartLimitBean getLimit() {
		// The cap is a fixed constant, so every request starts from the same maximum before
		// getLimitByUdf also receives the user parameters.
		int maxLimit = ChartsLimitConstants.SANKEY_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		ChartLimitBean limit = new ChartLimitBean(maxLimit);
		return limit;
	}

}
