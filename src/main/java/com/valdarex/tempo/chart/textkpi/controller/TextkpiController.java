/*
 * Supplies the row cap for text KPI chart queries by wrapping the shared text KPI result-set
 * constant in a ChartLimitBean; all other behaviour is inherited from ChartBaseController.
 */
package com.valdarex.tempo.chart.textkpi.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("textkpiController")
@Controller
public class TextkpiController extends ChartBaseController {
    /**
     * A new bean is built on each call from the same constant.
     */
    public ChartLimitBean getLimit(){
        int MAX_LOAD_LIMIT=ChartsLimitConstants.TEXTKPI_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(MAX_LOAD_LIMIT);
    }
}
