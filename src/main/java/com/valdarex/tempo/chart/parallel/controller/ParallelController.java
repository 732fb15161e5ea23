/*
 * Serves the parallel-coordinates chart at POST /parallelController/loadData. It runs the base
 * controller's load first. Only when that result carries no error does it pass the result through
 * the service's transData, which turns the rows into chart options. getLimit supplies the row cap
 * for this chart type.
 */
package com.valdarex.tempo.chart.parallel.controller;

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
 * @Description : 平行坐标系控制
 */
@Controller
@RequestMapping("/parallelController")
public class ParallelController extends ChartBaseController {

    @Override
    @ResponseBody
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {

        ChartDataResult result = super.loadData(chartParams, userParams, request);

        // Error results go back exactly as the base class built them, without reshaping.
        if (!result.isError()) {
            result = getService(chartParams).transData(chartParams, result);
        }

        return result;
    }

    /**
     * Builds the row cap from the parallel-chart constant in ChartsLimitConstants.
     */
    public ChartLimitBean getLimit() {
        int limit = ChartsLimitConstants.PARALLEL_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }
}
