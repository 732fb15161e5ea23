/*
 * Prepares candlestick data for a single stock. getData finds columns by area code and appends
 * ascending sort columns for the code and, for a DATE-typed area column, the date. It then runs
 * the limited query. transData later turns the returned data frame into open/close/low/high rows,
 * category labels, legend names and optional volume. It keeps only the rows of the first non-empty
 * code. Both steps depend on the same area-code keys, and each key except volume must be present.
 */
package com.valdarex.tempo.chart.kline.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * K线图智能封装服务.
 */

@Service
public class KlineService extends ChartBaseService {

	/**
	 * Area codes that identify each column's role in the chart.
	 */
	private static final String TYPE_1 = "name";
	private static final String TYPE_2 = "code";

	private static final String TYPE_3 = "area";

	private static final String TYPE_4 = "startPrice";
	private static final String TYPE_5 = "endPrice";
	private static final String TYPE_6 = "maxPrice";
	private static final String TYPE_7 = "minPrice";

	private static final String TYPE_8 = "volumn";

	/**
	 * Placeholder written in place of a null price.
	 */
	private static final String INVALID_VALUE = "-";

	@Override
	public ChartDataResult getData(ChartParams chartParams, Object userParams,
			ChartLimitBean limit) {
		// 代码维度升序order
		List<SceneColumn> columns = chartParams.getColumns();
		// If two columns share an area code, the later one wins.
		Map<String, SceneColumn> allColumns = mappingColumnWidthCode(columns);
		SceneColumn codeColumn = allColumns.get(TYPE_2);
		// The code and area columns must both exist; a missing one fails at buildOrderColumn or
		// getType.
		SceneColumn dateColumn = allColumns.get(TYPE_3);
		SceneColumn codeOrderColumn = buildOrderColumn(codeColumn);
		// This mutates the caller's list. The controller passes the same chartParams to transData,
		// where each appended column now wins its area-code lookup. It carries the same alias
		// name, so data lookups still resolve.
		chartParams.getColumns().add(codeOrderColumn);
		// 时间维度排序
		if (dateColumn.getType().equals("DATE")) {
			SceneColumn dateOrderColumn = buildOrderColumn(dateColumn);
			chartParams.getColumns().add(dateOrderColumn);
		}
		// 构造查询结果
		ChartDataResult cdr = super.queryDataFrame(chartParams, limit);
		// The localized message is formatted with the limit and passed along for results that
		// exceed it.
		super.cutIfOverLength(cdr, limit, super.fmtMsg(I18nUtils.getMessage("kline.showDataLimit"), limit));

		return cdr;
	}

	/**
	 * 数据转换处理
	 * 
	 * @param chartParams
	 * @param result
	 * @return
	 */
	public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
		// Error results are returned untouched; otherwise the data is expected to be a
		// TempoDataFrame.
		if (!result.isError()) {
			result.setData(dealData(chartParams.getColumns(), (TempoDataFrame) result.getData()));
		}
		return result;
	}

	/**
	 * 生成排序列
	 * 
	 * @param codeColumn
	 * @return
	 */
	private SceneColumn buildOrderColumn(SceneColumn codeColumn) {
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("orderByType", "1");
		order.put("type", "ASC");
		Map<String, Object> expression = new HashMap<String, Object>();
		expression.put("order", order);
		SceneColumn orderColumn = new SceneColumn();
		orderColumn.setExpression(expression);
		// Copies name, alias, index and area fields so the sort applies to the same source field.
		orderColumn.setName(codeColumn.getName());
		orderColumn.setAliasName(codeColumn.getAliasName());
		orderColumn.setTitle(codeColumn.getTitle());
		orderColumn.setIndex(codeColumn.getIndex());
		orderColumn.setAreaType(codeColumn.getAreaType());
		orderColumn.setAreaCode(codeColumn.getAreaCode());
		return orderColumn;
	}

	private Map<String, Object> dealData(List<SceneColumn> columns, TempoDataFrame dataFrame) {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, SceneColumn> allColumns = mappingColumnWidthCode(columns);

		List nameData = dataFrame.get(allColumns.get(TYPE_1).getAliasName());
		List codeData = dataFrame.get(allColumns.get(TYPE_2).getAliasName());
		List areaData = dataFrame.get(allColumns.get(TYPE_3).getAliasName());

		List startPriceData = dataFrame.get(allColumns.get(TYPE_4).getAliasName());
		List endPriceData = dataFrame.get(allColumns.get(TYPE_5).getAliasName());
		List maxPriceData = dataFrame.get(allColumns.get(TYPE_6).getAliasName());
		List minPriceData = dataFrame.get(allColumns.get(TYPE_7).getAliasName());

		List volumnData = null;
		if (allColumns.get(TYPE_8) != null)
			volumnData = dataFrame.get(allColumns.get(TYPE_8).getAliasName());

		List vData = new ArrayList();
		Set<Object> codes = new HashSet<Object>();
		Set<String> names = new HashSet<String>();
		List<String> areas = new ArrayList();
		List<List<Object>> data = new ArrayList<List<Object>>();
		// The loop length comes from the code column, and the other columns are read at the same
		// indexes.
		int length = codeData.size();
		List<Object> dataItem = null;
		// 只显示第一支股票, 遇到第二个代码即停止
		for (int i = 0; i < length; i++) {
			// Rows with a null, "<NULL>" or empty code are skipped entirely, prices included.
			if (codeData.get(i) == null || "<NULL>".equals(codeData.get(i))
					|| "".equals(codeData.get(i)))
				continue;

			codes.add(codeData.get(i));
			// The set grows only when a new code appears. For codes A, A, B, A, the loop keeps two
			// A rows and stops at B.
			if (codes.size() >= 2) {
				break;
			}
			// Several names under one code all become legend entries.
			names.add(String.valueOf(nameData.get(i)));
			dataItem = new ArrayList<Object>();
			if (areaData.get(i) == null) {
				areas.add("");
			} else {
				areas.add(String.valueOf(areaData.get(i)).trim());
			}
			// Each row is ordered start, end, min, max, which differs from the constant order.
			dataItem.add(startPriceData.get(i) == null ? INVALID_VALUE : startPriceData.get(i));
			dataItem.add(endPriceData.get(i) == null ? INVALID_VALUE : endPriceData.get(i));
			dataItem.add(minPriceData.get(i) == null ? INVALID_VALUE : minPriceData.get(i));
			dataItem.add(maxPriceData.get(i) == null ? INVALID_VALUE : maxPriceData.get(i));
			data.add(dataItem);
			// Volume entries are appended per kept row, so they line up with data by index.
			if (volumnData != null)
				vData.add(volumnData.get(i));
		}

		map.put("data", data);
		map.put("category", areas);
		// Legend order follows the HashSet, so it is unspecified.
		List<String> lengeds = new ArrayList<String>(names);
		map.put("name", lengeds);
		// The volumn key is omitted when there is no volume column or no row was kept.
		if (vData.size() > 0)
			map.put("volumn", vData);
		return map;
	}

	private Map<String, SceneColumn> mappingColumnWidthCode(List<SceneColumn> columns) {
		Map<String, SceneColumn> map = new HashMap<String, SceneColumn>();
		for (SceneColumn column : columns) {
			map.put(column.getAreaCode(), column);
		}
		return map;
	}

}
