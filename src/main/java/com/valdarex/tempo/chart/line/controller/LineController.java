/*
 * Line-chart endpoint under /lineController. It supplies the row cap from a line-chart constant.
 * After the base controller loads data, it hands the result to LineService for a time forecast
 * with the join flag set to true.
 */
package com.valdarex.tempo.chart.line.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.chart.line.service.LineService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/lineController")
public class LineController extends ChartBaseController{

    @Autowired
    private LineService lineService;

    @Override
    public ChartLimitBean getLimit() {
        // The cap comes from a shared constant, so changing the line-chart limit means changing
        // that constant.
        int limit = ChartsLimitConstants.LINE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }


    @Override
    protected void afterLoadDataCustomHandler(ChartParams chartParams, Object userParams, ChartDataResult result) {
        // Passes true as isForecastDataJoin, while LineService.getViewData passes false for the
        // same forecast step.
        lineService.forecastDatas(chartParams, userParams, result, true);
    }

}
