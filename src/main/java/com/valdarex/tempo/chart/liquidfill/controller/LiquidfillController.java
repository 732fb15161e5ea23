/*
 * Spring MVC controller mapped under /liquidfillController; it inherits its request handling from
 * ChartBaseController and overrides only getLimit, which returns null.
 */
package com.valdarex.tempo.chart.liquidfill.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/liquidfillController")
public class LiquidfillController extends ChartBaseController {


    @Override
    public ChartLimitBean getLimit() {
        return null;
    }
}
