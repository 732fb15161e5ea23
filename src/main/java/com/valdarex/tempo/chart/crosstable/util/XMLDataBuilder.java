/*
 * Builds a crosstab as a dom4j element tree from row-shaped grid data and returns its XML text
 * with an overflow flag. createXML resets the cell counter and calls dealXYM, which first runs
 * dealPre to turn each row's X and Y dimension values into integer codes through one
 * XYDimNameCodder, gathering sorted X keys, sorted Y keys and a map from each (X key, Y key) pair
 * to its measures, totals included. constructTable then walks the X keys in order, adding header
 * cells and one block of measure cells to every Y row. The curCellNum field is shared by all
 * cell-adding methods and throws OverMaxCellException at the base-class limit. getDatasIndex
 * repeats only the X coding to find how many rows fit a column limit.
 */
package com.valdarex.tempo.chart.crosstable.util;

import com.valdarex.tempo.cube.TempoDataGrid;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 交叉表的业务逻辑
 * 
 */
public class XMLDataBuilder extends XMLBuilder {

	/**
	 * Cells added during the current createXML call; addCellNum and getNewTr compare it with
	 * MAX_SHOW_CELLS, and createXML sets it back to zero because the builder keeps it between
	 * calls.
	 */
	private int curCellNum = 0;

	public XMLDataBuilder(ArrayList<String> allXColumn,
			ArrayList<String> allYColumn, ArrayList<String> allMColumn,
			Map<String, Map<String, String>> dimXProperties,
			Map<String, Map<String, String>> dimYProperties,
			Map<String, Map<String, String>> measureProperties,
			Boolean colSumShow, Boolean rowSumShow) {
		super(allXColumn, allYColumn, allMColumn, dimXProperties, dimYProperties,
				measureProperties, colSumShow, rowSumShow);
	}

	/**
	 * The returned map carries "overMaxColumn", set to "true" only when dealPre met more distinct
	 * X combinations than colMaxNum, and "htmlPage", the table's XML; any exception leaves the
	 * caller with no result map.
	 */
	public Map<String, String> createXML(TempoDataGrid dataGrid,
			Map<String, String> allXAlias, Map<String, String> allYAlias,
			Map<String, Map<String, String>> allM_Name_Type_Mapping,
			TempoDataGrid colTotalInfo, TempoDataGrid rowTotalInfo, int pageNum,
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo,
			Map<Integer, TempoDataGrid> colSubTotalsTotalInfo,
			Map<String, TempoDataGrid> subsubInfo, int colMaxNum)
			throws SQLException, OverMaxCellException {
		// Without this reset a second call on the same builder would start near the limit and
		// could throw early.
		curCellNum = 0;
		Element table = DocumentHelper.createElement("table");
		table.addAttribute("class", "crossTable");
		Map<String, String> result = new HashMap<String, String>();
		// Preset to "false" so the key is present even when dealPre never hits the column limit.
		result.put("overMaxColumn", "false");
		dealXYM(dataGrid, allXColumn, allYColumn, allMColumn,
				allM_Name_Type_Mapping, table, allXAlias, allYAlias, colTotalInfo,
				rowTotalInfo, pageNum, rowSubTotalsTotalInfo, colSubTotalsTotalInfo,
				subsubInfo, colMaxNum, result);
		result.put("htmlPage", table.asXML());
		return result;
	}

	private void dealXYM(TempoDataGrid customerGrid,
			ArrayList<String> allXColumn, ArrayList<String> allYColumn,
			ArrayList<String> allMColumn,
			Map<String, Map<String, String>> allM_Name_Type_Mapping, Element table,
			Map<String, String> allXAlias, Map<String, String> allYAlias,
			TempoDataGrid colTotalInfo, TempoDataGrid rowTotalInfo, int pageNum,
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo,
			Map<Integer, TempoDataGrid> colSubTotalsTotalInfo,
			Map<String, TempoDataGrid> subsubInfo, int colMaxNum,
			Map<String, String> result) throws SQLException,
			OverMaxCellException {
		// The TreeSets order keys by DimKey.compareTo, and that order becomes the column and row
		// order of the table; the one codder is shared by both steps so constructTable decodes the
		// same labels dealPre coded.
		Map<HeadKey, double[]> allMeasure = new HashMap<HeadKey, double[]>();
		Set<DimKey> allY = createTreeSet();
		Set<DimKey> allX = createTreeSet();
		XYDimNameCodder codder = new XYDimNameCodder();
		// 1.计算出每一个格子对应的度量值
		dealPre(customerGrid, allXColumn, allYColumn, allMColumn, allMeasure, allY,
				allX, codder, allM_Name_Type_Mapping, colTotalInfo, rowTotalInfo,
				pageNum, rowSubTotalsTotalInfo, colSubTotalsTotalInfo, colMaxNum, result);
		// 2.去表格组装行列
		constructTable(allX, allY, allMeasure, allXColumn, allYColumn, allMColumn,
				table, codder, allXAlias, allYAlias, allM_Name_Type_Mapping,
				subsubInfo);
	}

