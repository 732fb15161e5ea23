/*
 * Fetches treemap rows through the shared chart service and trims them to the configured limit.
 * Separately, it converts a successful result's grid into tree nodes.
 */
package com.valdarex.tempo.chart.treemap.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TreemapService extends ChartBaseService {
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean chartLimitBean) {
        ChartDataResult result = super.queryDataGrid(chartParams, chartLimitBean);
        // Passes a localized message, formatted with the limit, for the base class to apply when
        // the result runs over that limit.
        super.cutIfOverLength(result, chartLimitBean, super.fmtMsg(I18nUtils.getMessage("treemap.showMaxData"), chartLimitBean));
        return result;
    }
    //转换数据
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        // Error results pass through untouched. Otherwise the payload must be a TempoDataGrid, and
        // it is replaced by the list of top-level tree nodes.
        if(result.isError()){
            return result;
        }
        List<Map<String,Object>> resData = TreemapUtil.transformDataGrid2Tree(chartParams.getColumns(),(TempoDataGrid)result.getData());
        result.setData(resData);
        return result;
    }
}
