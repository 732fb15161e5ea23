/*
 * Loads horizontal bar chart data and truncates it when it exceeds the given limit, picking a
 * legend-based or plain query path depending on whether the chart params define a legend.
 */
package com.valdarex.tempo.chart.hbar.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

@Service
public class HbarService extends  ChartBaseService{

    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = null;
        // 图例和数据值超过限制时进行截断
        // 查询数据
        if (ChartDataUtil.hasLegend(chartParams)) {
            // With a legend, the legend query is used and truncation applies to legend entries,
            // with the localized hbar.showMaxData message formatted with the limit.
            result = super.queryLegendDataFrame(chartParams, limit);
            super.cutIfOverLengthLegend(result, limit, super.fmtMsg(I18nUtils.getMessage("hbar.showMaxData"), limit));
        } else {
            // Without a legend, measure values are cut instead, and chartParams are passed along
            // to that check.
            result = super.queryDataFrame(chartParams, limit);
            super.cutIfMeasureOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("hbar.showMaxData"), limit), chartParams);
        }
        return result;
    }
}
