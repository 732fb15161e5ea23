/*
 * Exposes a POST endpoint that loads filter-tree chart data. It takes chart and user parameters
 * from the request, asks the service chosen for those chart parameters for data under a row limit,
 * and passes the result to clearAllProcess before returning it as the response body.
 */
package com.valdarex.tempo.chart.filtertree.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("filterTreeChartController")
@RequestMapping("/filterTreeChartController")
public class FilterTreeController  extends ChartBaseController {



    @RequestMapping(value = "/loadData",method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request){
        ChartDataResult result = getService(chartParams).getData(chartParams,userParams,getLimitByUdf(userParams,getLimit()));
        clearAllProcess(result,userParams);
        return result;

    }

    /**
     * Caps the query at 1000 rows; loadData passes this cap with userParams to getLimitByUdf to
     * get the limit actually used.
     */
    public ChartLimitBean getLimit(){
        int maxLimit = 1000;
        ChartLimitBean limit = new ChartLimitBean(maxLimit);
        return limit;
    }

}
