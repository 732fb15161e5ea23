/*
 * Spring MVC controller for the horizontal bar chart, mapped under /hbarController, that inherits
 * request handling from ChartBaseController and only supplies its own data limit.
 */
package com.valdarex.tempo.chart.hbar.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 横向条形图
 *
 */

@Controller
@RequestMapping("/hbarController")
public class HBarController extends ChartBaseController {

    @Override
    public ChartLimitBean getLimit() {
        // The cap is fixed at 1000 and wrapped in a new ChartLimitBean on each call.
        int limit = 1000;
        return new ChartLimitBean(limit);
    }
}
