/*
 * Exposes a POST endpoint that hands the JSON list of chart series straight to ChartFitterService
 * and returns the per-series fit results as the response body. Any exception from the service is
 * logged and swallowed, so the client then receives a null body instead of an error.
 */
package com.valdarex.tempo.chart.algorithm.web.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.ChartFitterData;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.web.service.ChartFitterService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/chartFitterController")
public class ChartFitterController extends BaseChartAlgorithmController {

	@Autowired
	private ChartFitterService fitterService;
	private Logger logger = Logger.getLogger(ChartFitterController.class);

	@RequestMapping(value = "/chartfitter", method = RequestMethod.POST)
	@ResponseBody
	public List<UnivariateFitterResult> chartFitter(@RequestJsonParam List<ChartFitterData> chartFitterParams,
			HttpServletRequest request) {
		try {
			// The results keep the order of chartFitterParams, with null where a single series
			// failed to fit.
			List<UnivariateFitterResult> res = fitterService
					.chartFitter(chartFitterParams);
			return res;
		} catch (Exception e) {
			logger.error("趋势线计算异常：", e);
		}
		// Reached only when the service threw, so the failure reaches the client as null.
		return null;
	}
}
