/*
 * Declares the contract for fetching treemap chart data from chart parameters plus caller-supplied
 * user parameters, returned as a chart data result.
 */
package com.valdarex.tempo.chart.treemap.service;

import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

public interface ITreemapService {
    /**
     * 查询图表数据
     * @param chartParams
     * @param userParam 用户参数
     * @return
     */
    ChartDataResult getData(ChartParams chartParams, Object userParam);

}
