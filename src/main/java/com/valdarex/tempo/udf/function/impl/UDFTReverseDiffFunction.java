/*
 * Computes, for a measure column, how a base value compares with each row's value, as a
 * difference, a relative difference or a ratio, and writes the result under the function's output
 * name. The base is the first or last row in the rows' current order. invoke reads the parameters,
 * sorts the scene's dimension and legend columns into in-group dimensions and group columns, and
 * settles the comparison mode. It then dispatches on the result's shape: a list of row maps or a
 * map of column lists. For rows, group modes split the list into sublists by key columns, run the
 * category comparison on each, then rebuild the list in place before the header is renamed.
 */
package com.valdarex.tempo.udf.function.impl;

import com.valdarex.tempo.imps.IGridResult;
import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.context.model.UDFSceneColumn;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.function.BaseFunction;
import com.valdarex.tempo.udf.model.UDFExpr;
import com.valdarex.tempo.udf.model.UDFParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * UDF_REDIFF(反环比)
 */
public class UDFTReverseDiffFunction extends BaseFunction {
	private static final Logger LOG = Logger.getLogger(UDFTReverseDiffFunction.class);
	/** 函数名称 反比  */
	private static final String UDF_REDIFF="UDF_REDIFF";
	
	/** 参数取值   本期值与基准值的差额  */
	private static final String RESULTCALTYPE_DIFF="DIFF";
	/** 参数取值   差额百分比（基准值-本期值）/本期值  */
	private static final String RESULTCALTYPE_PERCENT_DIFF="PERCENT_DIFF";
	/** 参数取值   本期值与基准值百分比  */
	private static final String RESULTCALTYPE_PERCENT="PERCENT";
	
	/** 参数取值   排序第一值为基准值  */
	private static final String BASEVALUE_FIRST="FIRST";
	/** 参数取值   排序最后一值为基准值  */
	private static final String BASEVALUE_LAST="LAST";
	
	/**
	 * Output column name for the current call, copied from the expression name in invoke; every
	 * helper writes results under it, so invoke must set it before any helper runs.
	 */
	String measureColName = "";
	
	@Override
	public String getFunctionName() {
		return UDF_REDIFF;
	}
	
	/**
	 * Parameters are positional: index 0 names the source measure column, 1 the base position
	 * (FIRST or LAST), 2 the result type and 3 the comparison mode. Returns the same data object,
	 * changed in place, or unchanged when its type is neither form.
	 */
	@Override
	public Object invoke(IUDFContext context, UDFExpr epxr)
			throws UDFException {
		measureColName = epxr.getName();
		List<UDFParam> funcUserParams = epxr.getParams();
		String measureNewColName = (String) funcUserParams.get(0).getValue();
		String baseValue = (String) funcUserParams.get(1).getValue();
		String resultCalType = (String) funcUserParams.get(2).getValue();
		String accordingTo = (String) funcUserParams.get(3).getValue();
		
		List<UDFSceneColumn> cols = context.getSceneColumnContext();
		Object data = context.getDataResultContext().get();
		String chartNodeType = context.getChartNodeType();
		
		// 获取组间分组的字段
		List<UDFSceneColumn> groupCols = new ArrayList<UDFSceneColumn>();
		// 获取组内分组字段
		List<UDFSceneColumn> dimCols = new ArrayList<UDFSceneColumn>();
		
		// Only dimension and legend columns matter. Legends always become group columns.
		// Dimensions are in-group columns, except in a cross table, where only row-area dimensions
		// are and the others become group columns.
		for (UDFSceneColumn sceneColumn : cols) {
			String colType = sceneColumn.getAreaType();
			String colCode = sceneColumn.getAreaCode();
			if (!"dimension".equals(colType) && !"legend".equals(colType)) {
				continue;
			}
			switch (colType) {
			case "dimension":
				if (!"crosstable".equals(chartNodeType)) {
					//非交叉表
					dimCols.add(sceneColumn);
				} else {
					if ("row".equals(colCode)) {
						dimCols.add(sceneColumn);
					} else {
						groupCols.add(sceneColumn);
					}
				}
				break;
			case "legend":
				groupCols.add(sceneColumn);
				break;
			default:
				break;
			}
		}
		
		//根据图表的不同参数值处理
		if ("grid".equals(chartNodeType)) {
			//当图表类型为表格时只有  类目  的能用
			accordingTo = "CATEGORY";
		} else {
			// Group modes need at least one column in each list, so GROUP_INNER and GROUP_AMONG
			// are only reached with both lists non-empty, which the splitting helpers rely on.
			if (!(dimCols.size() >= 1 && groupCols.size() >= 1)) {
				//如果组间类目和内部类目至少有一个没有值
				accordingTo = "CATEGORY";
			} else {
				// The mode is matched case-insensitively and normalised to upper case; any other
				// value falls back to CATEGORY.
				switch (accordingTo.toUpperCase()) {
				case "GROUP_INNER":
					accordingTo = "GROUP_INNER";
					break;
				case "GROUP_AMONG":
					accordingTo = "GROUP_AMONG";
					break;
				default:
					accordingTo = "CATEGORY";
				}
			}
		}
		
		
		// An ArrayList is taken as a grid of row maps and a LinkedHashMap as a frame of column
		// lists; the grid path also needs the list to implement IGridResult for the header rename.
		if (data instanceof ArrayList) {
			// tempoDataGrid
			return calculate((ArrayList) data, measureNewColName, baseValue, resultCalType, 
					accordingTo, dimCols, groupCols);
		} else if (data instanceof LinkedHashMap) {
			// tempoDataFrame
			return calculate((LinkedHashMap) data, measureNewColName, baseValue, resultCalType,
					accordingTo, dimCols, groupCols);
		} else {
			LOG.warn("当前数据结果集对象不能解析，只支持TempoDataGrid或TempoDataFrame格式，当前类型"
					+ data.getClass());
			return data;
		}
	}

