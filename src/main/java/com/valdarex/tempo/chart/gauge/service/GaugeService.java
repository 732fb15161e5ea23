/*
 * Builds a gauge chart's data result from the request's chart parameters. Input-flagged columns
 * are removed first, and only then does the data source get queried; otherwise an empty frame
 * comes back.
 */
package com.valdarex.tempo.chart.gauge.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * description 仪表盘查询数据实现类
 *
 */
@Service
public class GaugeService extends ChartBaseService{
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit){
        Dataset dt = chartParams.getDataset();
        ChartDataResult cdr = null;
        List<SceneColumn> list = chartParams.getColumns();
        // Walks backwards so removing index i-1 never shifts unvisited elements; with [a(input),
        // b(input)], i=2 removes b, then i=1 removes a.
        for (int i = list.size(); i > 0; i--) {
            if("input".equals(list.get(i-1).getFlagType())){
                list.remove(i-1);
            }
        }
        // The isEmpty test must precede list.get(0) so an empty list short-circuits instead of
        // throwing.
        if(dt != null && !list.isEmpty() 
                && dt.getDsId() != null && !list.get(0).getAreaType().equals("filter")){
            DataSourceModel dataSource = getDsModel(chartParams);
            cdr = ChartDataUtil.buildDataFrame(chartParams, dataSource);
        } else{
            // Returns an empty TempoDataFrame rather than null data.
            cdr = new ChartDataResult();
            cdr.setData(new TempoDataFrame());
        }
        return cdr;
    }
}
