/*
 * Fetches tag map chart data as a data frame through the shared chart base service. It trims the
 * result to the row limit, passing a localised notice for that case, and tags the result with the
 * requesting panel's code.
 */
package com.valdarex.tempo.chart.tagmap.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.tagmap.service.ITagmapService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

@Service
public class TagmapService extends ChartBaseService implements ITagmapService {
	@Override
	public ChartDataResult getData(ChartParams chartParams,
			Object userParams, ChartLimitBean limit) {
		// The base service then cuts rows past the limit, using the "tagmap.showMaxData" message
		// formatted with that limit. The result ID is set to the panel code.
		ChartDataResult result = super.queryDataFrame(chartParams,limit);
		//数据条数超出限制
		super.cutIfOverLength(result, limit,
				super.fmtMsg(I18nUtils.getMessage("tagmap.showMaxData"),
						limit));
		//返回结果时添加ID
		result.setId(chartParams.getPanelCode());
		return result;
	}

	@Override
	public String fmtMsg(String msg, ChartLimitBean limit) {
		// Exposes the base class formatting through ITagmapService without changing it.
		return super.fmtMsg(msg, limit);
	}
}
