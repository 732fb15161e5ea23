/*
 * Spring MVC controller under the "jsnodeController" path that opens the jsnode main page and its
 * edit page, and supplies the row-limit rule that ChartBaseController asks for. The index action
 * copies every request parameter into the model so the view can read each one by name, while the
 * edit action passes none of them; both views get the raw request under the key "request".
 */
package com.valdarex.tempo.chart.jsnode.controller;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Jsnode相关Controller方法，这里主要实现前台页面相关
 **/
@Controller
@RequestMapping(value = "jsnodeController")
public class JsnodeController extends ChartBaseController {

    /**
     * 返回jsnode主界面
     * @param request
     * @param param
     * @return
     */
    @RequestMapping(value = "/index")
    public ModelAndView index(
            HttpServletRequest request,
            @RequestParam Map param
    ) {
        ModelAndView mv = new ModelAndView("jsnode/jsnode");
        // Parameter names become model keys, so a parameter named "request" is replaced by the
        // next line.
        mv.addAllObjects(param);
        mv.addObject("request", request);
        return mv;
    }

    /**
     * jsnode的编辑页面
     * @param request
     * @return
     */
    @RequestMapping(value = "/jsedit")
    public ModelAndView loadJsEdit(
            HttpServletRequest request
    ) {
        ModelAndView mv = new ModelAndView("jsnode/jsedit");
        mv.addObject("request", request);
        return mv;
    }

    /**
     * 返回行数上限等规则信息
     * @return
     */
    @Override
    public ChartLimitBean getLimit() {
        //jsnode没有限制数据，给个9999永远不会生效的上限即可
        ChartLimitBean limit = new ChartLimitBean(ChartsLimitConstants.JSNODE_CHART_QUERY_RESULT_SET_MAX_LIMIT);
        return limit;
    }


}
