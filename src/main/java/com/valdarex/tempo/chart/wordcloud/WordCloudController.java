/*
 * Serves word-cloud chart data over a POST endpoint. It takes the base controller's query result
 * and then passes it to the service picked for the chart parameters for conversion. It also
 * supplies the word-cloud row cap as a limit bean.
 */
package com.valdarex.tempo.chart.wordcloud;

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

/**
 *
 * 词云
 *
 */
@Controller
@RequestMapping("wordcloudController")
public class WordCloudController extends ChartBaseController
{

    /**
     * 查看数据
     *
     * @param chartParams 图表参数
     * @param userParams 用户参数
     * @param request http请求
     * @return 分析结果
     */
    @Override
    @RequestMapping(value = "loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,
        HttpServletRequest request)
    {
        // The base load runs first so that the conversion step gets a finished result, which may
        // be an error result.
        ChartDataResult result = super.loadData(chartParams, userParams, request);
        // 数据转换
        getService(chartParams).transData(chartParams, result);
        return result;
    }

    /**
     * Wraps the word-cloud maximum result-set constant in a limit bean. The bean caps how many
     * rows a query may return for this chart.
     */
    public ChartLimitBean getLimit()
    {
        int limit=ChartsLimitConstants.WORDCLOUD_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }

}
