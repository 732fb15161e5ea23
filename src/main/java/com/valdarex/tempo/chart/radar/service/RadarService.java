/*
 * Produces radar chart data. getData queries a frame with or without a legend and truncates it to
 * the limit. getViewData copies the view frame into mutable lists and splices collect rows in
 * before or after the main rows. transData reshapes a frame into a map of indicator bounds,
 * per-object value series, legend names and collect series. Bounds are collected through
 * getIndicator and getMaxOrMinValue, then renamed and widened by transTitle and delMaxAndMinValue,
 * and fixed rounds them to ten decimals.
 */
package com.valdarex.tempo.chart.radar.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.model.TempoCollectModel;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 雷达图相关的服务</br>
 */
@Service
public class RadarService extends ChartBaseService {

	/**
	 * 查询雷达图数据，超过限制时截断并给出提示
	 */
	public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
		ChartDataResult result = null;
		// 有图例的时候
		if (ChartDataUtil.hasLegend(chartParams)) {
			// Both branches pass the same localized message, formatted with the limit, to the
			// truncation helper; only the query and cut helpers depend on whether a legend exists.
			result = super.queryLegendDataFrame(chartParams, limit);

			// 超过最大限制给出提示
			super.cutIfOverLengthLegend(result, limit, super.fmtMsg(
					I18nUtils.getMessage("radar.showMaxData"), limit));

			// 没有图例的时候
		} else {
			result = super.queryDataFrame(chartParams, limit);

			// 超过最大限制给出提示
			super.cutIfMeasureOverLength(result, limit, super.fmtMsg(
					I18nUtils.getMessage("radar.showMaxData"), limit),chartParams);
		}
		return result;
	}

	/**
	 * Returns the base view result unchanged when it is an error or there are no collects;
	 * otherwise each collect is queried and its name and column values are inserted into a copied
	 * view frame.
	 */
	@Override
	public ChartDataResult getViewData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {

		ChartDataResult viewResult = super.getViewData(chartParams, userParams, limit);
		boolean hasLegend = ChartDataUtil.hasLegend(chartParams);

		List<TempoCollectModel> collects = chartParams.getTempoCollects();

		if (viewResult.isError() || (collects == null || collects.size() <= 0)) {
			return viewResult;
		}

		TempoDataFrame oldData = (TempoDataFrame) viewResult.getData();
		TempoDataFrame df = new TempoDataFrame();
		df.setProcess(oldData.getProcess());
		Set<Map.Entry<String, List>> viewEntrySet = oldData.entrySet();
		for (Map.Entry<String, List> mapEntry : viewEntrySet) {
			// 解决数组是不可变的问题
			List newData = new ArrayList<>(mapEntry.getValue());
			df.put(mapEntry.getKey(), newData);
		}
		viewResult.setData(df);

		// 叠加汇集的数据
		for (int i = 0; i < collects.size(); i++) {
			TempoCollectModel collectModel = collects.get(i);
			ChartDataResult r = null;
			if (hasLegend) {
				r = super.queryCollectLegendDataFrame(chartParams, collectModel);
			} else {
				r = super.queryCollectDataFrame(chartParams, collectModel);
			}
			// A collect whose vlevel is "first" goes to the head of every column and any other
			// goes to the tail, so its name in the obj column and its values share one row index.
			boolean first = "first".equals(collectModel.getVlevel());// 前面的点击
			if (r.isError()) {
				continue;
			}
			TempoDataFrame collectDf = (TempoDataFrame) r.getData();
			// 获取obj的别名
			Map<Object, List<SceneColumn>> arealist = ChartDataUtil.divideColumns(chartParams.getColumns(), "getAreaCode");
			List<SceneColumn> columns = arealist.get("obj");
			SceneColumn objColumn = columns.get(0);
			String objColumnName = objColumn.getAliasName();
			List obj = df.get(objColumnName);
			if (first) {
				obj.add(0, collectModel.getName());
			} else {
				obj.add(collectModel.getName());
			}

			Set<Map.Entry<String, List>> entrySet = collectDf.entrySet();
			for (Map.Entry<String, List> mapEntry : entrySet) {

				// Each collect column is looked up under the same key in the view frame, so the
				// collect frame is expected to use the view's column names.
				List oneColumn = df.get(mapEntry.getKey());
				// 将数组的数添加，而不是将一个合并另外一个作为值 如将a叠加b，则虽然成功，但是obj的列数不等，则后面所有数据列数不等
				if (first) {
					oneColumn.addAll(0, mapEntry.getValue());
				} else {
					oneColumn.addAll(mapEntry.getValue());
				}

			}
		}
		return viewResult;
	}

	/**
	 * 转换雷达图数据
	 *
	 * @param chartParams the chart params
	 * @param r           the r
	 * @return chart data result
	 */
	public ChartDataResult transData(ChartParams chartParams, ChartDataResult r) {
		Map<String, Object> resData = new HashMap<String, Object>();
		boolean hasLegend = ChartDataUtil.hasLegend(chartParams);

		TempoDataFrame df = (TempoDataFrame) r.getData();
		List<SceneColumn> columns = chartParams.getColumns();

		// 如果数据为空
		if (df.size() <= 0) {
			// 返回空数据
			r.setData(resData);
			// An empty frame yields an empty data map, with no indicator, legend or collect keys.
			return r;
		}

		SceneColumn objColumn = null;
		String objColumnName = null;

		// The first column whose area code is "obj" gives the key of the label column; every other
		// frame key becomes an indicator axis, in key-set order.
		for (SceneColumn sceneColumn : columns) {
			if (sceneColumn.getAreaCode().equals("obj")) {
				objColumn = sceneColumn;
				objColumnName = objColumn.getAliasName();
				break;
			}
		}
		List objValues = df.get(objColumnName);
		List<String> indexColumn = new ArrayList<>();
		indexColumn.addAll(df.keySet());
		indexColumn.remove(objColumnName);
		resData.put("dfColumnsAliasName", objColumnName);

		List<Map<String, Object>> data = new ArrayList<>();
		List<Map<String, Object>> indicator = new ArrayList<>(); //指标（即组成变量）
		List legend = new ArrayList<>();//图例

		// Each row i becomes {name: label, value: [one value per indicator column]} and adds its
		// label to the legend, while getIndicator widens the bounds of axis j; for example, column
		// A holding 3 and then 7 gives A max 7.0 and min 3.0.
		for (int i = 0; i < objValues.size(); i++) {
			Map<String, Object> temp = new HashMap<String, Object>();
			List<Object> values = new ArrayList<>();
			for (int j = 0; j < indexColumn.size(); j++) {
				indicator = getIndicator(df.get(indexColumn.get(j)).get(i), indexColumn.get(j), indicator, j);
				values.add(df.get(indexColumn.get(j)).get(i));
			}
			temp.put("name", objValues.get(i));
			legend.add(objValues.get(i));
			temp.put("value", values);
			data.add(temp);
		}

		//查找结果加入汇集的结果
		List<TempoCollectModel> collects = chartParams.getTempoCollects();

		// Only the first row of each collect frame is read. Its values also widen the axis bounds,
		// and the series is stored on the collect model itself, so collectsData carries the models
		// with their data set.
		if (!r.isError() && collects != null && collects.size() > 0) {
			for (int i = 0; i < collects.size(); i++) {
				TempoCollectModel collectModel = collects.get(i);
				ChartDataResult collectR = null;
				if (hasLegend) {
					collectR = super.queryCollectLegendDataFrame(chartParams, collectModel);
				} else {
					collectR = super.queryCollectDataFrame(chartParams, collectModel);
				}
				if (collectR.isError()) {
					continue;
				}
				TempoDataFrame collectDf = (TempoDataFrame) collectR.getData();

				Map<String, Object> newCollectData = new HashMap<>();
				String name = collectModel.getName();
				List<Object> values = new ArrayList<>();
				for (int j = 0; j < indexColumn.size(); j++) {
					String key = indexColumn.get(j);
					List valueArray = collectDf.get(key);
					indicator = getIndicator(valueArray.get(0), key, indicator, j);
					values.add(valueArray.get(0));
				}

				newCollectData.put("name", name);
				newCollectData.put("value", values);
				collectModel.setData(newCollectData);

			}

		}

		// Bounds are finished only after the collects are merged, so the padding also covers
		// collect values.
		resData.put("indicator", transTitle(indicator, columns, hasLegend));
		resData.put("data", data);

		//将处理后的汇集数据加入到resData
		resData.put("collectsData", collects);

		resData.put("legend", legend);
		resData.put("hasLegend", hasLegend);
		r.setData(resData);
		return r;
	}

	private void reviseIndicatorByCollectData(List<Map<String, Object>> indicator, Map collectData) {
		for (Map<String, Object> current : indicator) {
			Object colKey = current.get("name");
			Double max = (Double) current.get("max");
			Double min = (Double) current.get("min");
			List collectColData = (List) collectData.get(colKey);
			if (collectColData != null) {
				Number value = (Number) collectColData.get(0);
				if (max < value.doubleValue()) max = value.doubleValue();
				if (min > value.doubleValue()) min = value.doubleValue();
				current.put("max", max);
				current.put("min", min);
			}
		}
	}

	/**
	 * <p>将指标名替换为对应列的标题，并调整指标的最大值和最小值</p>
	 *
	 * @param indicator 原始数据
	 * @param columns   最新的参数，来源设置界面
	 * @param hasLegend 是否包含图例
	 * @return object
	 */
	private Object transTitle(List<Map<String, Object>> indicator, List<SceneColumn> columns, Boolean hasLegend) {
		// Indicator names are matched against column alias names. With a legend the plain title
		// replaces the name; without one, getTitle's alias or suffixed title does. Each map is
		// then padded in place and reused in the returned list.
		List<Map<String, Object>> newIndicator = new ArrayList<>();
		if (hasLegend) {
			for (Map<String, Object> old : indicator) {
				for (SceneColumn col : columns) {
					if (old.get("name").equals(col.getAliasName())) {
						old.put("name", col.getTitle());

					}
				}
				try {
					old = delMaxAndMinValue(old);
				} catch (Exception e) {

				}
				newIndicator.add(old);
			}
			return newIndicator;
		} else {//不包含图例的情况
			for (Map<String, Object> old : indicator) {
				for (SceneColumn col : columns) {
					if (old.get("name").equals(col.getAliasName())) {
						old.put("name", getTitle(col));
					}
				}
				try {
					old = delMaxAndMinValue(old);
				} catch (Exception e) {

				}
				newIndicator.add(old);
			}
			return newIndicator;
		}
	}

	/**
	 * Picks a non-blank alias title first; otherwise the title with a non-blank suffix appended,
	 * so "Sales" and "(sum)" give "Sales(sum)"; otherwise the bare title.
	 */
	private String getTitle(SceneColumn col) {

		String title = col.getTitle();
		if (col.getAliasTitle() != null && !col.getAliasTitle().trim().equals("")) {
			title = col.getAliasTitle();
		} else if (col.getSuffixTitle() != null && !col.getSuffixTitle().trim().equals("")) {
			title = title + col.getSuffixTitle();
		}

		return title;
	}

	//设置最大和最小值
	private Map<String, Object> delMaxAndMinValue(Map<String, Object> old) {
		// Pads the axis range. A positive max is multiplied by 1.2 and any other max by 0.8; a
		// positive min by 0.8 and any other min by 1.2. So max 50 becomes 60, min 10 becomes 8 and
		// min -10 becomes -12. A missing or non-numeric bound leaves the map unchanged.
		double maxValue;
		double minValue;
		try {
			maxValue = Double.parseDouble(old.get("max").toString());
			minValue = Double.parseDouble(old.get("min").toString());
			if (minValue > maxValue) {
				minValue = maxValue;
			}
			if (maxValue > 0) {
				old.put("max", fixed(Double.parseDouble(old.get("max").toString()) * 1.2));
			} else {
				old.put("max", fixed(Double.parseDouble(old.get("max").toString()) * 0.8));
			}
			if (minValue > 0) {
				old.put("min", fixed(Double.parseDouble(old.get("min").toString()) * 0.8));
			} else {
				old.put("min", fixed(Double.parseDouble(old.get("min").toString()) * 1.2));
			}

		} catch (Exception e) {

		}
		return old;
	}

	/**
	 * The callers pass index 0, 1, 2 and so on in order, so a new index equals the list size and
	 * appends an entry whose max and min both start at the value; a non-numeric first value gives
	 * max 1000 and min 0. Later calls replace the entry at that index with widened bounds.
	 */
	private List<Map<String, Object>> getIndicator(Object value, Object title, List<Map<String, Object>> indicator, int index) {


		if (indicator.size() <= index) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", title);

			try {
				map.put("max", Double.parseDouble(value.toString()));
			} catch (Exception e) {
				map.put("max", 1000);
			}

			try {
				map.put("min", Double.parseDouble(value.toString()));
			} catch (Exception e) {
				map.put("min", 0);
			}
			indicator.add(map);
		} else {
			Map<String, Object> map = indicator.get(index);
			map.put("max", getMaxOrMinValue(map.get("max"), value, "MAX"));
			map.put("min", getMaxOrMinValue(map.get("min"), value, "MIN"));
			indicator.remove(index);
			indicator.add(index, map);
		}

		return indicator;
	}

	/**
	 * Returns the new value, rounded, when it is above the old one for MAX or below it for MIN,
	 * and otherwise the rounded old value. If either value is not numeric, the old value is
	 * returned untouched, so old 5 and new "n/a" keep 5.
	 */
	private Object getMaxOrMinValue(Object oldValue, Object newValue, String type) {
		try {
			double oldVal = Double.parseDouble(oldValue.toString());
			double newVal = Double.parseDouble(newValue.toString());
			if (type.equals("MAX") && newVal > oldVal) {
				newVal = fixed(newVal);
				return newVal;
			}
			if (type.equals("MIN") && newVal < oldVal) {
				newVal = fixed(newVal);
				return newVal;
			}
			oldValue = fixed(oldVal);
		} catch (Exception e) {
		}
		return oldValue;
	}

	//去除min和max不精确的小数
	private double fixed(double value) {

		try {
			// Formatting to ten decimal places and parsing the text back removes float noise, so
			// 0.30000000000000004 becomes 0.3; if that parse fails, the input is returned as it
			// was.
			String template = "0.0000000000";
			DecimalFormat df = new DecimalFormat(template);
			value = Double.parseDouble(df.format(value));
		} catch (Exception e) {
			return value;
		}
		return value;
	}
}