	private void dealPre(TempoDataGrid dataGrid, ArrayList<String> allXColumn,
			ArrayList<String> allYColumn, ArrayList<String> allMColumn,
			Map<HeadKey, double[]> allMeasure, Set<DimKey> allY, Set<DimKey> allX,
			XYDimNameCodder codder,
			Map<String, Map<String, String>> allM_Name_Type_Mapping,
			TempoDataGrid colDataGrid, TempoDataGrid rowDataGrid, int pageNum,
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo,
			Map<Integer, TempoDataGrid> colSubTotalsTotalInfo, int colMaxNum,
			Map<String, String> result) throws SQLException {
		// 100000000 (COLUMN_TOTAL_MAXCODE, ROW_TOTAL_MAXCODE) is the code for every total
		// position. createDataTrAndYHead and addCrossRowSubTotalInfo compare against the same
		// constants.
		int colCode = codder.codeByCode("总计", COLUMN_TOTAL_MAXCODE);
		int rowCode = codder.codeByCode("总计", ROW_TOTAL_MAXCODE);
		// yNumCache keeps each distinct Y key string in first-seen order and its size is compared
		// with pageNum in validNeedAddData; xNumCache does the same for X keys against colMaxNum.
		List<String> yNumCache = new ArrayList<String>();
		List<String> xNumCache = new ArrayList<String>();
		for (int i = 0; i < dataGrid.size(); i++) {
			Map<String, Object> rows = dataGrid.get(i);
			// Y处理
			int[] yVs = { 1 };
			yVs = new int[allYColumn.size()];
			// 列总计时
			int[] yVsTotal = new int[allYColumn.size()];
			yVsTotal = new int[allYColumn.size()];
			// Key string of the row's Y codes, e.g. codes 3 and 7 give "3-7-"; used for
			// distinctness checks and for prefix matching of subtotal rows.
			String yNumCacheKey = "";
			Boolean containsRowSubInfo = false;
			for (int yLayerIndex = 0; yLayerIndex < allYColumn.size(); yLayerIndex++) {
				String strV = getYCValueFromRS(rows, yLayerIndex);
				if (strV != null
						&& strV.equals("merit_cross_subtotal_flag")) {
					containsRowSubInfo = true;
				}
				int mapYV = codder.codeY(strV, yLayerIndex);
				yVs[yLayerIndex] = mapYV;
				// 列总计时
				yVsTotal[yLayerIndex] = rowCode;
				yNumCacheKey += mapYV + "-";
			}
			// X处理
			int[] xVs = { 1 };
			xVs = new int[allXColumn.size()];
			// 行总计时
			int[] xVsTotal = new int[allXColumn.size()];
			xVsTotal = new int[allXColumn.size()];
			String xNumCacheKey = "";
			for (int xLayerIndex = 0; xLayerIndex < allXColumn.size(); xLayerIndex++) {
				String strV = getXCValueFromRS(rows, xLayerIndex);
				int mapXV = codder.codeX(strV, xLayerIndex);
				xVs[xLayerIndex] = mapXV;
				// 行总计时
				xVsTotal[xLayerIndex] = colCode;
				xNumCacheKey += mapXV + "-";
			}
			// X长度超出
			DimKey xdk = new DimKey(xVs);
			// A new X combination is accepted only while fewer than colMaxNum are known; e.g. with
			// colMaxNum 2 the third distinct one is left out of allX and sets the flag, but the
			// row still goes on to the Y and measure steps.
			if (!xNumCache.contains(xNumCacheKey)) {
				if (xNumCache.size() < colMaxNum) {
					xNumCache.add(xNumCacheKey);
					allX.add(xdk);
				} else {
					result.put("overMaxColumn", "true");
				}
			}
			// A rejected row skips everything below, including its total cells.
			if (!validNeedAddData(containsRowSubInfo, yNumCache, yNumCacheKey,
					pageNum, codder)) {
				continue;
			}
			if (!yNumCache.contains(yNumCacheKey)) {
				yNumCache.add(yNumCacheKey);
			}
			// Y树构建
			DimKey dk = new DimKey(yVs);
			allY.add(dk);
			// X+Y 度量值处理
			double[] mvs = new double[allMColumn.size()];
			double[] mvsRowTotals = new double[allMColumn.size()];
			double[] mvsColTotals = new double[allMColumn.size()];
			for (int mIndex = 0; mIndex < allMColumn.size(); mIndex++) {
				double v = getMDoubleValueFromRS(rows, mIndex);
				mvs[mIndex] = v;
				// 行总计列总计时
				mvsRowTotals[mIndex] = v;
				mvsColTotals[mIndex] = v;
			}
			HeadKey hk = new HeadKey(xVs, yVs);
			// A later row with the same X and Y codes replaces the measures stored by an earlier
			// one; the two calls below store total cells for this row's X key and for its Y key.
			allMeasure.put(hk, mvs);
			// 处理行总计
			addRowTotals(yVsTotal, allY, xVs, allMeasure, allMColumn,
					allM_Name_Type_Mapping, mvsRowTotals, codder, allXColumn,
					colDataGrid, colSubTotalsTotalInfo);
			// 处理列总计
			addColTotals(xVsTotal, allX, yVs, allMeasure, allMColumn,
					allM_Name_Type_Mapping, mvsColTotals, codder, allYColumn,
					rowDataGrid, rowSubTotalsTotalInfo);
		}
		// 行分组项不为空时,需展示小计信息
		addCrossRowSubTotalInfo(allXColumn, allYColumn, allMColumn, allMeasure,
				rowSubTotalsTotalInfo);
	}

