/*
 * Spring MVC controller mapped under /areaController that takes its request handling from the
 * chart base controller and overrides only getLimit, returning a limit built from maxSerialsSize.
 */
package com.valdarex.tempo.chart.area.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/areaController")
public class AreaController  extends ChartBaseController {

    @Override
    public ChartLimitBean getLimit() {
        int maxSerialsSize = 9000;
        return new ChartLimitBean(maxSerialsSize);
    }

}
