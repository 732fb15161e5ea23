/*
 * Builds chord-chart input from query rows: getData runs the capped query, and transData turns
 * each row's source, target and value cells into nodes, links and a category list. addToDatas
 * merges nodes by name, with dealDataValue combining values by the series aggregation while
 * symbolSize keeps a running total of positive values. dataNameList records which names already
 * have a node, and its index becomes each node's category. setAllSymbolSize then rescales those
 * totals onto 10 to 50 and hides labels of nodes with no positive total.
 */
package com.valdarex.tempo.chart.chord.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChordService extends ChartBaseService {

    @Autowired
    private IPermissionService permSerivce;

    /**
     * Area codes matched against each column's getAreaCode to decide which column supplies the
     * aggregation and each row's value, source and target.
     */
    private static final String COLUMN_TYPE_SERIES = "series";
    private static final String COLUMN_TYPE_SOURCE = "source";
    private static final String COLUMN_TYPE_TARGET = "target";
    private static final Double MINSYMBOLSIZE = 10.0;
    private static final Double MAXSYMBOLSIZE = 50.0;

    /**
     * Runs the query with the given cap, then trims the result through cutIfOverLength, passing
     * the localized chord.showMaxData message formatted with the cap.
     */
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = super.queryDataGrid(chartParams, limit);
        super.cutIfOverLength(result, limit,
                fmtMsg(I18nUtils.getMessage("chord.showMaxData"), limit));
        return result;
    }

    /**
     * @param result 返回结果
     * @return com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult
     * @Description transData 和弦图数据准备
     */
    public ChartDataResult transData(ChartParams chartParams,
            ChartDataResult result) {
        Map<String, Object> map = new HashMap<>();
        // The result must still hold the query's TempoDataGrid; its data is replaced by a plain
        // map at the end, so a second transData call on one result fails at this cast.
        TempoDataGrid dataGrid = (TempoDataGrid) result.getData(); //行

        List<SceneColumn> columns = chartParams.getColumns();
        int length = dataGrid.size();
        List<Map<String, Object>> datas = new ArrayList();
        List<Map<String, Object>> links = new ArrayList();

        String aggType = "SUM";

        // Only the first series column gives the aggregation; an agg name that dealDataValue does
        // not list leaves merged node values at their first value.
        for (SceneColumn sceneColumn : columns) {
            String areaCode = sceneColumn.getAreaCode();
            if (areaCode.equals(COLUMN_TYPE_SERIES)) {
                Map<String, Object> temp = (Map) sceneColumn.getExpression().get("options");
                aggType = (String) temp.get("agg");
                break;
            }
        }

        // Stays null for an empty grid, so categories is then null while data and links are empty
        // lists.
        List<String> dataNameList = null;
        if (length > 0) {
            // One label map is shared by every new node; hidden nodes later get their own map
            // rather than having this one changed.
            Map<String, Object> dataLabel = getDataLabel(true);
            dataNameList = new ArrayList();
            for (int i = 0; i < length; i++) {
                Map<String, Object> dataRows = (Map) dataGrid.get(i); //行
                String source = "";
                String target = "";
                // Defaults apply when a cell is missing: with no series cell a row counts as 1,
                // and a missing name becomes an empty-string node.
                String value = "1";
                // If several columns share an area code, the last non-null cell in column order
                // wins.
                for (SceneColumn sceneColumn : columns) {
                    String areaCode = sceneColumn.getAreaCode();
                    String name = sceneColumn.getAliasName();
                    if (null == dataRows.get(name)) {
                        continue;
                    }
                    if (areaCode.equals(COLUMN_TYPE_SOURCE)) {
                        source = dataRows.get(name).toString();
                        continue;
                    }
                    if (areaCode.equals(COLUMN_TYPE_TARGET)) {
                        target = dataRows.get(name).toString();
                        continue;
                    }
                    if (areaCode.equals(COLUMN_TYPE_SERIES)) {
                        value = dataRows.get(name).toString();
                        continue;
                    }
                }
                datas = addToDatas(datas, source, target, value, dataLabel, aggType, dataNameList);
                // Each row adds its own link, so repeated source and target pairs give several
                // links rather than one.
                links = addToLinks(links, source, target);
            }
        }
        // setAllSymbolSize returns a new list that leaves out any node whose symbolSize cannot be
        // parsed.
        map.put("data", setAllSymbolSize(datas));
        map.put("links", links);
        map.put("categories", dataNameList);
        result.setData(map);
        return result;
    }

    /**
     * First pass finds the smallest and largest parseable symbolSize, counting the -1 marker of
     * non-positive nodes (sizes 5, -1, 10 give min -1, max 10); second pass hides labels at or
     * below zero and rescales the rest.
     */
    private List<Map<String, Object>> setAllSymbolSize(List<Map<String, Object>> datas) {
        List<Map<String, Object>> newData = new ArrayList<>();
        Double maxValue = null;
        Double minValue = null;
        for (Map<String, Object> map : datas) {
            try {
                Double size = Double.parseDouble(map.get("symbolSize").toString());
                if (maxValue == null) {
                    maxValue = size;
                    minValue = size;
                    continue;
                }
                if (size > maxValue) {
                    maxValue = size;
                    continue;
                }
                if (size < minValue) {
                    minValue = size;
                    continue;
                }
            } catch (Exception e) {
            }
        }
        for (Map<String, Object> map : datas) {
            try {
                Double size = Double.parseDouble(map.get("symbolSize").toString());
                // Nodes at or below zero keep their size and only lose their label.
                if (size <= 0) {
                    //如果大小不大于0则隐藏标签
                    map.put("label", getDataLabel(false));
                } else {
                    //重新设置大小
                    map.put("symbolSize", getNodeSymbolSize(size, maxValue, minValue));
                }
                newData.add(map);
            } catch (Exception e) {
            }
        }

        return newData;
    }


    private Double getNodeSymbolSize(Double size, Double maxValue, Double minValue) {
        // Linear map of size from [minValue, maxValue] onto [10, 50]; e.g. min 2, max 10, size 6
        // gives 4*40/8+10 = 30.
        // When every node shares the same size there is no range to scale against.
        if (maxValue.equals(minValue)) {
            return MAXSYMBOLSIZE;
        }
        // The -1 marker of hidden nodes can be the minimum, lifting positive nodes off the bottom:
        // min -1, max 9, size 4 gives 5*40/10+10 = 30.
        Double symbolSize = (size - minValue) * (MAXSYMBOLSIZE - MINSYMBOLSIZE) / (maxValue - minValue) + MINSYMBOLSIZE;
        return symbolSize;
    }

    /**
     * @param links  存储信息点链接的list
     * @param source 来源
     * @param target 目标
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @Description addToLinks 添加点的链接
     */
    private List<Map<String, Object>> addToLinks(List<Map<String, Object>> links, String source, String target) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("source", source);
        temp.put("target", target);
        // The id is the list size before adding, so links are numbered 0, 1, 2 in row order.
        temp.put("id", links.size());
        links.add(temp);
        return links;
    }

    /**
     * @param datas       存储信息点的list
     * @param source      来源
     * @param target      目标
     * @param value       值
     * @param dataLabel   标签
     * @param aggType     分组类型
     * @param dataNameList 对应的list列表
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     * @Description addToDatas 添加信息点
     */
    private List<Map<String, Object>> addToDatas(List<Map<String, Object>> datas, String source, String target, String value, Map<String, Object> dataLabel, String aggType, List<String> dataNameList) {
        // Only nodes already named source or target are updated; when source and target are the
        // same name, the node is handled once, as source.
        if (dataNameList.contains(source) || dataNameList.contains(target)) {
            for (int i = 0; i < datas.size(); i++) {
                String str = "";
                Map<String, Object> old = datas.get(i);
                String type = "";
                if (old.get("name").equals(source)) {
                    str = source;
                    type = "source";
                } else if (old.get("name").equals(target)) {
                    str = target;
                    type = "target";
                }
                if (!"".equals(str)) {
                    // value follows the aggregation, while symbolSize below adds every positive
                    // value whatever the aggregation: under MAX a node with value 3 and size 3
                    // meeting value 5 gets value 5 and size 8.
                    old.put("value", dealDataValue(str, old.get("value"), value, aggType, type, old.get("type")));
                    try {
                        // A node created with a non-positive value starts at -1, so a later value
                        // of 4 brings its size to 3.
                        Double newSympolSize = Double.parseDouble(old.get("symbolSize").toString()) + Double.parseDouble(value);
                        if (Double.parseDouble(value) > 0) {
                            old.put("symbolSize", newSympolSize);
                        }
                    } catch (Exception e) {
                    }
                    datas.remove(i);
                    datas.add(i, old);
                }
            }
        }
        // Unseen names get a new node; when source and target are the same new name, the second
        // check finds it listed and only one node is added.
        if (!dataNameList.contains(source)) {
            dataNameList.add(source);
            datas.add(getDatas(source, dataLabel, value, "source", dataNameList));
        }
        if (!dataNameList.contains(target)) {
            dataNameList.add(target);
            datas.add(getDatas(target, dataLabel, value, "target", dataNameList));
        }
        return datas;
    }

    /**
     * @param name        数据点名称
     * @param dataLabel   数据描述
     * @param value       值
     * @param type        类型（来源或目标）
     * @param dataNameList 数据列表
     * @return java.util.Map<java.lang.String , java.lang.Object>
     * @Description getDatas 对新数据进行组装
     */
    private Map<String, Object> getDatas(String name, Map<String, Object> dataLabel, String value, String type, List<String> dataNameList) {
        // A new node's value stays the row's string; it becomes a number only once dealDataValue
        // merges into it.
        Map<String, Object> temp = new HashMap<>();
        temp.put("id", name);
        temp.put("name", name);
        temp.put("label", dataLabel);
        temp.put("value", value);
        temp.put("type", type);
        // symbolSize starts as the value when it parses to a positive number and -1 otherwise,
        // which later marks the node as hidden.
        try {
            Double sympolSize = Double.parseDouble(value);
            if (sympolSize > 0) {
                temp.put("symbolSize", sympolSize);
            } else {
                temp.put("symbolSize", -1);
            }
        } catch (Exception e) {
            temp.put("symbolSize", -1);
        }
        // Taken after the name was appended, so the node's category is its position in the list.
        temp.put("category", dataNameList.size() - 1);
        return temp;
    }

    /**
     * @param flag 标志位
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @Description getDataLabel 设置每个信息点是否显示属性
     */
    private Map<String, Object> getDataLabel(Boolean flag) {
        Map<String, Object> label = new HashMap<>();
        Map<String, Object> normal = new HashMap<>();
        normal.put("show", flag);
        label.put("normal", normal);
        return label;
    }

    /**
     * @param name     名称
     * @param oldValue 旧值
     * @param newValue 新值
     * @param aggType  比较类型
     * @param type     当前类型（来源或目标）
     * @param oldType  旧数据的类型
     * @return java.lang.Object
     * @Description dealDataValue 按聚合类型合并新旧值
     */
    private Object dealDataValue(String name, Object oldValue, Object newValue, String aggType, String type, Object oldType) {
        // Values merge only when the row gives the name the role the node was created with; a name
        // first seen as a source keeps its value when it later appears as a target.
        if (!type.equals(oldType.toString())) {
            return oldValue;
        }
        Object result = oldValue;
        // MAX and MIN keep the larger or smaller number, SUM, COUNT and COUNT_DISTINCT all add the
        // two, and any other name or an unparseable value leaves the old value.
        try {
            double oldVal = Double.parseDouble(oldValue.toString());
            double newVal = Double.parseDouble(newValue.toString());
            switch (aggType) {
                case "MAX": {
                    if (oldVal <= newVal) {
                        result = newVal;
                    } else {
                        result = oldVal;
                    }
                    break;
                }
                case "MIN": {
                    if (oldVal >= newVal) {
                        result = newVal;
                    } else {
                        result = oldVal;
                    }
                    break;
                }
                case "SUM": {
                    result = newVal + oldVal;
                    break;
                }
                case "COUNT": {
                    result = newVal + oldVal;
                    break;
                }
                case "COUNT_DISTINCT": {
                    result = newVal + oldVal;
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