	/**
	 * 把分组信息替换为小计信息
	 */
	private double[] addSubsub(Set<DimKey> allX, int[] xVs, Set<DimKey> allY,
			int[] yVs, List<String> allMColumn, XYDimNameCodder codder,
			List<String> allYColumn, ArrayList<String> allXColumn,
			Map<String, TempoDataGrid> subsubInfo) {
		// Gives a value only when both keys contain the subtotal marker; otherwise null, and the
		// caller falls back to the measures gathered by dealPre.
		if (subsubInfo == null) {
			return null;
		}
		//X中小计
		List<Integer> xVsTemp = new ArrayList<Integer>();
		for (int i = 0; i < xVs.length; i++) {
			String xSubInfo = codder.decodeX(xVs[i]);
			if ("merit_cross_subtotal_flag".equals(xSubInfo)) {
				break;
			}
			xVsTemp.add(xVs[i]);
		}
		// No marker in any X layer, e.g. X labels ("A", "B"), leaves the prefix full length, so
		// there is nothing to replace.
		if (xVsTemp.size() == xVs.length) {
			return null;
		}
		//Y中小计
		List<Integer> yVsTemp = new ArrayList<Integer>();
		for (int i = 0; i < yVs.length; i++) {
			String ySubInfo = codder.decodeY(yVs[i]);
			if ("merit_cross_subtotal_flag".equals(ySubInfo)) {
				break;
			}
			yVsTemp.add(yVs[i]);
		}
		if (yVsTemp.size() == yVs.length) {
			return null;
		}
		//查询出包含当前分组的分组情况
		TempoDataGrid datagrid = subsubInfo.get(yVsTemp.size() + ":"
				+ xVsTemp.size());
		// The grid just fetched is keyed "Y prefix length:X prefix length"; e.g. Y labels ("A",
		// marker) and X labels ("B", "C", marker) give key "1:2".
		if (datagrid == null || datagrid.size() == 0) {
			return null;
		}
		//取出所有值
		for (int i = 0; i < datagrid.size(); i++) {
			TreeMap<String, Object> rowData = datagrid.get(i);
			Boolean yIsValid = true;
			for (int j = 0; j < yVsTemp.size(); j++) {
				String aliasName = allYColumn.get(j);
				String value = codder.decodeY(yVsTemp.get(j));
				// Values are matched as strings against the decoded labels; a missing column value
				// counts as a mismatch and drops the row.
				if (rowData.get(aliasName) != null
						&& rowData.get(aliasName).toString().equals(value)) {
				} else {
					yIsValid = false;
					break;
				}
			}
			if (yIsValid) {
				Boolean xIsValid = true;
				for (int j = 0; j < xVsTemp.size(); j++) {
					String aliasName = allXColumn.get(j);
					String value = codder.decodeX(xVsTemp.get(j));
					if (rowData.get(aliasName) != null
							&& rowData.get(aliasName).toString().equals(value)) {
					} else {
						xIsValid = false;
						break;
					}
				}
				if (xIsValid) {
					double[] measureTotals = new double[allMColumn.size()];
					for (int j = 0; j < allMColumn.size(); j++) {
						Object value = rowData.get(allMColumn.get(j));
						try {
							// A null value becomes the text "null", which fails to parse, so
							// missing measures become NaN and later render as empty cells.
							measureTotals[j] = Double.parseDouble(value + "");
						} catch (Exception e) {
							measureTotals[j] = Double.NaN;
						}
					}
					// The first matching row wins; later matches in the grid are ignored.
					return measureTotals;
				}
			}
		}
		return null;
	}
	
	/**
	 * Stores the grand-total cell, whose key has COLUMN_TOTAL_MAXCODE in every X layer and
	 * ROW_TOTAL_MAXCODE in every Y layer, from the first row of the grid under key 0; it runs
	 * after the row loop, so it replaces any value already under that key.
	 */
	private void addCrossRowSubTotalInfo(ArrayList<String> allXColumn,
			ArrayList<String> allYColumn, ArrayList<String> allMColumn,
			Map<HeadKey, double[]> allMeasure,
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo) {
		if (rowSubTotalsTotalInfo == null) {
			return;
		}
		int[] rowTotalKey = new int[allYColumn.size()];
		for (int i = 0; i < allYColumn.size(); i++) {
			rowTotalKey[i] = ROW_TOTAL_MAXCODE;
		}
		int[] colTotalKey = new int[allXColumn.size()];
		for (int i = 0; i < allXColumn.size(); i++) {
			colTotalKey[i] = COLUMN_TOTAL_MAXCODE;
		}
		HeadKey hkTotal = new HeadKey(colTotalKey, rowTotalKey);
		TempoDataGrid totals = rowSubTotalsTotalInfo.get(0);
		if (totals == null || totals.size() == 0) {
			return;
		}
		TreeMap<String, Object> totalInfo = totals.get(0);
		double[] measureTotals = new double[allMColumn.size()];
		for (int i = 0; i < allMColumn.size(); i++) {
			Object value = totalInfo.get(allMColumn.get(i));
			try {
				measureTotals[i] = Double.parseDouble(value + "");
			} catch (Exception e) {
				measureTotals[i] = Double.NaN;
			}
		}
		allMeasure.put(hkTotal, measureTotals);
	}

