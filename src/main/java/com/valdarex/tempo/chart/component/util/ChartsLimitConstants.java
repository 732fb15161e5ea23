/*
 * Fixed upper bounds on how many records a query may return for each chart type, plus one bound on
 * the distinct values shown in the filter component's dropdown. The values range from 1 for the
 * KPI number chart to 9999 for chart types such as scatter, heat and map charts. Each bound sits
 * next to a short comment naming the chart type it belongs to.
 */
package com.valdarex.tempo.chart.component.util;

/**
 * Holds only public static final int constants and has no behaviour.
 */
public class ChartsLimitConstants {
	
	/**
	 * 渲染结果集记录最大值
	 */
	/** 象形柱状图 */
	public static final int PICTORIALBAR_CHART_QUERY_RESULT_SET_MAX_LIMIT = 20;
	/** 柱状图 */
	public static final int BAR_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	/** 折线图 */
	public static final int LINE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9000;
	/** 双轴图 */
	public static final int BARLINE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	/** 极坐标图 */
	public static final int POLAR_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	/** 饼状图 */
	public static final int PIE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 200;
	/** 弦图  */
	public static final int CHROD_CHART_QUERY_RESULT_SET_MAX_LIMIT = 300;
	/** 平行坐标图 */
	public static final int PARALLEL_CHART_QUERY_RESULT_SET_MAX_LIMIT = 500;
	/** 数据筛选组件索引下拉筛选 */
	public static final int CHART_FILTERNODE_DISTIC_VALUE_LIMIT = 1000;
	/** 雷达图 */
	public static final int RADAR_CHART_QUERY_RESULT_SET_MAX_LIMIT = 500;
	/** 散点图 */
	public static final int SCATTER_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9999;
	/** 树图  */
	public static final int TREEMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	/** 词云图表 */
	public static final int WORDCLOUD_CHART_QUERY_RESULT_SET_MAX_LIMIT = 5000;
	/** 透视表 */
	public static final int CROSSTABLE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	/** K线图 */
	public static final int KLINE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 2000;
	/** 标点图 */
	public static final int IMGMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9999;
	/** 地理区域图 */
	public static final int MAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9999;
	/** R扩展图 */
	public static final int R_CHART_QUERY_RESULT_SET_MAX_LIMIT = 5000;
	/** 桑基图 */
	public static final int SANKEY_CHART_QUERY_RESULT_SET_MAX_LIMIT = 300;
	/** 热力图 */
	public static final int HEATMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9999;
	/** 指标数值图 */
	public static final int TEXTKPI_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1;
	/** JS扩展图，力导向图 */
	public static final int FORCE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 300;
	
	/** JS扩展图，Js节点数图 */
	public static final int JSNODE_CHART_QUERY_RESULT_SET_MAX_LIMIT = 9999;
	/** JS扩展图，等级地图 */
	public static final int TAGMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 2000;
	
	/** 迁徙图 */
	public static final int MIGRATEMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	
	/** 旭日图 */
	public static final int SUNBURST_CHART_QUERY_RESULT_SET_MAX_LIMIT = 1000;
	
}
