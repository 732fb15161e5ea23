/*
 * Loads area chart data through the base service, picking a legend or plain query from chartParams
 * and then cutting the result against the given limit, with a formatted "area.showMaxData"
 * message.
 */
package com.valdarex.tempo.chart.area.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

@Service
public class AreaService  extends ChartBaseService {
    @Override
    public ChartDataResult getData(ChartParams chartParams, Object ctx, ChartLimitBean limit) {
        ChartDataResult result = null;
        // With a legend, the legend query and legend over-length cut are paired; without one, the
        // plain query and the measure over-length cut are used, and only that cut also takes
        // chartParams.
        if (ChartDataUtil.hasLegend(chartParams)) {
            result = super.queryLegendDataFrame(chartParams, limit);
            super.cutIfOverLengthLegend(result, limit, super.fmtMsg(I18nUtils.getMessage("area.showMaxData"), limit));
        } else {
            result = super.queryDataFrame(chartParams, limit);
            super.cutIfMeasureOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("area.showMaxData"),limit), chartParams);
        }
        return result;
    }
}