	/**
	 * 判断当前行数据是否需要处理
	 * 
	 * @param containsRowSubInfo
	 * @param yNumCache
	 * @param yNumCacheKey
	 * @param pageNum
	 * @param codder
	 * @return
	 */
	private boolean validNeedAddData(Boolean containsRowSubInfo,
			List<String> yNumCache, String yNumCacheKey, int pageNum,
			XYDimNameCodder codder) {
		// 不是小计行 且之前没有相同行数据 且当前已存在的数据数已>=展现数时 丢弃
		if (!containsRowSubInfo && !yNumCache.contains(yNumCacheKey)
				&& yNumCache.size() >= pageNum) {
			return false;
		}
		// 是小计行 且该分组的排序列值需要展现或在Java层进行过滤（小于当前页数数量）
		if (containsRowSubInfo) {
			// For a subtotal row, the codes before the marker's code form a prefix; e.g. key
			// "1-9-" with marker code 9 gives "1-", and the row is kept only if some kept key
			// starts with it. A marker in the first layer gives an empty prefix, which matches any
			// kept key.
			int subNum = codder.codeY("merit_cross_subtotal_flag", 1);
			String[] keyArray = yNumCacheKey.split("-");
			String preStr = "";
			for (int i = 0; i < keyArray.length; i++) {
				if (keyArray[i].equals(subNum + "")) {
					break;
				}
				preStr += keyArray[i] + "-";
			}
			int num = 0;
			for (int i = 0; i < yNumCache.size(); i++) {
				if (yNumCache.get(i).startsWith(preStr)) {
					num++;
				}
			}
			if (num < 1) {
				return false;
			}
		}
		return true;
	}

	private void addColTotals(int[] xVsTotal, Set<DimKey> allX, int[] yVs,
			Map<HeadKey, double[]> allMeasure, ArrayList<String> allMColumn,
			Map<String, Map<String, String>> allM_Name_Type_Mapping,
			double[] mvsColTotals, XYDimNameCodder codder,
			List<String> columnNames, TempoDataGrid datagrid,
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo) {
		// Adds the column-total X key to allX, where the set keeps a single copy across rows, then
		// fills each measure of the cell (total X, this row's Y) by looking up this row's Y
		// labels.
		DimKey dkX = new DimKey(xVsTotal);
		allX.add(dkX);
		HeadKey hkTotal = new HeadKey(xVsTotal, yVs);
		for (int j = 0; j < allMColumn.size(); j++) {
			String measure = allMColumn.get(j);
			mvsColTotals[j] = getTotalsInfo(columnNames, measure, yVs, datagrid,
					"Y", codder, rowSubTotalsTotalInfo);
		}
		allMeasure.put(hkTotal, mvsColTotals);
	}

	private void addRowTotals(int[] yVsTotal, Set<DimKey> allY, int[] xVs,
			Map<HeadKey, double[]> allMeasure, ArrayList<String> allMColumn,
			Map<String, Map<String, String>> allM_Name_Type_Mapping,
			double[] mvsRowTotals, XYDimNameCodder codder,
			List<String> columnNames, TempoDataGrid datagrid,
			Map<Integer, TempoDataGrid> colSubTotalsTotalInfo) {
		// Mirror of addColTotals: adds the row-total Y key and fills the cell (this row's X, total
		// Y) by looking up this row's X labels.
		DimKey dkY = new DimKey(yVsTotal);
		allY.add(dkY);
		HeadKey hkTotal = new HeadKey(xVs, yVsTotal);
		for (int j = 0; j < allMColumn.size(); j++) {
			String measure = allMColumn.get(j);
			mvsRowTotals[j] = getTotalsInfo(columnNames, measure, xVs, datagrid,
					"X", codder, colSubTotalsTotalInfo);
		}
		allMeasure.put(hkTotal, mvsRowTotals);
	}

	public void constructTable(Set<DimKey> allX, Set<DimKey> allY,
			Map<HeadKey, double[]> allMeasureV, List<String> allXColumn,
			List<String> allYColumn, List<String> allMColumn, Element table,
			XYDimNameCodder codder, Map<String, String> allXAlias,
			Map<String, String> allYAlias,
			Map<String, Map<String, String>> allM_Name_Type_Mapping,
			Map<String, TempoDataGrid> subsubInfo) throws OverMaxCellException {
		// Y label columns come first, so data columns start at index ySize and each X key takes
		// mSize of them; e.g. 2 Y columns and 3 measures put the first X key at 2 to 4 and the
		// second at 5 to 7.
		int xSize = allXColumn.size();
		int ySize = allYColumn.size();
		int mSize = allMColumn.size();
		Element[] xTrHeads = new Element[xSize];
		// One slot per Y key; loadRowTitle creates each row while handling the first X key and
		// later X keys append to the same rows.
		Element[] yTrlist = new Element[allY.size()];
		Element thead = DocumentHelper.createElement("thead");
		/** 交叉头 **/
		Element firstRowHead = addCrossCellAndCreatXTr(allXColumn, allYColumn,
				thead, xTrHeads, allXAlias, allYAlias);
		int[] colsR = new int[xSize];
		Element[] colsTH = new Element[allXColumn.size()];
		// -1 means no header cell is open at that layer yet, so the first X key opens one per
		// layer.
		for (int i = 0; i < colsR.length; i++) {
			colsR[i] = -1;
		}
		int colIndex = allYColumn.size();
		Iterator<DimKey> iterX = allX.iterator();
		Map<Integer, Double> colTotals = new HashMap<Integer, Double>();
		while (iterX.hasNext()) {
			DimKey key = iterX.next();
			initXTr(codder, xSize, mSize, xTrHeads, colsR, colsTH, colIndex,
					key, allXColumn, iterX.hasNext());
			createDataTrAndYHead(key, allY, allMColumn, yTrlist, allMeasureV,
					codder, mSize, ySize, colIndex, colTotals, allYColumn,
					subsubInfo, allX);
			colIndex += mSize;
		}
		// 最后一行度量
		createMeasureHead(allX, allMColumn, thead, mSize, allM_Name_Type_Mapping,
				xSize, xTrHeads, firstRowHead, allYColumn);
		// thead is attached once its header rows are complete, and the body rows are appended
		// after it.
		table.add(thead);
		// Rows marked as the row total are left out when rowSumShow is false.
		for (int i = 0; i < yTrlist.length; i++) {
			// 根据是否需要展示横向总计控制展示
			if (rowSumShow || !isRowTotal(yTrlist[i])) {
				table.add(yTrlist[i]);
			}
		}
	}

