/*
 * Spring service that builds liquid-fill chart data by passing the chart params and their dataset
 * model to ChartDataUtil.buildDataFrame.
 */
package com.valdarex.tempo.chart.liquidfill.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;

import org.springframework.stereotype.Service;

@Service
public class LiquidfillService extends ChartBaseService {

    @Override
    public ChartDataResult getData(ChartParams params, Object queryParams, ChartLimitBean limitBean) {
        // queryParams and limitBean are not used here; the result depends only on params and the
        // model that getDsModel derives from them.
        ChartDataResult chartDataResult = ChartDataUtil.buildDataFrame(params,getDsModel(params));
        return chartDataResult;
    }

}
