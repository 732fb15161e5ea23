/*
 * Exposes a chord-chart endpoint at /chordController/loadData: the inherited loader fetches the
 * rows, and if that succeeded the service chosen by getService reshapes them into chart form.
 * getLimit supplies the row cap as a ChartLimitBean.
 */
package com.valdarex.tempo.chart.chord.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/chordController")
public class ChordController extends ChartBaseController {

    public ChordController() {
        super();
    }

    /**
     * @description 获取数据
     */
    @Override
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(
            @RequestJsonParam ChartParams chartParams,
            @RequestJsonParam Object userParams, HttpServletRequest request) {
        ChartDataResult result = super.loadData(chartParams, userParams, request);
        // Errored results are returned as they are, so the reshaping step only sees data the base
        // loader produced without error.
        if (!result.isError()) {
            result = getService(chartParams).transData(chartParams, result);
        }
        return result;
    }

    /**
     * @description 获取加载数据的大小
     */
    public ChartLimitBean getLimit() {
        // 后台限制显示300条数据
        int limit = ChartsLimitConstants.CHROD_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        // The cap comes from a shared constant, not the request, so every chord chart is limited
        // alike.
        return new ChartLimitBean(limit);
    }
}
