/*
 * Serves POST requests to /gaugeController/loadData for gauge charts. The base controller's
 * getService picks the chart service that matches the request's chart parameters, and getData runs
 * with the bean from getLimit. The result and the user parameters are then passed to
 * clearAllProcess before the result is returned as the response body.
 */
package com.valdarex.tempo.chart.gauge.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * description 仪表盘接口
 *
 */
@Controller
@RequestMapping(value = "/gaugeController")
public class GaugeController extends ChartBaseController {

    @Autowired
    private IPermissionService permSerivce;

    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
        ChartDataResult res = getService(chartParams).getData(chartParams, userParams, getLimit());
        clearAllProcess(res, userParams);
        return res;
    }
    /**
     * Builds a new ChartLimitBean with argument 2 on each call, and loadData hands it to the
     * chosen service's getData.
     */
    public ChartLimitBean getLimit(){
        return new ChartLimitBean(2);
    }
}
