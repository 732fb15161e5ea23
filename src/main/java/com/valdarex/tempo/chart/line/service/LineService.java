/*
 * Loads line-chart data through a legend or a plain query and cuts it to the given limit with a
 * localized message. It can also run a time forecast on that result. getViewData calls getData and
 * then forecastDatas, while the controller calls forecastDatas on its own after its load, with a
 * different join flag.
 */
package com.valdarex.tempo.chart.line.service;

import com.valdarex.tempo.chart.component.algorithm.TimeForecastUtil;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LineService extends ChartBaseService {

    @Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = null;

        // With a legend, the legend query and legend cut are used; otherwise the measure cut also
        // receives chartParams.
        if (ChartDataUtil.hasLegend(chartParams)){
            result = super.queryLegendDataFrame(chartParams,limit);
            //限制数据
            super.cutIfOverLengthLegend(result,limit, super.fmtMsg(I18nUtils.getMessage("line.showMaxData"),limit));
        }else {
            result = super.queryDataFrame(chartParams,limit);
             //限制数据
             super.cutIfMeasureOverLength(result,limit, super.fmtMsg(I18nUtils.getMessage("line.showMaxData"),limit),chartParams);
        }
        return result;
    }

    @Override
    public ChartDataResult getViewData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
    	ChartDataResult result = this.getData(chartParams, userParams, limit);
    	// The forecast runs after the limit cut, so it sees only the trimmed rows.
    	forecastDatas(chartParams, userParams, result, false);
    	return result;
    }

    /**
     * 进行预测算法
     * @param chartParams
     * @param userParams
     * @param result
     * @param isForecastDataJoin
     */
	public void forecastDatas(ChartParams chartParams, Object userParams, ChartDataResult result, boolean isForecastDataJoin) {
		// Error results are left unchanged and get no forecast.
		if (result.isError()) return;

		// userParams must be a Map, or the cast fails; if userParams is null, the get call throws
		// NullPointerException.
		Map<String, Object> userParamsMap = (Map<String, Object>)userParams;
		List<Map<String, Object>> tempoTimeForecastOpts = (List<Map<String, Object>>)userParamsMap.get("tempoTimeForecast");
		SceneColumn dimCol = getDimColId(chartParams);
		// A missing or empty tempoTimeForecast list skips the forecast. dimCol may be null when no
		// column has area type "dimension".
		if (tempoTimeForecastOpts != null && tempoTimeForecastOpts.size() > 0) {
	        //调用算法进行计算,返回预测之后的值
	        TimeForecastUtil.forecast(tempoTimeForecastOpts, dimCol, result, isForecastDataJoin);
		}
	}

	private SceneColumn getDimColId(ChartParams chartParams) {
		SceneColumn column = null;
		List<SceneColumn> columns = chartParams.getColumns();
		for(SceneColumn col : columns) {
			// The first match wins, so with two dimension columns the earlier one is used; a null
			// area type throws NullPointerException here.
			if (col.getAreaType().equals("dimension")) {
				column = col;
				break;
			}
		}
		return column;
	}
}
