/*
 * Serves the POST endpoint for candlestick chart data. It picks a chart service for the request,
 * queries it with a row limit built from the user parameters and the kline maximum, clears
 * intermediate process output, and then has the service reshape the same result object before
 * returning it as JSON.
 */
package com.valdarex.tempo.chart.kline.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * K线图智能封装后台接口.
 */

@Controller
@RequestMapping("klineController")
public class KController extends ChartBaseController {
	/**
	 * 装载数据.
	 * 
	 * @param chartParams
	 *            图形参数
	 * @param userParams
	 *            过滤条件
	 * @return 容器信息
	 */
	@RequestMapping(value = "loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request) {

		IChartBaseService service = getService(chartParams);
		// getLimit() supplies the kline-specific maximum, which is handed to getLimitByUdf
		// together with userParams.
		ChartDataResult result = service.getData(chartParams, userParams,
				getLimitByUdf(userParams, getLimit()));

		// 清除查询生成的不重要过程文件
		clearAllProcess(result, userParams);
		// Reshaping runs last, on the cleaned result, so the client receives the chart-ready
		// structure and not the raw data frame.
		getService(chartParams).transData(chartParams, result);
		return result;
	}

	@Override
	public ChartLimitBean getLimit() {
		// 设置查询行数限制bean
		int limit = ChartsLimitConstants.KLINE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		return new ChartLimitBean(limit);
	}
}
