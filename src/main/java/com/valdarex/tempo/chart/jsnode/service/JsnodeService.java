/*
 * Fetches jsnode chart data through the base-class query, then trims measures that pass the
 * configured limit before returning the result unchanged otherwise.
 */
package com.valdarex.tempo.chart.jsnode.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

/**
 * 动态js数据获取service类
 */
@Service
public class JsnodeService extends ChartBaseService {


    /**
     * 根据数据集参数查询数据，并按上限截取后返回结果
     * @param chartParams   数据集参数
     * @param userParams    用户所选维度+指标（chartParams中附加的）
     * @param limitBean     数据上限设置
     * @return
     */
    @Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limitBean) {
        // 执行数据库查询，返回查询结果
        ChartDataResult chartDataResult = queryDataFrame(chartParams, limitBean);
        // Runs after the query so the trim sees the whole result; the notice passed along is the
        // localized "jsnode.showMaxData" message, filled in from the limit bean.
        cutIfMeasureOverLength(chartDataResult, limitBean, fmtMsg(I18nUtils.getMessage("jsnode.showMaxData"), limitBean), chartParams);
        return chartDataResult;
    }


}