	//判断当前行是否为行总计行
	public Boolean isRowTotal(Element t) {
		// Reads the class attribute's string form, which holds its value; loadRowTitle sets "rl"
		// on the row-total row.
		if (t.attribute("class") != null
				&& t.attribute("class").toString().contains("rl")) {
			return true;
		} else {
			return false;
		}
	}

	private void initXTr(XYDimNameCodder codder, int xSize, int mSize,
			Element[] xTrHeads, int[] colsR, Element[] colsTH, int colIndex,
			DimKey key, List<String> allXColumn, Boolean hasNext)
			throws OverMaxCellException {
		// A layer gets a new header cell only when its code differs from the previous X key's, and
		// all deeper layers reset so they reopen under a new parent; e.g. keys (A,1), (A,2), (B,1)
		// open A once, 1 and 2 under it, then B and 1 again.
		for (int i = 0; i < xSize; i++) {
			Element tr = xTrHeads[i];
			int v = key.getKey()[i];
			if (colsR[i] != v) {
				Element th = getNewTh();
				th.addAttribute("class", "ce "
						+ getFormatDateClass(i, allXColumn, dimXProperties));
				th.setText(codder.decodeX(v));
				// 后面的所有行的状态全部重置
				for (int j = i + 1; j < colsR.length; j++) {
					colsR[j] = -1;
				}
				// 将第i行的标识值之改变
				colsR[i] = v;
				// 第i行的位置改变
				colsTH[i] = th;
				th.addAttribute("ci", String.valueOf(colIndex));
				// 处理小计
				if ("merit_cross_subtotal_flag".equals(th.getText())) {
					th.addAttribute("class", "csub ce");
					colsTH[i] = th;
					tr.addAttribute("class", "ct");
					// 标识红色小计的
					if (xSize - i > 1) {
						th.addAttribute("rowspan", (xSize - i) + "");
						addCellNum();
						tr.add(th);
						break;
					} else {
						addCellNum();
						tr.add(th);
					}
				} else if (hasNext) {
					addCellNum();
					tr.add(th);
				}
				// 处理合计
				else if (i == 0 && !hasNext) {
					// On the last X key, layer 0 becomes the total header spanning every X header
					// row when colSumShow is set; otherwise its cell is built but never attached,
					// and deeper layers of that key are not attached either.
					if (colSumShow) {
						th.addAttribute("rowspan", allXColumn.size() + "");
						th.addAttribute("class", "colTotalName ce cl");
						th.addAttribute("col", "cl");
						addCellNum();
						tr.add(th);
					} else {
						continue;
					}
				}
			}
		}
		// 维度的colspan的值
		for (int i = 0; i < colsTH.length; i++) {
			// Every open header cell grows by mSize for this X key, so a parent over k keys ends
			// at k times mSize; e.g. mSize 2 and A over two keys gives colspan 4. Subtotal cells
			// are reset to mSize each time.
			Element thi = colsTH[i];
			Attribute colspan = thi.attribute("colspan");
			if (colspan != null
					&& !"merit_cross_subtotal_flag".equals(thi.getText())) {
				String vColSpan = colspan.getValue();
				colspan.setValue(String.valueOf(Integer.valueOf(vColSpan)
						+ mSize));
			} else {
				thi.addAttribute("colspan", String.valueOf(mSize));
			}
		}
	}

	private void createDataTrAndYHead(DimKey xDim, Set<DimKey> allY,
			List<String> allMColumn, Element[] yTrlist,
			Map<HeadKey, double[]> allMeasureV, XYDimNameCodder codder, int mSize,
			int ySize, int xIndex, Map<Integer, Double> colTotals,
			List<String> allYColumn, Map<String, TempoDataGrid> subsubInfo,
			Set<DimKey> allX) throws OverMaxCellException {
		// For one X key, walks every Y key in the same order used to create yTrlist and appends
		// this column's mSize cells to its row.
		Iterator<DimKey> iterY = allY.iterator();
		int currTrIndex = 0;
		int[] rowspanR = new int[ySize];
		Element[] rowspanTH = new Element[ySize];
		for (int i = 0; i < rowspanR.length; i++) {
			rowspanR[i] = -1;
		}
		while (iterY.hasNext()) {
			DimKey keyY = iterY.next();
			Element yTr = yTrlist[currTrIndex];
			yTr = loadRowTitle(yTrlist, codder, ySize, allYColumn, currTrIndex,
					rowspanR, rowspanTH, keyY, yTr);
			HeadKey hKey = new HeadKey(xDim.getKey(), keyY.getKey());
			/** 行分组有值时,替换为取到的小计信息**/
			double[] measureValue = addSubsub(allX, xDim.getKey(), allY,
					keyY.getKey(), allMColumn, codder, allYColumn, allXColumn,
					subsubInfo);
			// A subtotal crossing found in subsubInfo takes precedence over the value gathered in
			// dealPre.
			if (measureValue == null) {
				measureValue = allMeasureV.get(hKey);
			}
			String colTotalClass = "";
			int[] xKey = xDim.getKey();
			// Any X layer holding COLUMN_TOTAL_MAXCODE marks the whole column as the column total.
			for (int i = 0; i < xKey.length; i++) {
				if (xKey[i] == COLUMN_TOTAL_MAXCODE) {
					colTotalClass = "cl";
					break;
				}
			}
			// 展示纵向总计判断
			if (!colSumShow && colTotalClass.contains("cl")) {
				continue;
			}
			// 展示横向总计判断
			if (!rowSumShow && isRowTotal(yTr)) {
				continue;
			}
			loadMeasureData(mSize, xIndex, yTr, measureValue,
					colTotalClass);
			currTrIndex++;
		}
	}

