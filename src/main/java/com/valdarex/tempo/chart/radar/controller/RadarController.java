/*
 * Exposes a POST endpoint that loads radar chart data through the base controller, passes a
 * successful result to the chart's service for reshaping, and turns any exception into an error
 * result; it also supplies the row limit for radar queries.
 */
package com.valdarex.tempo.chart.radar.controller;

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
 * 雷达图相关的控制器</br>
 * 使用 RequestJsonParam 注解将HTTP请求中的json字符串转换为同名的对象</br>
 */
@Controller
@RequestMapping("radarController")
public class RadarController extends ChartBaseController {

	/**
	 * 加载雷达图的数据
	 *
	 * @param chartParams the chart params
	 * @param userParams  the user params
	 * @param request     the request
	 * @return chart data result
	 */
	@Override
	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(
			@RequestJsonParam ChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request) {
		ChartDataResult result = null;
		try {
			result = super.loadData(chartParams, userParams, request);
			if (result.isError()) {
				return result;
			}

			// The return value of transData is ignored, so the reshaped data has to be written
			// into result itself; an error result from the base load skips this step.
			getService(chartParams).transData(chartParams, result);
		} catch (Exception e) {
			// Any failure, including one thrown during the transform, replaces the partial result
			// with a fresh result of type "error" that carries only the exception message.
			result = new ChartDataResult();
			result.setType("error");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	/**
	 * Wraps the radar-specific maximum row count.
	 */
	public ChartLimitBean getLimit() {
		int limit = ChartsLimitConstants.RADAR_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		return new ChartLimitBean(limit);
	}

}
