/*
 * Supplies data for R charts by querying a data frame within the given row limit. When a measure
 * runs past that limit, the base class trims the result and attaches the localized r.showMaxData
 * message formatted with the limit.
 */
package com.valdarex.tempo.chart.r.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

@Service("rService")
public class RService extends ChartBaseService{

	@Override
	public ChartDataResult getData(ChartParams chartParams,Object userParams,ChartLimitBean limit) {
		ChartDataResult result = queryDataFrame(chartParams,limit);
		super.cutIfMeasureOverLength(result, limit,  fmtMsg(I18nUtils.getMessage("r.showMaxData"), limit),chartParams);
		return result;
	}
}