	private int loadMeasureData(int mSize, int xIndex, Element yTr,
			double[] measureValue, String colTotalClass) throws OverMaxCellException {
		// A pair with no stored measures still gets mSize empty cells so every row keeps the same
		// column count; NaN values render as empty text.
		if (measureValue != null) {
			for (int i = 0; i < measureValue.length; i++) {
				Element mTd = getNewTd();
				mTd.addAttribute("class", "measure" + i + " " + colTotalClass);
				if (Double.isNaN(measureValue[i])) {
					mTd.setText("");
				} else {
					// BigDecimal.valueOf uses the shortest decimal form of the double, without
					// trailing zeros. For example, 0.1 stays 0.1 and 76.0 gives 76.
					BigDecimal bd = BigDecimal.valueOf(measureValue[i]).stripTrailingZeros();
					mTd.setText(bd.toPlainString());
				}
				// The index is advanced after use, so this column's cells are numbered from
				// xIndex.
				mTd.addAttribute("ci", String.valueOf(xIndex));
				xIndex++;
				mTd.addAttribute("col", colTotalClass);
				addCellNum();
				yTr.add(mTd);
			}
		} else {
			for (int i = 0; i < mSize; i++) {
				Element mTd = getNewTd();
				mTd.addAttribute("class", "measure" + i + " " + colTotalClass);
				mTd.addAttribute("col", colTotalClass);
				mTd.addAttribute("ci", String.valueOf(xIndex));
				xIndex++;
				addCellNum();
				yTr.add(mTd);
			}
		}
		// Returns the index after the last cell written; createDataTrAndYHead does not use it.
		return xIndex;
	}
	
	private Element getNewTr() throws OverMaxCellException {
		// Checks the limit but does not count, so rows do not use up the cell budget.
		if (curCellNum >= MAX_SHOW_CELLS) {
			throw new OverMaxCellException(
					"超出单元格展示范围，最大展示数量为20000。");
		}
		Element tr = DocumentHelper.createElement("tr");
		return tr;
	}

	private Element getNewTh() {
		Element th = DocumentHelper.createElement("th");
		th.addAttribute("style", "height:16px;");
		return th;
	}

	private void addCellNum() throws OverMaxCellException {
		// The check comes before the increment, so at most MAX_SHOW_CELLS cells are counted and
		// the next call throws.
		if (curCellNum >= MAX_SHOW_CELLS) {
			throw new OverMaxCellException(
					"超出单元格展示范围，最大展示数量为 20000");
		}
		curCellNum++;
	}
	private Element getNewTd() {
		Element td = DocumentHelper.createElement("td");
		td.addAttribute("style", "height:16px;");
		return td;
	}

	private Element loadRowTitle(Element[] yTrlist,
			XYDimNameCodder codder, int ySize, List<String> allYColumn,
			int currTrIndex, int[] rowspanR, Element[] rowspanTH, DimKey keyY,
			Element yTr) throws OverMaxCellException {
		// The row and its Y headers are built only once, on the first X key; later calls return
		// the existing row unchanged.
		if (yTr != null) {
			return yTr;
		}
		yTr = getNewTr();
		yTr.addAttribute("class", "altRows");
		yTrlist[currTrIndex] = yTr;
		Boolean hasRowTitleMerge = false;
		for (int i = 0; i < ySize; i++) {
			int v = keyY.getKey()[i];
			// Same opening scheme as initXTr, applied down the rows: a new header cell only where
			// the code changes, with deeper layers reset.
			if (rowspanR[i] != v) {
				Element yTh = getNewTh();
				yTh.addAttribute("class", "re "
						+ getFormatDateClass(i, allYColumn, dimYProperties));
				yTh.setText(codder.decodeY(v));
				// 后面的所有行的状态全部重置
				for (int j = i + 1; j < rowspanR.length; j++) {
					rowspanR[j] = -1;
				}
				// 将第i行的标识值之改变
				rowspanR[i] = v;
				// 第i行的位置改变
				rowspanTH[i] = yTh;
				yTh.addAttribute("ci", String.valueOf(i));
				// 处理小计
				if ("merit_cross_subtotal_flag".equals(yTh.getText())) {
					yTh.addAttribute("class", "rsub re");
					rowspanTH[i] = yTh;
					yTr.addAttribute("class", "rt");
					// 标识红色小计的
					if (ySize - i > 1) {
						yTh.addAttribute("colspan", (ySize - i) + "");
						addCellNum();
						yTr.add(yTh);
						break;
					} else {
						addCellNum();
						yTr.add(yTh);
					}
				}
				// 处理横向合计
				else if (currTrIndex == yTrlist.length - 1) {
					// The last Y row is treated as the row total: its first new cell spans all Y
					// columns, the row is classed "rl", and the cell is counted only when
					// rowSumShow is set, matching its later removal.
					if (!hasRowTitleMerge) {
						yTh.addAttribute("colspan", allYColumn.size() + "");
						yTh.addAttribute("class", "rowTotalName re");
						hasRowTitleMerge = true;
						if (rowSumShow) {
							addCellNum();
						}
						yTr.add(yTh);
						yTr.addAttribute("class", "rl");
					}
				} else {
					addCellNum();
					yTr.add(yTh);
				}
			}
		}
		// 维度的rowspan的值
		for (int i = 0; i < rowspanTH.length; i++) {
			// Each open row header grows by one row per Y key, e.g. A over three rows ends with
			// rowspan 3; subtotal cells are held at 1.
			Element thi = rowspanTH[i];
			Attribute rowspan = thi.attribute("rowspan");
			if (rowspan != null) {
				String vRowSpan = rowspan.getValue();
				rowspan.setValue(String.valueOf(Integer.valueOf(vRowSpan) + 1));
			} else {
				thi.addAttribute("rowspan", String.valueOf(1));
			}
			if (thi.getText().equals("merit_cross_subtotal_flag")) {
				thi.addAttribute("rowspan", String.valueOf(1));
			}
		}
		return yTr;
	}

