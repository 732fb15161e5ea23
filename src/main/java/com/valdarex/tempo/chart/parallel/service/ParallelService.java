/*
 * Turns a queried data grid into parallel-coordinates chart options: axes, a visual map, one
 * series per legend entry, and the legend list. getData fetches the grid under a row limit.
 * transData then walks it once, row by row and column by column. The first row fixes the measure
 * axes and whether each is numeric or category; dimension columns name each row's series, and
 * measure columns supply its values. The collected values go to the axis, series and visual-map
 * builders, whose maps replace the grid as the result's data.
 */
package com.valdarex.tempo.chart.parallel.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * @Description : 构建平行坐标系图表需要的数据和主题
 */
@Service
public class ParallelService extends ChartBaseService {

    /**
     * transData compares both values to a column's areaType for measures, but to its areaCode for
     * the dimension check.
     */
    private static final String COLUMN_TYPE_MEASURE = "measure";
    private static final String COLUMN_TYPE_DIMENSION = "dimension";

    /**
     * Runs the base grid query with the given limit, then hands the result to cutIfOverLength with
     * a message built from the localized parallel.showMaxData text and the limit; userParams is
     * not read here.
     */
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {

        ChartDataResult result = super.queryDataGrid(chartParams, limit);

        super.cutIfOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("parallel.showMaxData"), limit));

        return result;
    }

    /**
     * 数据处理
     *
     * @param chartParams
     * @param result
     * @return
     */
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {

        Map<String, Object> resData = new HashMap<>();

        TempoDataGrid dataGrid = (TempoDataGrid) result.getData();

        List<SceneColumn> columns = chartParams.getColumns();

        //线条数据
        Map<String, List<Object>> seriesMap = new HashMap<>();
        //表头
        List<String> schemaName = new ArrayList<>();
        List<String> schemaFids = new ArrayList<>();
        //图例数据
        List<String> legendData = new ArrayList<>();
        //数据轴
        Map<String, List<String>> schemaCategory = new HashMap<>();
        //存放所有的表格列的类型
        Map<String, Boolean> columnTypes = new HashMap<>();
        // Counts measure columns and is incremented only while reading the first row, so it ends
        // equal to the number of axes; a null or empty grid leaves it at 0 and passes -1 to
        // getVisualMap.
        int dimension = 0;
        //处理需要的数据
        if (null != dataGrid && dataGrid.size() > 0) {
            int length = dataGrid.size();
            for (int i = 0; i < length; i++) {
                //获取一行数据
                Map<String, Object> dataRows = (Map<String, Object>) dataGrid.get(i);
                List<Object> valueList = new ArrayList<>();
                // When several columns are dimensions, the last one read in column order names the
                // row's series.
                String currentSeriesName = "";
                for (int j = 0; j < columns.size(); j++) {
                    SceneColumn sceneColumn = columns.get(j);

                    String areaCode = sceneColumn.getAreaCode();
                    String aliasName = sceneColumn.getAliasName();
                    String name = getTitle(sceneColumn);
                    // Missing or null cells become the empty string, and every value, numeric or
                    // not, is stored as a string.
                    String value = "";
                    if (null != dataRows.get(aliasName)) {
                        value = dataRows.get(aliasName).toString();
                    }

                    //取第一行作为表头数据
                    if (i == 0 && sceneColumn.getAreaType().equals(COLUMN_TYPE_MEASURE)) {
                        dimension++;
                        schemaName.add(name);
                        schemaFids.add(aliasName);
                        columnTypes.put(name, this.columnsIsNumber(sceneColumn));
                    }
                    //构建需要的数据集
                    if (areaCode.equals(COLUMN_TYPE_DIMENSION)) {
                        currentSeriesName = value;
                        if (!legendData.contains(value) && !"".equals(value.trim())) {
                            legendData.add(value);
                        }
                    } else if (sceneColumn.getAreaType().equals(COLUMN_TYPE_MEASURE)) {
                        valueList.add(value);
                        // Non-numeric measure columns gather their distinct values in first-seen
                        // order, and these become that column's category axis data.
                        if (!columnTypes.get(name)) {
                            List<String> categoryTemp = schemaCategory.get(name);
                            if (categoryTemp == null) {
                                categoryTemp = new ArrayList<>();
                            }
                            if (!categoryTemp.contains(value)) {
                                categoryTemp.add(value);
                            }
                            schemaCategory.put(name, categoryTemp);
                        }
                    }
                }

                // Rows with an empty series name are dropped. Each kept row adds its measure list,
                // in axis order, under its series name. A whitespace-only name is stored, but
                // getSeries never reads it because the legend skips blanks.
                if (!currentSeriesName.equals("")) {
                    List<Object> tempList = seriesMap.get(currentSeriesName);
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                    }
                    tempList.add(valueList);
                    seriesMap.put(currentSeriesName, tempList);
                }
            }
        }
        resData.put("parallelAxis", getParallelAxis(schemaFids, schemaName, schemaCategory,columnTypes));

        // The dimension is the last measure axis, for example 3 measures on axes 0 to 2 give 2.
        resData.put("visualMap", getVisualMap(dimension - 1));

        resData.put("series", getSeries(seriesMap, legendData));

        resData.put("legendData", legendData);

        result.setData(resData);
        return result;
    }

    /**
     * 获取在options中使用的title
     *
     * @param col
     * @return
     */
    private String getTitle(SceneColumn col) {
        // An alias title replaces the title outright; only when there is no alias is a non-blank
        // suffix appended, so title T with suffix (kg) gives T(kg).
        String title = col.getTitle();
        if (col.getAliasTitle() != null && !col.getAliasTitle().trim().equals("")) {
            title = col.getAliasTitle();
        } else if (col.getSuffixTitle() != null && !col.getSuffixTitle().trim().equals("")) {
            title += col.getSuffixTitle();
        }
        return title;
    }

    /**
     * 获取视觉映射
     *
     * @return
     */
    private Map<String, Object> getVisualMap(int dimension) {
        // The colour mapping is fixed; only the mapped dimension index changes between calls.
        Map<String, Object> map = new HashMap<>();
        map.put("show", true);
        map.put("min", 0);
        map.put("max", 150);
        map.put("type", "continuous");
        map.put("dimension", dimension);
        Map<String, Object> inRange = new HashMap<>();
        List<String> color = new ArrayList<>();
        color.add("#d94e5d");
        color.add("#eac736");
        color.add("#d94e5d");
        inRange.put("color", color);
        map.put("inRange", inRange);
        return map;
    }

    /**
     * 获得series
     *
     * @param seriesMap
     * @param legendData
     * @return
     */
    private Object getSeries(Map<String, List<Object>> seriesMap, List<String> legendData) {
        // Emits one series per legend entry, in legend order, taking its rows from seriesMap by
        // name; every series shares the same lineStyle map instance.
        List<Map<String, Object>> series = new ArrayList<>();

        Map<String, Object> lineStyle = this.getLineStyle();

        for (int i = 0; i < legendData.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", legendData.get(i));
            map.put("type", "parallel");
            map.put("lineStyle", lineStyle);
            map.put("data", seriesMap.get(legendData.get(i)));
            series.add(map);
        }
        return series;
    }

    /**
     * 获得parallelAxis
     *
     * @param schemaFids
     * @param schemaName
     * @return
     */
    private Object getParallelAxis(List<String> schemaFids, List<String> schemaName,
                                   Map<String, List<String>> schemaCategory,Map<String, Boolean> columnTypes) {

        // One label-format map is built per call and shared by every axis entry.
        Map<String, Object> fmt = new HashMap<>();
        fmt.put("fillzero", false);
        fmt.put("thousandsplitchar", true);
        fmt.put("fixnumber", 2);
        fmt.put("selfenable", false);

        List<Map<String, Object>> parallelAxis = new ArrayList<>();
        for (int i = 0; i < schemaName.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("dim", i);
            map.put("name", schemaName.get(i));
            map.put("fid", schemaFids.get(i));
            map.put("tempoLabelFmt", fmt);

            // Non-numeric columns become category axes that list their collected values; numeric
            // ones carry no type key. The dim value i matches the index of that measure in each
            // series row.
            if (!columnTypes.get(schemaName.get(i))) {
                map.put("type", "category");
                map.put("data", schemaCategory.get(schemaName.get(i)));
            }

            parallelAxis.add(map);
        }

        return parallelAxis;
    }

    /**
     * 计算列是否为数字
     *
     * @param sceneColumn
     * @return
     */
    private Boolean columnsIsNumber(SceneColumn sceneColumn) {
        // Returns false only for STRING or DATE columns whose expression has a type other than
        // AGG, compared case-insensitively. A null column, a null type, any other type, or an
        // expression with no type or with type agg counts as numeric.
        Boolean flag = true;
        if (null == sceneColumn) {
            return true;
        }
        String type = sceneColumn.getType();
        if (null == type) {
            flag = true;
        } else if (type.equals("STRING") || type.equals("DATE")) {
            Map<String, Object> exp = sceneColumn.getExpression();
            if (exp != null && exp.get("type") != null && !exp.get("type").toString().equalsIgnoreCase("AGG")) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 设置线条样式
     *
     * @return
     */
    private Map<String, Object> getLineStyle() {
        Map<String, Object> lineStyle = new HashMap<>();
        Map<String, Object> normal = new HashMap<>();
        normal.put("width", 1);
        normal.put("opacity", 0.5);
        lineStyle.put("normal", normal);
        return lineStyle;
    }
}
