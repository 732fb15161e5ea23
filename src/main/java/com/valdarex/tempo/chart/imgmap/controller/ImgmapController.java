/*
 * Registers a Spring MVC controller under the "imgmapController" path. Its only added behaviour is
 * overriding getLimit with the imgmap chart's row cap from ChartsLimitConstants. All other request
 * handling comes from ChartBaseController.
 */
package com.valdarex.tempo.chart.imgmap.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "imgmapController")
public class ImgmapController extends ChartBaseController {
    private static Logger logger = Logger.getLogger(ImgmapController.class);

    /**
     * 最大返回数据
     * 
     * @return 返回数据条数上限
     */
    @Override
    public ChartLimitBean getLimit() {
    	int limit = ChartsLimitConstants.IMGMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        // A new ChartLimitBean is built on each call, wrapping the constant cap unchanged.
        return new ChartLimitBean(limit);
    }

}
