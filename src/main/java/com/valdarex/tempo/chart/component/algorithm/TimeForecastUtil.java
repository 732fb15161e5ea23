/*
 * Adds Holt-Winters forecast series to chart data held in a TempoDataFrame. forecast reads the
 * first option map and, for each enabled measure column that has data, turns its values into
 * doubles (nulls replaced by the column average) and finds the season length with getPeriodNum. It
 * then calls predict, which wraps HoltWinters. On success the date dimension column is extended
 * once with future labels from getMaxDate and genDateDimData, the measure is padded with nulls,
 * and addForecastData writes mean, upper and lower columns. Column lists are changed in place, and
 * a failure only adds a warning message to the result.
 */
package com.valdarex.tempo.chart.component.algorithm;

import com.valdarex.tempo.chart.component.algorithm.timeseries.HoltWinters;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import scala.Tuple4;

public class TimeForecastUtil {

	/**
	 * Appended to a measure's colId to name the mean, upper-bound and lower-bound columns that
	 * addForecastData puts into the frame.
	 */
	public final static String FORECAST_COL_SUFFIX = "_FORECAST";
	public final static String FORECAST_UP_COL_SUFFIX = "_UP_FORECAST";
	public final static String FORECAST_DOWN_COL_SUFFIX = "_DOWN_FORECAST";

	@SuppressWarnings("unchecked")
	public static void forecast(List<Map<String, Object>> tempoTimeForecastOpts, SceneColumn dimCol,
			ChartDataResult result, boolean isForecastDataJoin) {
		TempoDataFrame data = (TempoDataFrame) result.getData();
		// 原始的时间维度
		List<Object> originalDimData = data.get(dimCol.getAliasName());

		// Only the first option map is read; it supplies the per-measure "measures" list as well
		// as ignoreLast, forecastLength, confidenceArea and thinkPeriodFactor, which are shared by
		// every measure.
		Map<String, Object> opt = tempoTimeForecastOpts.get(0);
		List<Map<String, Object>> measuresOpts = (List<Map<String, Object>>) opt.get("measures");
		// Set after the first successful prediction, so the dimension is extended only once, by
		// that measure's addDimNum; later measures reuse those labels.
		boolean isAddedOriginalDimData = false;
		for (int i = 0; i < measuresOpts.size(); i++) {
			Map<String, Object> colOpts = measuresOpts.get(i);
			boolean enable = (boolean) colOpts.get("enable");
			if (enable) {
				String colId = (String) colOpts.get("colId");
				String name = (String) colOpts.get("name");

				List<Object> originalMeasureData = data.get(colId);
				// Null or empty columns are skipped, which also keeps colDataToDoubleArray from
				// dividing by a zero size.
				if (originalMeasureData != null && originalMeasureData.size() > 0) {
					// 获取预测算法所需参数
					int ignoreLag = Integer.parseInt(String.valueOf(opt.get("ignoreLast")));
					int forecastLag = Integer.parseInt(String.valueOf(opt.get("forecastLength")));
					double confItv = Double.parseDouble(String.valueOf(opt.get("confidenceArea")));
					int period = getPeriodNum(opt, dimCol);
					// 将数据库查询的报表数据转换成预测所需输入类型
					double[] d = colDataToDoubleArray(originalMeasureData);
					// 调用预测算法
					Map<String, Object> predictData = predict(name, d, period, ignoreLag, forecastLag, confItv);
					if ((boolean) predictData.get("success")) {
						int actualLength = (int) predictData.get("actualLength");
						double[] forecastData = (double[]) predictData.get("data");
						double[] downBound = (double[]) predictData.get("downBound");
						double[] upBound = (double[]) predictData.get("upBound");
						// 预测的数据维度数
						int addDimNum = forecastData.length - (originalMeasureData.size() - actualLength);
						if (!isAddedOriginalDimData) {
							String format = dimCol.getDateFormatter();
							// Blank markers count as 0 here, so the newest real date is the base
							// for the generated labels.
							Long maxDate = getMaxDate(originalDimData, format);
							List<Object> forecastDimData = genDateDimData(maxDate, addDimNum, format);
							originalDimData.addAll(forecastDimData);
							isAddedOriginalDimData = true;
						}
						List<Object> md = new ArrayList<>();
						for (int k = 0; k < addDimNum; k++) {
							md.add(null);
						}

						// Nulls keep the measure as long as the extended dimension, so forecast
						// rows show no actual value.
						originalMeasureData.addAll(md);
						// 将预测出来的全部添加到图表返回数据结构中

						addForecastData(data, colId, actualLength, forecastData, downBound, upBound, isForecastDataJoin);
					} else {//预测失败的话
						String resMsg = result.getMsg();
						if (StringUtils.isBlank(resMsg)) {
							resMsg = "";
						}
						String msg = (String) predictData.get("msg");
						result.setType("warning");
						result.setMsg(resMsg + " " + msg);
					}
				}
			}
		}
		// Columns that were disabled, empty or failed are still at their original length; nulls
		// line them up with the extended dimension.
		if (isAddedOriginalDimData) {
			for (Map<String, Object> colOpts : measuresOpts) {
				List<Object> measureData = data.get((String) colOpts.get("colId"));
				while (measureData != null && measureData.size() < originalDimData.size()) {
					measureData.add(null);
				}
			}
		}
	}

