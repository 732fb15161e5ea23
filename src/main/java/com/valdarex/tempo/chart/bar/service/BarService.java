/*
 * Queries and reshapes bar-chart data. getData aggregates by dimension when the chart parameters
 * have a legend, and otherwise returns measure detail rows. Either result is trimmed to the given
 * limit with a localized notice. For detail rows with a measure in the color area, numeric
 * dimension columns are also converted. transData then wraps the data frame in a map with a "data"
 * entry and a "legend" list of every column except the dimension's alias.
 */
package com.valdarex.tempo.chart.bar.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BarService extends ChartBaseService {

    /**
     * 重写数据查询 用于加载数据前的业务判断
     * @param chartParams 图形参数
     *
     *
     * @return
     */
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = null;
        //具有维度 返回按维度分组聚合数据
        if (ChartDataUtil.hasLegend(chartParams)) {
            result = super.queryLegendDataFrame(chartParams, limit);
            // The notice is built from the same limit that capped the query, so the stated maximum
            // matches the cut.
            super.cutIfOverLengthLegend(result, limit, super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"), limit));
        } else {
            //无维度 返回指标明细数据
            result = super.queryDataFrame(chartParams, limit);
            super.cutIfMeasureOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("bar.showMaxData"), limit), chartParams);
            // Only the detail branch gets color conversion; grouped legend data is left as
            // aggregated.
            this.transMeasureColorData(result, chartParams);
        }

        return result;
    }

    /**
     * 根据需求重写数据转换
     *
     *@param chartParams 图形参数
     * @param result 查询结果
     * @return
     */
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        return this.legendDataHandle(result, chartParams);
    }

    //数据处理
    private ChartDataResult legendDataHandle(ChartDataResult result, ChartParams chartParams) {
        Map<String, Object> data = new HashMap<>();
        List<String> legend = new ArrayList<>();
        // The cast assumes the query stored a TempoDataFrame as the result's data.
        TempoDataFrame dataFrame = (TempoDataFrame) result.getData();

        data.put("data", dataFrame);
        data.put("legend", legend);

        // Without a legend the "legend" list stays empty, but the map wrapper is still applied.
        if(ChartDataUtil.hasLegend(chartParams)){
            String dimensionAiasName = getDimensionAiasName(chartParams);
            for(String key: dataFrame.keySet()){
                // Example: with frame keys region, sales and profit, and dimension alias region,
                // the legend becomes sales and profit.
                if(!StringUtils.equals(dimensionAiasName,key)){
                    legend.add(key);
                }
            }
        }
        result.setData(data);
        return result;
    }

    /**
     * Only the first column whose area type is "dimension" counts; any later ones are ignored.
     */
    private String getDimensionAiasName(ChartParams chartParams){
        List<SceneColumn> columns = chartParams.getColumns();
        for(SceneColumn sceneColumn : columns) {
            if("dimension".equals(sceneColumn.getAreaType())) {
                return sceneColumn.getAliasName();
            }
        }
        // With no dimension column an empty name is returned, and the legend filter compares each
        // key against it.
        return "";
    }

    private void transMeasureColorData(ChartDataResult result, ChartParams chartParams) {
        Boolean hasMeasureColor = false;
        List<SceneColumn> columns = chartParams.getColumns();
        List<SceneColumn> dimNumberCols = new ArrayList<>();
        for (SceneColumn sceneColumn : columns) {
            if (sceneColumn.getAreaCode().equals("color") && sceneColumn.getAreaType().equals("measure")) {
                hasMeasureColor = true;
            }
            // Numeric dimension columns are collected even when no measure color is found; they
            // are only used after the check below.
            if (sceneColumn.getAreaType().equals("dimension") && super.isNumberColumn(sceneColumn)) {
                dimNumberCols.add(sceneColumn);
            }
        }
        // Conversion needs a column with area code "color" and area type "measure"; without one
        // the result is left as queried.
        if (!hasMeasureColor) {
            return;
        }

        super.convertToCharData(result, dimNumberCols);

    }

}
