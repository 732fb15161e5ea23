/*
 * Serves POST /sunburstController/loadData: the base controller runs the query, an error result is
 * returned as is, and otherwise the service chosen for these chart params reshapes the result into
 * the sunburst tree that becomes the response body.
 */
package com.valdarex.tempo.chart.sunburst.controller;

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
@RequestMapping("/sunburstController")
public class SunburstController extends ChartBaseController {
    @Override
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
                                    @RequestJsonParam Object userParams,
                                    HttpServletRequest request) {
        ChartDataResult result = super.loadData(chartParams, userParams, request);
        if (result.isError()) {
            // Returned untouched, so transData, which casts the data to a grid, only runs on a
            // successful result.
            return result;
        }
        getService(chartParams).transData(chartParams, result);
        return result;
    }

    /**
     * Gives the row cap for sunburst queries, taken from the shared chart limit constants.
     */
    public ChartLimitBean getLimit() {
        int limit = ChartsLimitConstants.SUNBURST_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }
}