	/**
	 * Each column starts with actualLength nulls, so the forecast values begin just after the last
	 * training point.
	 */
	private static void addForecastData(TempoDataFrame data, String colId, int actualLength, double[] forecastData,
			double[] downBound, double[] upBound, boolean isForecastDataJoin) {
		List<Object> measureNullData = new ArrayList<Object>();
		for (int k = 0; k < actualLength; k++) {
			measureNullData.add(null);
		}
		// 预测均值数据列
		List<Object> forecastMeasureData = new ArrayList<Object>();
		if (isForecastDataJoin) {
			List<Object> oriData = data.get(colId);
			// 有数据的那个点是共有的
			Object joinPointVal = oriData.get(actualLength - 1);
			List<Object> subNullData = measureNullData.subList(0, actualLength - 1);

			List<Object> nullDatas = new ArrayList<Object>();
			nullDatas.addAll(subNullData);
			nullDatas.add(joinPointVal);

			forecastMeasureData.addAll(nullDatas);
		} else {
			forecastMeasureData.addAll(measureNullData);
		}

		forecastMeasureData.addAll(Arrays.asList(ArrayUtils.toObject(forecastData)));
		data.put(colId + FORECAST_COL_SUFFIX, forecastMeasureData);
		// 预测上限数据列
		List<Object> forecastUpMeasureData = new ArrayList<>();
		forecastUpMeasureData.addAll(measureNullData);
		forecastUpMeasureData.addAll(Arrays.asList(ArrayUtils.toObject(upBound)));
		data.put(colId + FORECAST_UP_COL_SUFFIX, forecastUpMeasureData);

		// 预测下限数据列
		List<Object> forecastDownMeasureData = new ArrayList<>();
		forecastDownMeasureData.addAll(measureNullData);
		forecastDownMeasureData.addAll(Arrays.asList(ArrayUtils.toObject(downBound)));
		data.put(colId + FORECAST_DOWN_COL_SUFFIX, forecastDownMeasureData);

	}

	/**
	 * @param dateDimDatas
	 * @param format
	 * @return
	 * @描述 从时间维度字段的结果集中找出最大的时间为了生成新的预测点的时间维度<br/>
	 */
	private static Long getMaxDate(List<Object> dateDimDatas, String format) {
		if (dateDimDatas != null && dateDimDatas.size() > 0) {

			List<Long> dateData = new ArrayList<>();
			for (Object o : dateDimDatas) {
				// Null, "<NULL>" and "<Blank>" entries become epoch 0, so they can only be the
				// maximum when no real date exists.
				if (o == null || "<NULL>".equals(o) || "<Blank>".equals(o)) {
					o = null;
					dateData.add(0L);
				} else {
					// Quarter labels go through parseYQ; every other format goes through parse
					// with the format string.
					if ("yyyy-q".equals(format)) {
						dateData.add(DateUtils.parseYQ(o.toString()).getTime());
					} else {
						dateData.add(DateUtils.parse(o.toString(), format).getTime());
					}
				}
			}
			return Collections.max(dateData);
		}
		return null;
	}

	/**
	 * @param maxDate
	 * @param pointNum
	 * @param format
	 * @return
	 * @描述 根据原始时间维度集合中最大的一条时间，结合时间格式、预测长度得到预测的时间维度集合<br/>
	 */
	private static List<Object> genDateDimData(Long maxDate, int pointNum, String format) {
		List<Object> dates = new ArrayList<>();
		Date baseDate = new Date(maxDate);
		// Each label adds one unit of the dimension's granularity to the previous date, with a
		// quarter being 3 months. For example, max "2018-12" in yyyy-MM with pointNum 2 gives
		// "2019-01" and "2019-02". Any other format yields an empty list.
		switch (format) {
			case "yyyy":


				for (int i = 1; i <= pointNum; i++) {
					baseDate = DateUtils.addYear(baseDate, 1);

					dates.add(DateUtils.format(baseDate, format));
				}
				break;
			case "yyyy-q":

				for (int i = 1; i <= pointNum; i++) {
					baseDate = DateUtils.addMonth(baseDate, 3);
					dates.add(DateUtils.formatYQ(baseDate));
				}
				break;
			case "yyyy-MM":

				for (int i = 1; i <= pointNum; i++) {
					baseDate = DateUtils.addMonth(baseDate, 1);
					dates.add(DateUtils.format(baseDate, format));
				}
				break;
			case "yyyy-MM-dd":

				for (int i = 1; i <= pointNum; i++) {
					baseDate = DateUtils.addDay(baseDate, 1);
					dates.add(DateUtils.format(baseDate, format));
				}
				break;
			default:
				break;
		}
		return dates;
	}