	private String getFormatDateClass(int i, List<String> allYColumn,
			Map<String, Map<String, String>> pro) {
		// Returns "ftd" when the column's "type" property equals DATE ignoring case, and ""
		// otherwise or when the index is past the list; it serves both axes through the properties
		// passed in.
		String result = "";
		if (i >= allYColumn.size()) {
			return result;
		}
		String columnName = allYColumn.get(i);
		if (pro.get(columnName) != null
				&& pro.get(columnName).get("type") != null
				&& pro.get(columnName).get("type").equalsIgnoreCase("DATE")) {
			result = "ftd";
		}
		return result;
	}

	private void createMeasureHead(Set<DimKey> allX, List<String> allMColumn,
			Element table, int mSize,
			Map<String, Map<String, String>> allM_Name_Type_Mapping, int xSize,
			Element[] xTrHeads, Element firstRowHead, List<String> allYColumn)
			throws OverMaxCellException {
		// Last header row: one alias cell per Y column, then mSize measure names per X key;
		// colIndex restarts at 0 so the numbering matches constructTable's data cells.
		Element trM = getNewTr();
		table.add(trM);
		int colIndex = 0;
		for (int i = 0; i < allYColumn.size(); i++) {
			Element thx = getNewTh();
			thx.addAttribute("class", "ce rh");
			thx.addAttribute("ci", String.valueOf(colIndex));
			Map<String, String> yProperties = dimYProperties.get(allYColumn
					.get(i));
			if (yProperties != null && yProperties.get("alias") != null) {
				thx.setText(yProperties.get("alias"));
			}
			addCellNum();
			trM.add(thx);
			colIndex++;
		}
		trM.addAttribute("class", "lastHead");
		for (int j = 0; j < allX.size(); j++) {
			String colTotalClass = "";
			// The last X key is the column total and gets no names when colSumShow is false.
			if (j == (allX.size() - 1)) {
				colTotalClass = "cl";
				if (!colSumShow) {
					continue;
				}
			}
			for (int k = 0; k < mSize; k++) {
				Element thMj = getNewTh();
				thMj.addAttribute("class", "measure" + k + " " + "ce" + " "
						+ colTotalClass);
				thMj.addAttribute("col", colTotalClass);
				String name = allMColumn.get(k);
				String alias = name;
				Map<String, String> mapTypeAlia = allM_Name_Type_Mapping
						.get(name);
				// The alias falls back to the measure's own name when no mapping or no "alias"
				// entry exists.
				if (mapTypeAlia != null) {
					alias = allM_Name_Type_Mapping.get(name).get("alias");
					if (alias == null) {
						alias = name;
					}
				}
				thMj.setText(alias);
				thMj.addAttribute("ci", String.valueOf(colIndex));
				addCellNum();
				trM.add(thMj);
				// Each measure name also gets an empty, uncounted cell with the same index in the
				// first row, so that row holds one cell per shown column.
				Element firstRowTh = getNewTh();
				firstRowTh.addAttribute("ci", String.valueOf(colIndex));
				firstRowTh.addAttribute("class", "measure" + k + " "
						+ colTotalClass);
				firstRowHead.add(firstRowTh);
				colIndex++;
			}
		}
	}
	
