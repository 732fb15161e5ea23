/*
 * Serves the funnel chart's data request. It asks the service chosen for the chart params for
 * rows, under a limit that getLimitByUdf derives from the user params and this class's fixed
 * limit. It then passes the result to clearAllProcess and lets the service reshape it with
 * transData.
 */
package com.valdarex.tempo.chart.funnel.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/funnelController")
public class FunnelController extends ChartBaseController {

    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
    								@RequestJsonParam Object userParams, HttpServletRequest request) {
        // Three steps run in order: fetch the rows, post-process them with the user params, then
        // transform them.
        ChartDataResult result = getService(chartParams).getData(chartParams,userParams,getLimitByUdf(userParams,getLimit()));
        clearAllProcess(result,userParams);
        return getService(chartParams).transData(chartParams,result);
    }

	/**
	 * Builds a new limit bean on every call, from a fixed maximum of 1000.
	 */
	@Override
	public ChartLimitBean getLimit() {
		int maxLimit = 1000;
		ChartLimitBean limit = new ChartLimitBean(maxLimit);
		return limit;
	}
}
