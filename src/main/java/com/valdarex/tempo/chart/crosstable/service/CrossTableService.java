/*
 * Builds the data for a cross (pivot) table chart. getData queries the grid one row past the
 * display cap so the inherited cutIfOverLength can add a truncation notice. transData then expands
 * date-filter title mappings, appends subtotal rows through buildCrossSubInfo, and reshapes the
 * grid with CrossTableUtil.dealRowCol. getCtbByParams runs extra aggregate queries for totals,
 * subtotals and row-by-column subtotals, and hands them to CrossTableBuilder, whose HTML output
 * becomes the result data. Every sub-query works by overwriting chartParams columns with
 * setColumns, so the column list must be restored before it is read again, as transData does
 * before calling getCtbByParams.
 */
package com.valdarex.tempo.chart.crosstable.service;

import com.valdarex.tempo.bean.ExecuteProcessBean;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.crosstable.util.CrossTableBuilder;
import com.valdarex.tempo.chart.crosstable.util.CrossTableUtil;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "crosstableService"; queryDataGrid, getDsModel, cutIfOverLength
 * and fmtMsg come from ChartBaseService.
 */
@Service("crosstableService")
public class CrossTableService extends ChartBaseService {

    /**
     * The row cap defaults to 1000 and is replaced by pageNum only when udfDataPointShow is true;
     * any failure here, such as userParams not being a Map or pageNum missing or not numeric,
     * falls into the empty catch and keeps 1000.
     */
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        int maxDataNum = 1000;
        try {
            Map<String, Object> map = (Map<String, Object>) userParams;
            if (map.get("udfDataPointShow") != null && Boolean.valueOf(map.get("udfDataPointShow").toString())) {
                // Example: udfDataPointShow "true" and pageNum "200" give a cap of 200, so the
                // query below asks for 201 rows.
                maxDataNum = Integer.parseInt(map.get("pageNum").toString());
            }
        } catch (Exception e) {
        }
        limit.setMaxIndex(maxDataNum + 1); // 多查一条，用于判断是否超出最大条数并给出截断提示
        ChartDataResult result = super.queryDataGrid(chartParams, limit);
        // The limit is set back to the real cap before trimming, so cutIfOverLength compares the
        // fetched rows (up to 1001 by default) against 1000 rather than 1001.
        limit.setMaxIndex(maxDataNum);
        if (result.isError()) {
            return result;
        }
        try {
            // The notice text comes from the crosstable.showMaxData message formatted with the
            // limit; an exception while trimming is swallowed and the query result is still
            // returned.
            cutIfOverLength(result, limit, fmtMsg(I18nUtils.getMessage("crosstable.showMaxData"), limit));
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 根据aliasName查找targetcolumn
     * 
     * @param allColumns
     * @param key
     * @return
     */
    private SceneColumn getTargetColumn(List<SceneColumn> allColumns, String key) {
        // Linear scan returning the first column whose alias equals key, or null when none
        // matches; the caller then keeps ascending order.
        for (SceneColumn sceneColumn : allColumns) {
            if (key.equals(sceneColumn.getAliasName())) {
                return sceneColumn;
            }
        }
        return null;
    }

    /**
     * Turns the raw grid held in res into the page map that replaces res data. The steps must run
     * in this order: title expansion, subtotal rows, row/column conversion, then table building,
     * because each step consumes the grid produced by the one before. An error result comes back
     * unchanged.
     */
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult res, Object userParams,
            ChartLimitBean limit) {

        if (res.isError()) {
            return res;
        }
        List<SceneColumn> allColumns = chartParams.getColumns();
        Map<String, Object> param = (Map<String, Object>) userParams;
        Boolean rowSubtotal = CrossTableUtil.getBooleanValue("rowSubtotal", param);
        Boolean colSubtotal = CrossTableUtil.getBooleanValue("colSubtotal", param);
        // The grid may be null; both the expansion loop and the empty check below allow for that.
        TempoDataGrid df = (TempoDataGrid) res.getData();
        // dateFilter维度的标题转换
        TempoDataGrid tempDf = new TempoDataGrid();
        // Once any cell value finds titles, the whole grid is replaced by tempDf, which holds only
        // the copies built in this loop.
        boolean isNeedDealTitle = false;
        boolean isSortByASC = true;
        if (df != null && df.size() > 0) {
            // Each cell is tested against every column. A column matches when the cell key starts
            // with the column name, so key "date_1" matches column "date", and more than one
            // column can match the same key.
            for (TreeMap<String, Object> treemap : df) {
                for (Map.Entry<String, Object> c : treemap.entrySet()) { // 遍历每一行中的每一列
                    String key = c.getKey();
                    // 数据行时，判断列是否是dateFilterValuemapping的标题
                    for (SceneColumn column : allColumns) {
                        String name = column.getName();
                        Map<String, Object> expression = column.getExpression();
                        if (key.startsWith(name) && expression != null
                                && expression.get("dateFilterValueMapping") != null) {

                            // Reset for each matching column so that the order chosen for one
                            // column does not carry over to the next.
                            isSortByASC = true;
                            // The sort order is read from the column whose alias equals the cell
                            // key, which need not be the column matched by name prefix above.
                            SceneColumn targetColumn = getTargetColumn(allColumns, key);
                            if (targetColumn != null && targetColumn.getExpression() != null
                                    && targetColumn.getExpression().get("order") != null) {
                                Map<String, Object> targetExpression = targetColumn.getExpression();
                                Map<String, Object> order = (Map<String, Object>) targetExpression.get("order");
                                String type = (String) order.get("type");
                                // Only the exact string "DESC" switches to descending; a missing
                                // order or any other type keeps ascending.
                                if ("DESC".equals(type)) {
                                    isSortByASC = false;
                                }
                            }

                            // The mapping is keyed by cell value, and each entry's "title" becomes
                            // a new cell value.
                            Map<String, List<Map<String, Object>>> filterMapping = (Map<String, List<Map<String, Object>>>) expression
                                    .get("dateFilterValueMapping");
                            // continue moves to the next column, not the next cell.
                            if (filterMapping == null || filterMapping.isEmpty()) {
                                continue;
                            }
                            // The cell value itself is the lookup key, so it must equal a mapping
                            // key, for example a String date value.
                            List<Map<String, Object>> values = filterMapping.get(c.getValue());
                            if (values != null && values.size() > 0) {
                                isNeedDealTitle = true;

                                // Each title yields its own row copy. With titles [A, B, C],
                                // ascending adds rows A, B, C, and descending adds C first, then
                                // A, B.
                                if (isSortByASC) {
                                    String title = (String) values.get(0).get("title");
                                    // Copying the original row keeps every other column unchanged;
                                    // only the matched key gets the title.
                                    TreeMap<String, Object> newMap = new TreeMap<String, Object>(treemap);
                                    newMap.put(key, title);
                                    tempDf.add(newMap);

                                    for (int i = 1; i < values.size(); i++) {
                                        String itemTitle = (String) values.get(i).get("title");
                                        TreeMap<String, Object> itemNewMap = new TreeMap<String, Object>(treemap);
                                        itemNewMap.put(key, itemTitle);
                                        tempDf.add(itemNewMap);
                                    }

                                } else {

                                    String title = (String) values.get(values.size() - 1).get("title");
                                    TreeMap<String, Object> newMap = new TreeMap<String, Object>(treemap);
                                    newMap.put(key, title);
                                    tempDf.add(newMap);

                                    for (int i = 0; i < values.size() - 1; i++) {
                                        String itemTitle = (String) values.get(i).get("title");
                                        TreeMap<String, Object> itemNewMap = new TreeMap<String, Object>(treemap);
                                        itemNewMap.put(key, itemTitle);
                                        tempDf.add(itemNewMap);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // The grid is replaced only when at least one cell value mapped to a non-empty title list.
        if (isNeedDealTitle) {
            df = tempDf;
        }

        // This map becomes the result data; htmlPage carries either the built table or a marker
        // such as "emptydata" or "false", and dealRowCol may add further entries.
        Map<String, Object> map = new HashMap<String, Object>();
        if (df == null || df.size() == 0) {
            map.put("htmlPage", "emptydata");
            res.setData(map);
            return res;
        }
        // A non-empty list means rows and columns are converted; in that case no subtotal rows are
        // added here and no totals are queried in getCtbByParams.
        List<Map<String, String>> numberRowList = CrossTableUtil.needToConvertColRow(chartParams);
        // 加入汇总
        if (numberRowList.size() == 0) {
            // Appends subtotal rows to df and leaves chartParams columns set to the last
            // sub-query's list.
            buildCrossSubInfo(chartParams, df, "merit_cross_subtotal_flag", rowSubtotal, colSubtotal, res);
        }
        df = CrossTableUtil.dealRowCol(chartParams, df, map, numberRowList);

        // Restores the full column list, because getCtbByParams classifies columns from
        // chartParams.getColumns().
        chartParams.setColumns(allColumns);
        Boolean colSumShow = CrossTableUtil.getBooleanValue("colSum", param);
        Boolean rowSumShow = CrossTableUtil.getBooleanValue("rowSum", param);
        // 获取相应的ctble里的参数
        CrossTableBuilder ctb = getCtbByParams(chartParams, allColumns, rowSubtotal, colSubtotal, numberRowList,
                colSumShow, rowSumShow, res);
        // getCtbByParams returns null only when chartParams has no columns.
        if (ctb == null) {
            map.put("htmlPage", "false");
        } else {
            try {
                // Both size arguments are Integer.MAX_VALUE, so no smaller bound is passed from
                // here; the row cap was applied in getData.
                Map<String, String> result = ctb.buildChartXMl(df, Integer.MAX_VALUE, Integer.MAX_VALUE, colSumShow,
                        rowSumShow);
                map.put("htmlPage", result.get("htmlPage"));
                map.put("overMaxColumn", result.get("overMaxColumn"));
            } catch (Exception e) {
                map.put("htmlPage", "false");
                map.put("overMaxColumn", false);
                res.setMsg(e.getMessage());
                res.setType("error");
                e.printStackTrace();
            }
        }
        res.setData(map);
        return res;
    }

    /**
     * Sorts the columns into X (col area), Y (row area, non-measure) and M (measure area) lists
     * with their titles and properties. Unless a row/column conversion is needed, it then queries
     * grand totals and subtotals, and passes everything to a new CrossTableBuilder. Afterwards
     * chartParams columns are left at the last sub-query's list.
     */
    public CrossTableBuilder getCtbByParams(ChartParams chartParams, List<SceneColumn> allColumns, Boolean rowSubtotal,
            Boolean colSubtotal, List<Map<String, String>> numberRowList, Boolean colSumShow, Boolean rowSumShow,
            ChartDataResult res) {
        List<SceneColumn> columns = chartParams.getColumns();
        if (columns == null || columns.size() == 0) {
            return null;
        }
        DataSourceModel dataSource = getDsModel(chartParams);
        // 把维度和指标筛选出来
        ArrayList<String> allXColumn = new ArrayList<String>();
        ArrayList<String> allYColumn = new ArrayList<String>();
        ArrayList<String> allMColumn = new ArrayList<String>();
        Map<String, Map<String, String>> allM_Name_Type_Mapping = new HashMap<String, Map<String, String>>();
        Map<String, String> allXAlias = new HashMap<String, String>();
        Map<String, String> allYAlias = new HashMap<String, String>();

        Map<String, Map<String, String>> dimXProperties = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> dimYProperties = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> measureProperties = new HashMap<String, Map<String, String>>();
        List<String> aliasNames = new ArrayList<String>();

        // A column whose area is none of col, row (non-measure) or measure takes no part in X, Y
        // or M. Measures with a calculateType are collected in aliasNames so their values can be
        // blanked in the total grids.
        for (int i = 0; i < columns.size(); i++) {
            SceneColumn col = columns.get(i);
            String aliasName = col.getAliasName();
            String title = CrossTableUtil.getTitleName(col);
            if (col.getAreaCode().equals("col")) {
                allXColumn.add(aliasName);
                allXAlias.put(aliasName, title);
                dimXProperties.put(aliasName, getPro(col, false));
            } else if (col.getAreaCode().equals("row") && !col.getAreaType().equalsIgnoreCase("measure")) {
                allYColumn.add(aliasName);
                allYAlias.put(aliasName, title);
                dimYProperties.put(aliasName, getPro(col, false));
            } else if (col.getAreaCode().equals("measure")) {
                allMColumn.add(aliasName);
                // Two separate but equal property maps are built, one for each argument the
                // builder receives.
                allM_Name_Type_Mapping.put(aliasName, getPro(col, true));
                measureProperties.put(aliasName, getPro(col, true));

                Map<String, Object> exp = col.getExpression();
                if (exp != null && exp.get("calculateType") != null) {
                    aliasNames.add(col.getAliasName());
                }
            }
        }
        // 如果需要行列转换，则添加相应的-1 维度和 “数值”指标
        if (numberRowList.size() > 0) {
            SceneColumn visMeasure = CrossTableUtil.getVisualMeasure();
            allMColumn.add(visMeasure.getAliasName());
            allM_Name_Type_Mapping.put(visMeasure.getAliasName(), getPro(visMeasure, true));
            measureProperties.put(visMeasure.getAliasName(), getPro(visMeasure, true));
            SceneColumn visRow = CrossTableUtil.getVisualRow();
            allYColumn.add(visRow.getAliasName());
            allYAlias.put(visRow.getAliasName(), visRow.getAliasTitle());
            dimYProperties.put(visRow.getAliasName(), getPro(visRow, false));

        }
        // Outside the col and row dimensions, any column whose area type is measure or filter goes
        // into both lists, so every total query keeps the measures and filters.
        List<SceneColumn> colColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> rowColumns = new ArrayList<SceneColumn>();
        for (int i = 0; i < allColumns.size(); i++) {
            SceneColumn col = allColumns.get(i);
            if (col.getAreaCode().equalsIgnoreCase("col")) {
                colColumns.add(col);
            } else if (col.getAreaCode().equalsIgnoreCase("row")
                    && !col.getAreaType().equalsIgnoreCase("measure")) {
                rowColumns.add(col);
            } else {
                if (col.getAreaType().equalsIgnoreCase("measure")
                        || col.getAreaType().equalsIgnoreCase("filter")) {
                    rowColumns.add(col);
                    colColumns.add(col);
                }
            }
        }

        TempoDataGrid colTotalInfo = new TempoDataGrid();// 所有行的总计
        TempoDataGrid rowTotalInfo = new TempoDataGrid();// 行上的总计
        // Keyed by subtotal level: 0 holds the row-by-column grand total, and 1 to n-1 hold the
        // cumulative dimension levels.
        Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo = new HashMap<Integer, TempoDataGrid>();
        Map<Integer, TempoDataGrid> colSubTotalsTotalInfo = new HashMap<Integer, TempoDataGrid>();
        // Stays null when conversion is needed.
        Map<String, TempoDataGrid> subsubInfo = null;

        if (numberRowList.size() == 0) {// 需要行列转换时不计算汇总
            // 获取所有行的总计 行不需要分行分组,列是交叉，没有行的列
            chartParams.setColumns(colColumns);
            if (rowSumShow) {
                colTotalInfo = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource).getData();
                res.addProccess(colTotalInfo.getProcess());
                // Nulls the calculated measures in the total rows.
                dealAccDf(colTotalInfo, aliasNames);
            }

            // 获取行上的总计 列不需要分列分组,行是交叉，没有列的行
            chartParams.setColumns(rowColumns);
            if (colSumShow) {
                rowTotalInfo = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource).getData();
                res.addProccess(rowTotalInfo.getProcess());
                dealAccDf(rowTotalInfo, aliasNames);
            }

            if (colSumShow && rowSumShow) {
                // With totalCross true, the flag is ignored and a single query, grouped only by
                // measures and filters, is stored under key 0.
                rowSubTotalsTotalInfo.putAll(getSubTotalTotalInfo(chartParams, dataSource, allColumns, rowSubtotal,
                        "row", "col", aliasNames, true, res));
            }
            if (colSumShow && rowSubtotal) {
                // putAll merges levels 1 and up into the same map that may already hold key 0; an
                // empty map is returned when subtotals do not apply.
                rowSubTotalsTotalInfo.putAll(getSubTotalTotalInfo(chartParams, dataSource, allColumns, rowSubtotal,
                        "row", "col", aliasNames, false, res));
            }
            if (rowSumShow && colSubtotal) {
                // Column subtotal levels are fetched only when row sums are shown as well.
                colSubTotalsTotalInfo = getSubTotalTotalInfo(chartParams, dataSource, allColumns, colSubtotal, "col",
                        "row", aliasNames, false, res);
            }

            // Returns null unless both subtotal flags are on and each side has at least two
            // dimensions.
            subsubInfo = getSubSubInfo(chartParams, dataSource, allColumns, colSubtotal, rowSubtotal, aliasNames, res);
        }
        // 调用表格构建类
        CrossTableBuilder ctb = new CrossTableBuilder(allXColumn, allYColumn, allMColumn, allM_Name_Type_Mapping,
                allXAlias, allYAlias, dimXProperties, dimYProperties, measureProperties, colTotalInfo, rowTotalInfo,
                rowSubTotalsTotalInfo, colSubTotalsTotalInfo, subsubInfo);
        return ctb;
    }

    /**
     * Queries the crossing of row and column subtotal levels. The key "i:j" groups by the first i
     * row dimensions and the first j column dimensions, together with every non-dimension column.
     * With rows R1, R2, R3 and columns C1, C2, this runs four queries: "1:1" [R1, C1] and "2:1"
     * [R1, R2, C1], then "1:2" and "2:2" with C2 added as well.
     */
    private Map<String, TempoDataGrid> getSubSubInfo(ChartParams chartParams, DataSourceModel dataSource,
            List<SceneColumn> allColumns, Boolean colSubtotal, Boolean rowSubtotal, List<String> aliasNames,
            ChartDataResult res) {
        List<SceneColumn> colColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> rowColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> otherColumns = new ArrayList<SceneColumn>();
        for (int i = 0; i < allColumns.size(); i++) {
            SceneColumn col = allColumns.get(i);
            if (col.getAreaCode().equalsIgnoreCase("col")) {
                colColumns.add(col);
            } else if (col.getAreaCode().equalsIgnoreCase("row")
                    && !col.getAreaType().equalsIgnoreCase("measure")) {
                rowColumns.add(col);
            } else {
                otherColumns.add(col);
            }
        }
        // The deepest dimension on each side is never queried here, so fewer than two dimensions
        // leaves nothing to compute.
        if (!rowSubtotal || rowColumns.size() < 2) {
            return null;
        }
        if (!colSubtotal || colColumns.size() < 2) {
            return null;
        }
        List<SceneColumn> subColumns = new ArrayList<SceneColumn>();
        subColumns.addAll(otherColumns);
        List<SceneColumn> tempColumns = new ArrayList<SceneColumn>();
        tempColumns.addAll(otherColumns);
        Map<String, TempoDataGrid> map = new HashMap<String, TempoDataGrid>();
        for (int i = 0; i < rowColumns.size() - 1; i++) {
            subColumns.add(rowColumns.get(i));
            tempColumns.add(rowColumns.get(i));
            // subColumns gains one more column dimension per j, so level j includes C1 through Cj.
            for (int j = 0; j < colColumns.size() - 1; j++) {
                subColumns.add(colColumns.get(j));
                chartParams.setColumns(subColumns);// 更新列上的参数,最下级维度已经包含在里面,无需更新
                TempoDataGrid tempDf = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource)
                        .getData();
                res.addProccess(tempDf.getProcess());
                dealAccDf(tempDf, aliasNames);
                map.put((i + 1) + ":" + (j + 1), tempDf);
            }
            // 到第二级维度的时候
            subColumns = new ArrayList<SceneColumn>();
            subColumns.addAll(tempColumns);

        }

        return map;
    }

    /**
     * 获取汇总的总计数据
     * 
     * @param areaCode
     *            如果是行汇总 areaCode为row
     * @param notContainsCode
     *            如果是行汇总 notContainsCode为col
     */
    private Map<Integer, TempoDataGrid> getSubTotalTotalInfo(ChartParams chartParams, DataSourceModel dataSource,
            List<SceneColumn> allColumns, Boolean flag, String areaCode, String notContainsCode,
            List<String> aliasNames, Boolean totalCross, ChartDataResult res) {
        // The columns split into dimensions of areaCode and others. Row-area measures are tested
        // first so they stay as others and are never taken as row dimensions, and columns of
        // notContainsCode are dropped. Without totalCross, level k groups by others plus the first
        // k dimensions, so dimensions [D1, D2, D3] give key 1 [D1] and key 2 [D1, D2].
        Map<Integer, TempoDataGrid> map = new HashMap<Integer, TempoDataGrid>();
        List<SceneColumn> dimColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> otherColumns = new ArrayList<SceneColumn>();
        for (int i = 0; i < allColumns.size(); i++) {
            SceneColumn col = allColumns.get(i);
            if (col.getAreaCode().equals("row") && col.getAreaType().equals("measure")) {
                otherColumns.add(col);
            } else if (col.getAreaCode().equalsIgnoreCase(areaCode)) {
                dimColumns.add(col);
            } else if (!col.getAreaCode().equalsIgnoreCase(notContainsCode)) {
                otherColumns.add(col);
            }
        }
        List<SceneColumn> tempColumns = new ArrayList<SceneColumn>();
        tempColumns.addAll(otherColumns);
        chartParams.setColumns(tempColumns);
        if (totalCross) {
            TempoDataGrid df = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource).getData();
            res.addProccess(df.getProcess());
            dealAccDf(df, aliasNames);
            map.put(0, df);
            return map;
        }
        // Returns an empty map rather than null so that putAll in the caller works.
        if (!flag || dimColumns.size() < 2) {
            return map;
        }
        for (int i = 0; i < dimColumns.size() - 1; i++) {
            tempColumns.add(dimColumns.get(i));
            chartParams.setColumns(tempColumns);// 更新列上的参数,最下级维度已经包含在里面,无需更新
            TempoDataGrid tempDf = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource)
                    .getData();
            res.addProccess(tempDf.getProcess());
            dealAccDf(tempDf, aliasNames);
            map.put(i + 1, tempDf);
        }
        return map;
    }

    /**
     * 封装属性到Map中
     * 
     * @param col
     * @param isMeasure
     * @return
     */
    private Map<String, String> getPro(SceneColumn col, Boolean isMeasure) {
        // Only alias name, type and title are stored, for both dimensions and measures.
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", col.getAliasName());
        map.put("type", col.getType());
        map.put("alias", CrossTableUtil.getTitleName(col));
        return map;
    }

    /**
     * Appends subtotal rows straight into dataGrid. Rows use the col columns as the fixed side and
     * the row dimensions as levels; the col subtotals swap the two. Only measure-area columns and
     * filter-type columns are kept as others, and res may be null, in which case the process
     * records are not kept.
     */
    public void buildCrossSubInfo(ChartParams chartParams, TempoDataGrid dataGrid, String meritCrossSubtotalFlag,
            Boolean rowSubtotal, Boolean colSubtotal, ChartDataResult res) {
        List<SceneColumn> columns = chartParams.getColumns();
        List<SceneColumn> colColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> rowColumns = new ArrayList<SceneColumn>();
        List<SceneColumn> otherColumns = new ArrayList<SceneColumn>();
        List<String> aliasNames = new ArrayList<String>();

        for (int i = 0; i < columns.size(); i++) {
            SceneColumn col = columns.get(i);
            if (col.getAreaCode().equalsIgnoreCase("col")) {
                colColumns.add(col);
            } else if (col.getAreaCode().equalsIgnoreCase("row")
                    && !col.getAreaType().equalsIgnoreCase("measure")) {
                rowColumns.add(col);
            } else if (col.getAreaCode().equalsIgnoreCase("measure")) {
                otherColumns.add(col);
                Map<String, Object> exp = col.getExpression();
                if (exp != null && exp.get("calculateType") != null) {
                    aliasNames.add(col.getAliasName());
                }
            } else if (col.getAreaType().equalsIgnoreCase("filter")) {
                otherColumns.add(col);
            }
        }

        // 需要加入上下汇总
        List<ExecuteProcessBean> rowProcessList = addSubinfo(chartParams, dataGrid, meritCrossSubtotalFlag, rowSubtotal,
                colColumns, rowColumns, otherColumns, aliasNames);
        // addSubinfo returns null when subtotals are off, so both checks are needed before adding.
        if (res != null && rowProcessList != null && rowProcessList.size() > 0) {
            res.getProcessList().addAll(rowProcessList);
        }
        // 需要加入左右汇总
        List<ExecuteProcessBean> colProcessList = addSubinfo(chartParams, dataGrid, meritCrossSubtotalFlag, colSubtotal,
                rowColumns, colColumns, otherColumns, aliasNames);
        if (res != null && colProcessList != null && colProcessList.size() > 0) {
            res.getProcessList().addAll(colProcessList);
        }
    }

    /**
     * 查询各级小计数据并追加到dataGrid中
     */
    private List<ExecuteProcessBean> addSubinfo(ChartParams chartParams, TempoDataGrid dataGrid,
            String meritCrossSubtotalFlag, Boolean flag, List<SceneColumn> relationColumns,
            List<SceneColumn> dimColumns, List<SceneColumn> otherColumns, List<String> aliasNames) {
        // Level i groups by others, the fixed side, and the first i+1 dimensions. With row
        // dimensions R1, R2, R3 and column C1, it queries [C1, R1] and [C1, R1, R2]. In each
        // result, null dimension cells (for example R2 and R3 at the first level) are set to the
        // subtotal flag, and the rows are added after the existing grid rows.
        if (dimColumns.size() < 2 || !flag) {
            return null;
        }
        List<ExecuteProcessBean> processList = new ArrayList<ExecuteProcessBean>();
        DataSourceModel dataSource = getDsModel(chartParams);
        List<SceneColumn> tempColumns = new ArrayList<SceneColumn>();
        tempColumns.addAll(otherColumns);
        tempColumns.addAll(relationColumns);
        for (int i = 0; i < dimColumns.size() - 1; i++) {
            tempColumns.add(dimColumns.get(i));
            chartParams.setColumns(tempColumns);// 更新列上的参数,最下级维度已经包含在里面,无需更新
            TempoDataGrid tempDf = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource)
                    .getData();
            processList.add(tempDf.getProcess());
            // Filling runs before blanking and appending, so the added rows carry the flag marker
            // in their collapsed dimension cells.
            fillCrossSubName(tempDf, dimColumns, meritCrossSubtotalFlag);
            dealAccDf(tempDf, aliasNames);
            dataGrid.addAll(tempDf);
        }
        return processList;
    }

    /**
     * 将带计算类型的指标值置为空
     */
    private static void dealAccDf(TempoDataGrid df, List<String> aliasNames) {
        // Returns early when there are no calculated measures or the grid is null or empty.
        // Otherwise it puts a null under each alias in every row, adding the key if the row lacked
        // it.
        if (aliasNames.size() == 0) {
            return;
        }
        if (df == null || df.size() == 0) {
            return;
        }
        for (int i = 0; i < df.size(); i++) {
            TreeMap<String, Object> row = df.get(i);
            for (int j = 0; j < aliasNames.size(); j++) {
                row.put(aliasNames.get(j), null);
            }
        }
    }

    /**
     * Sets each listed dimension cell that is null or absent to the flag. A row {R1: "East"} with
     * dimensions R1, R2 becomes {R1: "East", R2: flag}, because TreeMap get returns null for a
     * missing key.
     */
    private void fillCrossSubName(TempoDataGrid tempDf, List<SceneColumn> cols, String meritCrossSubtotalFlag) {
        for (int i = 0; i < tempDf.size(); i++) {
            TreeMap<String, Object> rowData = tempDf.get(i);
            for (int j = 0; j < cols.size(); j++) {
                if (rowData.get(cols.get(j).getAliasName()) == null) {
                    tempDf.get(i).put(cols.get(j).getAliasName(), meritCrossSubtotalFlag);
                }
            }
        }
    }
}
