/*
 * Serves bar-chart data from a POST endpoint. The inherited base query runs first. A successful
 * result is then reshaped by the service chosen for these chart parameters and returned as the
 * JSON body. The class also supplies the row cap for bar-chart queries.
 */
package com.valdarex.tempo.chart.bar.controller;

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
@RequestMapping("/barController")
public class BarController extends ChartBaseController {

    /**
     * 图形数据加载
     * @param chartParams
     * @param request
     * @return
     */
    @Override
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
        //调用基类方法查询数据
        ChartDataResult result = super.loadData(chartParams, userParams, request);
        // An error result goes back unchanged, so the transformation only ever works on data from
        // a successful query.
        if (result.isError()) {
            return result;
        }
        //数据处理
        this.getService(chartParams).transData(chartParams, result);
        return result;
    }

    public ChartLimitBean getLimit() {
        // The cap comes from the bar-specific constant, not from a value in the request.
        int limit = ChartsLimitConstants.BAR_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }
}
