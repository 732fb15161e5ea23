/*
 * Queries the bar-line chart's data and truncates it to the row cap, with a localized message that
 * includes the limit. Without a legend, it runs one query and trims it by the measure limit. With
 * a legend, it first queries the legend data, then takes the legend column out of the shared
 * column list for a second, plain query, and afterwards puts that column back. Both frames are
 * then returned as one map under "legend" and "nolegend".
 */
package com.valdarex.tempo.chart.barline.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BarLineService extends ChartBaseService {

    @Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = null;
        if (ChartDataUtil.hasLegend(chartParams)) {
            //带父子关系的结果map的key为nolegend的为所有的数据，为legend的为所有的子的父的数据
            result = super.queryLegendDataFrame(chartParams, limit);
            super.cutIfOverLengthLegend(result, limit, super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"), limit));
            Object dataLegend = result.getData();
            HashMap<String, Object> map = new HashMap<>();
            map.put("legend", dataLegend);
            //这里是因为系列只能是一个放在sceneColums中，设置在系列字段中
            //在查询普通数据的时候不需要再去关联系列字段了
            SceneColumn remove = null;
            // Only the first legend column is removed, and the list from chartParams is changed in
            // place. The removal must come before queryDataFrame, and the column is put back
            // afterwards, at the end of the list.
            List<SceneColumn> columns = chartParams.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                if ("legend".equals(columns.get(i).getAreaType())) {
                    remove = columns.remove(i);
                    break;
                }
            }
            ChartDataResult dataResult = super.queryDataFrame(chartParams, limit);
            super.cutIfMeasureOverLength(dataResult, limit, super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"), limit), chartParams);
            // remove stays null when no column has the legend area type, and then nothing is
            // re-added.
            if (null != remove) {
                columns.add(remove);
            }
            Object data = dataResult.getData();
            map.put("nolegend", data);
            // The map goes into the legend query's result object, so that result's other fields
            // stay as that query set them.
            result.setData(map);
            return result;
        }
        result = super.queryDataFrame(chartParams, limit);
        super.cutIfMeasureOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"), limit), chartParams);
        return result;
    }

    /**
     * 父类的方法
     * @param chartParams
     * @param result
     * @return
     */
    @Override
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        // Returns the result unchanged.
        return result;
    }
}
