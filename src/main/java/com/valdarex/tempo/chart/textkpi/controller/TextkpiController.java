package com.valdarex.tempo.chart.textkpi.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("textkpiController")
@Controller
public class TextkpiController extends ChartBaseController {
    public ChartLimitBean getLimit(){
        // Text KPI charts get a load limit of 1, built as a new bean on each call.
        int MAX_LOAD_LIMIT=1;
        return new ChartLimitBean(MAX_LOAD_LIMIT);
    }
}
