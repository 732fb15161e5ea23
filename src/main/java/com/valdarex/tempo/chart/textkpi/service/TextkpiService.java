/*
 * Fetches text KPI chart data through the base service: the data frame is queried under the given
 * limit, then measures over that limit are cut with a localized message.
 */
package com.valdarex.tempo.chart.textkpi.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

@Service
public class TextkpiService extends ChartBaseService {

    /**
     * 查询图表数据
     */
    public ChartDataResult  getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = null;
        // The limit bounds the query itself.
        result = super.queryDataFrame(chartParams,limit);
        // This runs after the query because it inspects the returned result; the notice comes from
        // the "bar.showMaxData" key, formatted with the limit.
        super.cutIfMeasureOverLength(result,limit,super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"),limit),chartParams);
        return result;
    }

}