	/**
	 * @param colData
	 * @return
	 * @描述 将Object集合转换成数字集合，其中会将空元素替换为集合的平均数<br/>
	 */
	private static double[] colDataToDoubleArray(List<Object> colData) {

		double sumColData = 0.0;
		for (int i = 0; i < colData.size(); i++) {
			Object b = colData.get(i);
			if (b != null) {
				sumColData += Double.parseDouble(b.toString());
			}
		}
		// The average divides by the full size, nulls included. For example, [2, null, 4] gives
		// sum 6 and average 2, so the result is [2, 2, 4]. A non-numeric entry throws
		// NumberFormatException here, outside predict's catch.
		double avgColData = sumColData / colData.size();
		double[] d = new double[colData.size()];
		for (int i = 0; i < colData.size(); i++) {
			Object b = colData.get(i);
			if (b == null) {
				d[i] = avgColData;
			} else {
				d[i] = Double.parseDouble(b.toString());
			}
		}
		return d;
	}

	/**
	 * @param opt
	 * @param dimCol
	 * @return int
	 * @Title: getPeriodNum
	 * @Description: 周期因子
	 */
	@SuppressWarnings("unchecked")
	private static int getPeriodNum(Map<String, Object> opt, SceneColumn dimCol) {
		// Stays 0 when the period factor is disabled or the dimension format has no matching key;
		// the predict parameter notes treat 0 as no period.
		int num = 0;
		Map<String, Object> periodOpt = (Map<String, Object>) opt.get("thinkPeriodFactor");
		boolean enable = (boolean) periodOpt.get("enable");
		if (enable) {
			String refer = (String) periodOpt.get("refer");
			Map<String, Object> referValue = (Map<String, Object>) periodOpt.get("referValue");
			// "point" takes the period as a fixed point count; any other refer picks the count key
			// that matches the dimension's date format.
			if ("point".equals(refer)) {
				num = Integer.parseInt(referValue.get("pointNum").toString());
			} else {
				String format = dimCol.getDateFormatter();
				switch (format) {
					case "yyyy":
						num = Integer.parseInt(referValue.get("dateYNum").toString());
						break;
					case "yyyy-q":
						num = Integer.parseInt(referValue.get("dateYQNum").toString());
						break;
					case "yyyy-MM":
						num = Integer.parseInt(referValue.get("dateYMNum").toString());
						break;
					case "yyyy-MM-dd":
						num = Integer.parseInt(referValue.get("dateYMDNum").toString());
						break;
					default:
						break;
				}
			}
		}
		return num;
	}

	/**
	 * @param name:字段NAME
	 * @param ts:字段各个分类的数值
	 * @param period:时间序列的序列周期，比如说以年为周期，每6个月作为区间。为0时没有周期
	 * @param ignoreLag:要从训练数据末尾排除的预测数量。
	 * @param forecastLag:在最后一个日期时间之后跟随的预测点的数量。
	 * @param confItv:预测置信区间，例如0.95表示95％置信区间
	 * @return Map<String,Object>
	 * @Title: predict
	 * @Description: Holt-Winters 预测数据
	 */
	private static Map<String, Object> predict(String name,
			double[] ts, int period, int ignoreLag, int forecastLag, double confItv) {
		Map<String, Object> res = new HashMap<String, Object>();
		// Any exception from HoltWinters becomes success=false with a message prefixed by the
		// measure name, which forecast shows as a warning instead of rethrowing.
		try {
			Tuple4<double[], double[], double[], Object> t = HoltWinters.predict(ts, period, ignoreLag, forecastLag,
					confItv);
			// 预测数据
			double[] data = t._1();
			// 预测的置信区间下限
			double[] downBound = t._2();
			// 预测的置信区间上限
			double[] upBound = t._3();
			// 有效的训练集长度
			int actualLength = Integer.parseInt(t._4() + "");
			res.put("success", true);
			res.put("data", data);
			res.put("downBound", downBound);
			res.put("upBound", upBound);
			res.put("actualLength", actualLength);
		} catch (Exception e) {
			res.put("success", false);
			res.put("msg", name + ":" + (e.getMessage()));
		}
		return res;
	}

	/**
	 * Prints the parse result of each of the four supported date formats.
	 */
	public static void  main(String[] args){
		Date d0 =  DateUtils.parseYQ("2018-1");
		Date d1  = DateUtils.parse("2018-12","yyyy-MM");
		Date d2  = DateUtils.parse("2018-12-12","yyyy-MM-dd");
		Date d3  = DateUtils.parse("2018","yyyy");
		System.out.println(d0.toLocaleString());
		System.out.println(d1.toLocaleString());
		System.out.println(d2.toLocaleString());
		System.out.println(d3.toLocaleString());
	}

}
