/*
 * Declares chart data operations: fetching data with row limits, for normal use and for designer
 * preview; transforming a ChartDataResult, with or without the BQMBean object; resolving the
 * chart's DataSourceModel; and saving offline file information.
 */
package com.valdarex.tempo.chart.component.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

/**
 * 图表组件的基本操作
 * @Title: IChartBaseService
 * @Description: 提供图表组件的基本操作，获取数据，转换数据等
 */
public interface IChartBaseService {

	/**
	 * chartLimitBean bounds the rows by start index and a max index.
	 */
	ChartDataResult getData(ChartParams chartParams, Object BQMBean, ChartLimitBean chartLimitBean);

	ChartDataResult transData(ChartParams chartParams, ChartDataResult jd);

	ChartDataResult transData(ChartParams chartParams, Object BQMBean, ChartDataResult dataDrilDown);

	/**
	 * 设计器预览时调用
	 *
	 * @param chartParams
	 * @param BQMBean
	 * @param chartLimitBean
	 * @return
	 */
	ChartDataResult  getViewData(ChartParams chartParams, Object BQMBean, ChartLimitBean chartLimitBean);
	DataSourceModel getDsModel(ChartParams chartParams);

	void saveOffLineFileInfo(OffLineFileBean fileBean);
}