	/**
	 * Grid path: a null or empty grid is returned as is; otherwise the chosen mode rewrites the
	 * rows in place, and then the header entry of the source column is renamed.
	 */
	private ArrayList<TreeMap<String, Object>> calculate(
			ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String baseValue, 
			String resultCalType, String accordingTo, 
			List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
		LOG.debug("tempoDataGrid处理");
		LOG.debug(dg);
		LOG.debug(measureNewColName);
		LOG.debug(baseValue);
		LOG.debug(resultCalType);
		LOG.debug(accordingTo);
		
		if (dg == null || dg.isEmpty()) {
			return dg;
		}
		
		if ("CATEGORY".equals(accordingTo)) {
			// 按照类目
			LOG.debug("tempoDataGrid处理 ACCORDINGTO_CATEGORY");
			tempoDataGridCategory(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
		} else if ("GROUP_INNER".equals(accordingTo)) {
			// 按组内
			LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_INNER");
			tempoDataGridGroupInner(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
		} else if ("GROUP_AMONG".equals(accordingTo)) {
			// 按组间
			LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_AMONG");
			tempoDataGridGroupAmong(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
		}
		// Runs for every mode, including when the base position is neither FIRST nor LAST and no
		// row was changed.
		reviewColumnName(dg, measureNewColName);
		return dg;
	}

	private LinkedHashMap<String, List> calculate(
			LinkedHashMap<String, List> df, String measureNewColName, String baseValue, String resultCalType, 
			String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
		LOG.debug("tempoDataFrame处理");
		LOG.debug(df);
		LOG.debug(measureNewColName);
		LOG.debug(baseValue);
		LOG.debug(resultCalType);
		LOG.debug(accordingTo);
		if (df == null || df.isEmpty()) {
			return df;
		}
		// Only CATEGORY mode computes values here. Group modes and an empty or missing column just
		// move the list, or null, to the output name.
		List measureCol = df.get(measureNewColName);
		if (measureCol != null && measureCol.size() > 0) {
			if ("CATEGORY".equals(accordingTo)) {// 类目
				LOG.debug("tempoDataFrame处理 类目");
				List newMeasureCol = tempoDataFrameCategory(baseValue, resultCalType, measureCol);
				df.put(measureColName, newMeasureCol);
			} else {// 组间或组内
				LOG.debug("tempoDataFrame处理 组间或组内");
				df.put(measureColName, measureCol);
			}
		} else {
			df.put(measureColName, measureCol);
		}
		// Removing the input key afterwards makes the net effect a rename when no values were
		// computed.
		df.remove(measureNewColName);
		return df;
	}

	/**
	 * Splits the rows so each comparison runs within one value of the grouping key, then
	 * concatenates the subgroups in first-seen key order, so rows sharing a key become adjacent.
	 * The list is cleared and refilled rather than replaced, so the caller keeps the same object
	 * with its column names.
	 */
	private void tempoDataGridGroupAmong(ArrayList<TreeMap<String, Object>> dg,
			String measureNewColName, String baseValue, String resultCalType,
			List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
		// With one group column and one dimension, rows are split by the group column's value;
		// groupDGByDim clones each row, so results go to copies that then replace the originals.
		if (groupCols.size() == 1 && dimCols.size() == 1) {
			// 组间只有一个字段，维度只有一个字段
			String groupColName = groupCols.get(0).getAliasName();
			List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, groupColName);

			ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
			for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
				tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
				dimGroupDg.addAll(subDg);
			}
			dg.clear();
			dg.addAll(dimGroupDg);
		} else {
			List<String> dimsColName = new ArrayList<>();
			for (int i = 0; i < dimCols.size() - 1; i++) {
				dimsColName.add(dimCols.get(i).getAliasName());
			}
			// All group columns plus every dimension except the last form the split key, so the
			// comparison runs along the last dimension.
			for (int i = 0; i < groupCols.size(); i++) {
				dimsColName.add(groupCols.get(i).getAliasName());
			}
			// For dimensions [year, month] and group [region], the key is [year, region], so each
			// sublist holds the months of one year and region.
			List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);

			ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
			for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
				tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
				dimGroupDg.addAll(subDg);
			}
			dg.clear();
			dg.addAll(dimGroupDg);
		}
	}

	/**
	 * Mirror of the among case: here each comparison runs across the group values that share the
	 * same dimension values.
	 */
	private void tempoDataGridGroupInner(ArrayList<TreeMap<String, Object>> dg,
			String measureNewColName, String baseValue, String resultCalType,
			List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
		if (dimCols.size() == 1 && groupCols.size() == 1) {
			// With one of each, rows sharing a dimension value form a subgroup, such as all
			// regions for one month, compared in their current order.
			String dimColName = dimCols.get(0).getAliasName();
			List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, dimColName);
			
			ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
			for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
				tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
				dimGroupDg.addAll(subDg);
			}
			dg.clear();
			dg.addAll(dimGroupDg);
		} else {
			List<String> dimsColName = new ArrayList<>();
			// Every group column except the last plus all dimensions form the split key, so the
			// comparison runs across values of the last group column.
			for (int i = 0; i < dimCols.size(); i++) {
				dimsColName.add(dimCols.get(i).getAliasName());
			}
			for (int i = 0; i < groupCols.size() - 1; i++) {
				dimsColName.add(groupCols.get(i).getAliasName());
			}
			// For dimensions [month] and groups [region, product], the key is [month, region], so
			// each sublist holds the products of one month and region.
			List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);

			ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
			for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
				tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
				dimGroupDg.addAll(subDg);
			}
			dg.clear();
			dg.addAll(dimGroupDg);
		}
	}

	/**
	 * Any base position other than FIRST or LAST leaves the rows untouched, still under the input
	 * name.
	 */
	private void tempoDataGridCategory(ArrayList<TreeMap<String, Object>> dg,
			String measureNewColName, String baseValue, String resultCalType, 
			List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
		if (BASEVALUE_FIRST.equals(baseValue)) {
			tempoDataGridCategoryFirst(dg, measureNewColName, resultCalType);
		} else if (BASEVALUE_LAST.equals(baseValue)) {
			tempoDataGridCategoryLast(dg, measureNewColName, resultCalType);
		}
	}
	
	/**
	 * Uses the last row's value as the base. Every other row gets the base combined with its own
	 * value under the output name and loses the input key, while the base row keeps its raw value.
	 * For values 10, 20, 25, DIFF gives 15, 5, 25, PERCENT_DIFF gives 1.5, 0.25, 25, and PERCENT
	 * gives 2.5, 1.25, 25. An unknown result type renames only the base row.
	 */
	private void tempoDataGridCategoryLast(ArrayList<TreeMap<String, Object>> dg,
			String measureNewColName, String resultCalType) {
		TreeMap<String, Object> lastCol = dg.get(dg.size() - 1);
		Object baseV = lastCol.get(measureNewColName);
		if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
			for (int i = 0; i < dg.size() - 1; i++) {
				TreeMap<String, Object> o = dg.get(i);
				Object measureCol = o.get(measureNewColName);
				o.put(measureColName, diff(baseV, measureCol));
				o.remove(measureNewColName);
			}
		} else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
			for (int i = 0; i < dg.size() - 1; i++) {
				TreeMap<String, Object> o = dg.get(i);
				Object measureCol = o.get(measureNewColName);
				o.put(measureColName, percentDiff(baseV, measureCol));
				o.remove(measureNewColName);
			}
		} else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
			for (int i = 0; i < dg.size() - 1; i++) {
				TreeMap<String, Object> o = dg.get(i);
				Object measureCol = o.get(measureNewColName);
				o.put(measureColName, percent(baseV, measureCol));
				o.remove(measureNewColName);
			}
		}
		// The base row is rewritten after the loops; a one-row list gets only this step.
		lastCol.put(measureColName, baseV);
		lastCol.remove(measureNewColName);
	}
	
	/**
	 * First-row counterpart. The base row is renamed up front, which does not disturb the loops
	 * because they start at index 1. For values 10, 20, 25, DIFF gives 10, -10, -15.
	 */
	private void tempoDataGridCategoryFirst(ArrayList<TreeMap<String, Object>> dg,
			String measureNewColName, String resultCalType) {
		TreeMap<String, Object> firstCol = dg.get(0);
		Object baseV = firstCol.get(measureNewColName);
		firstCol.put(measureColName, baseV);
		firstCol.remove(measureNewColName);
		if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
			for (int i = 1; i < dg.size(); i++) {
				TreeMap<String, Object> row = dg.get(i);
				Object measureCol = row.get(measureNewColName);
				row.put(measureColName, diff(baseV, measureCol));
				row.remove(measureNewColName);
			}
		} else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
			for (int i = 1; i < dg.size(); i++) {
				TreeMap<String, Object> row = dg.get(i);
				Object measureCol = row.get(measureNewColName);
				row.put(measureColName, percentDiff(baseV, measureCol));
				row.remove(measureNewColName);
			}
		} else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
			for (int i = 1; i < dg.size(); i++) {
				TreeMap<String, Object> row = dg.get(i);
				Object measureCol = row.get(measureNewColName);
				row.put(measureColName, percent(baseV, measureCol));
				row.remove(measureNewColName);
			}
		}
	}
	/**
	 * Renames the header entry of the input column to the part before the first _TEMPO_UDF_
	 * marker, so SALES_TEMPO_UDF_1 becomes SALES; a name without the marker stays as is. The name
	 * is derived from the input column, not taken from the measureColName field, which the local
	 * variable shadows. The write goes into the array returned by getColumnNames, and nothing is
	 * set back on the grid.
	 */
	private void reviewColumnName(ArrayList<TreeMap<String, Object>> dg,
								  String measureNewColName) {
		String measureColName=measureNewColName.split("_TEMPO_UDF_")[0];
		String[] columnNames = ((IGridResult) dg).getColumnNames();
		int idx = ArrayUtils.indexOf(columnNames, measureNewColName);
		if (idx >= 0) {
			columnNames[idx]=measureColName;
		}
	}
	
	/**
	 * Groups rows by one column's value, keeping groups in first-seen order, with null counted as
	 * a value of its own. Distinct values are found by linear search, so the cost grows with the
	 * number of rows times the number of distinct values. Each row is added as a shallow clone, so
	 * later writes do not touch the input maps.
	 */
	private List<ArrayList<TreeMap<String, Object>>> groupDGByDim(
			ArrayList<TreeMap<String, Object>> dg, String dimColName) {
		List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();
		List<Object> dimColTempVal = new ArrayList<>();
		for (TreeMap<String, Object> row : dg) {
			Object dimVal = row.get(dimColName);
			if (!dimColTempVal.contains(dimVal)) {
				dimColTempVal.add(dimVal);
				newDg.add(new ArrayList<TreeMap<String, Object>>());
			}
			int dimIdx = dimColTempVal.indexOf(dimVal);
			newDg.get(dimIdx).add((TreeMap<String, Object>) row.clone());
		}
		return newDg;
	}
	
	/**
	 * Multi-column variant: rows are keyed by the list of their values in the given column order,
	 * which relies on List equality and hashing, and are kept as the same map objects rather than
	 * clones.
	 */
	private List<ArrayList<TreeMap<String, Object>>> groupDGByDims(
			ArrayList<TreeMap<String, Object>> dg, List<String> dimsColName) {
		List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();
		Map<List<Object>, Object> keyMap = new HashMap<List<Object>, Object>();
		for (TreeMap<String, Object> row : dg) {
			List<Object> dimValues = new ArrayList<>();
			for (String dimKey : dimsColName) {
				Object dimVal = row.get(dimKey);
				// The key is the list of the grouping values in column order, e.g. [East, 2020].
				dimValues.add(dimVal);
			}
			if (!keyMap.containsKey(dimValues)) {
				ArrayList<TreeMap<String, Object>> subList = new ArrayList<TreeMap<String, Object>>();
				subList.add(row);
				newDg.add(subList);
				// Stores the 1-based position of the new sublist, because size is read after the
				// add; the lookup below subtracts one.
				keyMap.put(dimValues, newDg.size());
			} else {
				int subListIndex = (Integer) keyMap.get(dimValues);
				newDg.get(subListIndex - 1).add(row);
			}
		}
		return newDg;
	}
	
	/**
	 * Frame counterpart of the category comparison, building a new list in the same order. FIRST
	 * puts the base first, and LAST appends it after the others. For 10, 20, 25 with LAST and
	 * PERCENT the result is 2.5, 1.25, 25. An unknown result type yields only the base, and an
	 * unknown base position yields an empty list.
	 */
	private List tempoDataFrameCategory(String baseValue, String resultCalType, List measureCol) {
		List newMeasureCol = new ArrayList();
		if (BASEVALUE_FIRST.equals(baseValue)) {
			Object baseV = measureCol.get(0);
			newMeasureCol.add(baseV);
			if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
				for (int i = 1; i < measureCol.size(); i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(diff(baseV, o));
				}
			} else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
				for (int i = 1; i < measureCol.size(); i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(percentDiff(baseV, o));
				}
			} else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
				for (int i = 1; i < measureCol.size(); i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(percent(baseV, o));
				}
			}
		} else if (BASEVALUE_LAST.equals(baseValue)) {
			Object baseV = measureCol.get(measureCol.size() - 1);
			if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
				for (int i = 0; i < measureCol.size() - 1; i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(diff(baseV, o));
				}
			} else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
				for (int i = 0; i < measureCol.size() - 1; i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(percentDiff(baseV, o));
				}
			} else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
				for (int i = 0; i < measureCol.size() - 1; i++) {
					Object o = measureCol.get(i);
					newMeasureCol.add(percent(baseV, o));
				}
			}
			newMeasureCol.add(baseV);
		}
		return newMeasureCol;
	}
	
	/**
	 * Returns base minus current as a double. A null or blank operand, as judged by isNullOrBlank,
	 * or text that does not parse gives INVALID_VALUE. Operands are read through toString, so both
	 * numbers and numeric strings are accepted.
	 */
	private Object diff(Object baseNum, Object calNum) {
		if (isNullOrBlank(baseNum) || isNullOrBlank(calNum)) {
			return INVALID_VALUE;
		}
		Object res = null;
		try {
			res = Double.parseDouble(baseNum.toString())
					- Double.parseDouble(calNum.toString());
		} catch (NumberFormatException e) {
			res = INVALID_VALUE;
		}
		return res;
	}
	
	/**
	 * Relative change (base - current) / current, as a fraction rather than times 100: base 25 and
	 * current 20 give 0.25. A current value that isZore flags returns INVALID_VALUE before any
	 * division.
	 */
	private Object percentDiff(Object baseNum, Object calNum) {
		if (isNullOrBlank(baseNum) || isNullOrBlank(calNum) || isZore(calNum)) {
			return INVALID_VALUE;
		}
		Object res = null;
		try {
			res = (Double.parseDouble(baseNum.toString())
					- Double.parseDouble(calNum.toString()))
					/ Double.parseDouble(calNum.toString());
		} catch (NumberFormatException e) {
			res = INVALID_VALUE;
		}
		return res;
	}
	
	/**
	 * Ratio base / current: base 25 and current 10 give 2.5, with the same invalid cases as
	 * percentDiff.
	 */
	private Object percent(Object baseNum, Object calNum) {
		if (isNullOrBlank(baseNum) || isNullOrBlank(calNum) || isZore(calNum)) {
			return INVALID_VALUE;
		}
		Object res = null;
		try {
			res = Double.parseDouble(baseNum.toString())
					/ Double.parseDouble(calNum.toString());
		} catch (NumberFormatException e) {
			res = INVALID_VALUE;
		}
		return res;
	}
}