	private Element addCrossCellAndCreatXTr(List<String> allXColumn,
			List<String> allYColumn, Element table, Element[] xHeads,
			Map<String, String> allXAlias, Map<String, String> allYAlias)
			throws OverMaxCellException {
		// The first row holds one empty cell per Y column, followed by one header row per X layer.
		Element firstRowHead = getNewTr();
		firstRowHead.addAttribute("class", "firstRow");
		for (int i = 0; i < allYColumn.size(); i++) {
			Element thx = getNewTh();
			thx.addAttribute("ci", String.valueOf(i));
			firstRowHead.add(thx);
		}
		table.add(firstRowHead);
		Element cross = DocumentHelper.createElement("cross");
		initXCrossCell(allXColumn, allYColumn, table, xHeads, allXAlias, cross);
		return firstRowHead;
	}
	private void initXCrossCell(List<String> allXColumn,
			List<String> allYColumn, Element table, Element[] xHeads,
			Map<String, String> allXAlias, Element cross)
			throws OverMaxCellException {
		// Creates one row per X layer and stores it in xHeads so initXTr can append that layer's
		// cells; only the first row gets the merged title cell, ySize wide and xSize tall.
		boolean thxAdded = false;
		int layerIndex = 0;
		for (int i = 0; i < allXColumn.size(); i++) {
			Element trRowX = getNewTr();
			// 合并后的交叉标题
			if (!thxAdded) {
				Element thx = getNewTh();
				thx.addAttribute("class", "ce mergeTitle");
				thx.addAttribute("colspan", allYColumn.size() + "");
				thx.addAttribute("rowspan", String.valueOf(allXColumn.size()));
				thx.addAttribute("ci", "0");
				addCellNum();
				trRowX.add(thx);
				thxAdded = true;
			}
			// 移到每一行的X轴头上去
			xHeads[layerIndex] = trRowX;
			table.add(trRowX);
			layerIndex++;
		}
	}

	public TreeSet<DimKey> createTreeSet() {
		// Ordering is delegated to DimKey.compareTo; keys that compare equal are kept once.
		return new TreeSet<DimKey>(new Comparator<DimKey>() {
			public int compare(DimKey o1, DimKey o2) {
				return o1.compareTo(o2);
			}
		});
	}

	private double getTotalsInfo(List<String> columnNames, String measureName,
			int[] dim, TempoDataGrid datagrid, String type,
			XYDimNameCodder codder, Map<Integer, TempoDataGrid> subTotalsTotalInfo) {
		// Collects column name to decoded label for each layer up to the first subtotal marker;
		// e.g. Y labels (A, marker) give one key column, so the lookup uses the subtotal grid at
		// index 1 rather than the full total grid.
		Map<String, String> map = new HashMap<String, String>();
		List<String> keys = new ArrayList<String>();
		// 判断一段int型数组中是否包含 小计信息
		Boolean dimContainsRowSub = false;
		Boolean dimContainsColSub = false;

		for (int i = 0; i < dim.length; i++) {
			String value = codder.decodeX(dim[i]);
			if ("Y".equalsIgnoreCase(type)) {
				value = codder.decodeY(dim[i]);
				if (value.equals("merit_cross_subtotal_flag")) {
					dimContainsRowSub = true;
					break;
				}
			}
			if (value.equals("merit_cross_subtotal_flag")) {
				dimContainsColSub = true;
				break;
			}
			map.put(columnNames.get(i), value);
			keys.add(columnNames.get(i));
		}
		if (dimContainsRowSub || dimContainsColSub) {
			return getInfoByDataGrid(subTotalsTotalInfo.get(keys.size()), keys,
					measureName, map);
		}
		return getInfoByDataGrid(datagrid, keys, measureName, map);
	}

	private double getInfoByDataGrid(TempoDataGrid datagrid, List<String> keys,
			String measureName, Map<String, String> map) {
		// Returns the measure of the first row whose key columns match the encoded labels; a row
		// with a null key column is not rejected, and no match, a missing grid or an unparseable
		// value give NaN.
		if (datagrid == null) {
			return Double.NaN;
		}
		for (int i = 0; i < datagrid.size(); i++) {
			TreeMap<String, Object> rows = datagrid.get(i);
			boolean flag = true;
			for (int j = 0; j < keys.size(); j++) {
				String key = keys.get(j);
				if (rows.get(key) != null
						&& !Replacer.encodeString(rows.get(key).toString())
								.equals(map.get(key))) {
					flag = false;
					break;
				}
			}
			if (flag) {
				try {
					return Double.parseDouble(rows.get(measureName).toString());
				} catch (Exception e) {
					return Double.NaN;
				}
			}
		}
		return Double.NaN;
	}

	/**
	 * 获取应当显示交叉表的数据总数
	 * @param dataGrid
	 * @param allXColumn
	 * @param colMaxNum
	 * @return
	 * @throws SQLException
	 */
	public int getDatasIndex(TempoDataGrid dataGrid,
			ArrayList<String> allXColumn, int colMaxNum) throws SQLException {
		// Uses its own codder, so only whether keys are distinct matters, not their values; e.g.
		// with colMaxNum 2 and rows whose X keys are a, b, a, c, it returns 3, the index of the
		// row bringing the third key.
		XYDimNameCodder codder = new XYDimNameCodder();
		List<String> xNumCache = new ArrayList<String>();
		for (int i = 0; i < dataGrid.size(); i++) {
			Map<String, Object> rows = dataGrid.get(i);
			// X处理
			String xNumCacheKey = "";
			for (int xLayerIndex = 0; xLayerIndex < allXColumn.size(); xLayerIndex++) {
				String strV = getXCValueFromRS(rows, xLayerIndex);
				int mapXV = codder.codeX(strV, xLayerIndex);
				xNumCacheKey += mapXV + "-";
			}
			// X长度超出
			if (!xNumCache.contains(xNumCacheKey)) {
				if (xNumCache.size() >= colMaxNum) {
					return i;
				}
				xNumCache.add(xNumCacheKey);
			}
		}
		// All rows fit within the column limit.
		return dataGrid.size();
	}
	
}
