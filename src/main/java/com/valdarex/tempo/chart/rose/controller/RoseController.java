/*
 * Serves the rose chart's data through a POST endpoint. It queries rows through the chart service
 * with a row limit, then passes the raw result through the base class's clearAllProcess step, and
 * finally asks the same service to reshape the result for the chart.
 */
package com.valdarex.tempo.chart.rose.controller;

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
@RequestMapping("/roseController")
public class RoseController extends ChartBaseController {

    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
                                    @RequestJsonParam Object userParams,
                                    HttpServletRequest request) {

        // The fixed limit from getLimit is passed to getLimitByUdf together with userParams before
        // the query runs, so the service receives whatever limit that call returns.
        ChartDataResult result = getService(chartParams).getData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
        clearAllProcess(result,userParams);
        // transData runs only after clearAllProcess, so it reshapes the already processed result
        // rather than the raw query output.
        return getService(chartParams).transData(chartParams,result);
    }


    /**
     * Builds a new ChartLimitBean with a cap of 200 on each call.
     */
    public ChartLimitBean getLimit() {
        int MAX_LIMIT =200;
        ChartLimitBean limit = new ChartLimitBean(MAX_LIMIT);
        return limit;
    }


}
