/*
 * Serves POST requests for pie chart data. It builds a row cap from the pie-specific constant and
 * passes the user parameters, with that cap, to getLimitByUdf to get the final limit. It then
 * queries through the service that getService picks for the chart parameters and runs
 * clearAllProcess on the result. The cleaned result goes to transData, so the limit exists before
 * the query and the result is cleaned before it is reshaped.
 */
package com.valdarex.tempo.chart.pie.controller;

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
@RequestMapping(value = {"/pieController"})
public class PieController extends ChartBaseController {

  @RequestMapping(value = {"/loadData"}, method = RequestMethod.POST)
  @ResponseBody
  public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
      @RequestJsonParam Object userParams, HttpServletRequest request) {

    // getLimit supplies the default pie cap, and the bean returned by getLimitByUdf is the one
    // that bounds the query.
    ChartLimitBean limit = getLimitByUdf(userParams, getLimit());

    ChartDataResult result =
        getService(chartParams).getData(chartParams, userParams, limit);

    clearAllProcess(result, userParams);
    // The service is looked up again with the same chartParams, so the result is reshaped by the
    // same service type that produced it.
    return (getService(chartParams).transData(chartParams, result));
  }

  // Each call builds a new ChartLimitBean from the pie constant, so callers never share one limit
  // object.
  public ChartLimitBean getLimit() {
    int maxLimit = ChartsLimitConstants.PIE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
    ChartLimitBean limit = new ChartLimitBean(maxLimit);
    return limit;
  }

}
