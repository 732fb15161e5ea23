/*
 * Serves the force chart's data-load endpoint: a POST to /forceController/loadData runs a query
 * through the service chosen for the chart parameters, passes the result through clearAllProcess,
 * then hands it back to the same service for reshaping into the response body.
 */
package com.valdarex.tempo.chart.force.controller;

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
@RequestMapping("/forceController")
public class ForceController extends ChartBaseController {

    /**
     * 图表的数据加载方法
     */
    @RequestMapping(value = "/loadData",method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,
                                    HttpServletRequest request) {
        // The row limit comes from getLimitByUdf, given the user parameters and this class's own
        // getLimit as a fallback; getService is called again below, so both steps use the service
        // picked for these parameters.
        ChartDataResult result = getService(chartParams).getData(chartParams,userParams,getLimitByUdf(userParams,getLimit()));
        clearAllProcess(result,userParams);
        return getService(chartParams).transData(chartParams,result);
    }

    @Override
    public ChartLimitBean getLimit() {
        // The cap is a fixed constant, so every request starts from the same force-chart maximum.
        int maxLimit = ChartsLimitConstants.FORCE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        ChartLimitBean limit=new ChartLimitBean(maxLimit);
        return limit;
    }
}
