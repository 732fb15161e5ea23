/*
 * Turns a queried data grid into a force-directed graph of named nodes and source-to-target edges.
 * getData runs the query under a row limit and trims oversized results with a localized notice.
 * transData then reads which column aliases fill the source, target and size areas, walks each
 * grid row as one edge, sums sizes per node name, and scales each node's sum to a display size.
 * The grid in the result is replaced by a map holding "data" (nodes) and "edges".
 */
package com.valdarex.tempo.chart.force.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

@Service
public class ForceService extends ChartBaseService {
    /**
     * Node display sizes are scaled linearly into the range from 10 to 45.
     */
    private static final Double MINSYMBOLSIZE = 10D;
    private static final Double MAXSYMBOLSIZE = 45D;
    /**
     * These are matched against each column's area code, not its alias, to find which alias holds
     * each role.
     */
    private static final String COLUMN_CODE_SOURCE = "source";
    private static final String COLUMN_CODE_TARGET = "target";
    private static final String COLUMN_CODE_SIZE = "size";

    @Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = super.queryDataGrid(chartParams, limit);
        super.cutIfOverLength(result, limit, fmtMsg(I18nUtils.getMessage("force.showMaxData"), limit));
        return result;
    }

    @Override
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        // On an error the result is returned as queried, with its data left unchanged.
        if (!result.isError()) {  //查询到结果数据
            Map<String, Object> data = new HashMap<String, Object>();
            String source = null;
            String target = null;
            String size = null;

            List<SceneColumn> columns = chartParams.getColumns();
            for (SceneColumn sceneColumn : columns) {
                if (COLUMN_CODE_SOURCE.equals(sceneColumn.getAreaCode())) {
                    source = sceneColumn.getAliasName();
                } else if (COLUMN_CODE_TARGET.equals(sceneColumn.getAreaCode())) {
                    target = sceneColumn.getAliasName();
                } else if (COLUMN_CODE_SIZE.equals(sceneColumn.getAreaCode())) {
                    size = sceneColumn.getAliasName();
                }
            }
            /**数据矩阵中的每一行数据对应一条边*/
            TempoDataGrid grid = (TempoDataGrid) result.getData();
            List<Map<String, Object>> edges = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
            Map<String, BigDecimal> sourceNode = new HashMap<String, BigDecimal>();
            Map<String, BigDecimal> targetNode = new HashMap<String, BigDecimal>();
            // A row with no size value is skipped entirely: it adds no edge and no weight to
            // either endpoint.
            for (int i = 0; i < grid.size(); i++) {
                TreeMap<String, Object> treeMap = grid.get(i);
                Object sourceObj = treeMap.get(source);
                Object targetObj = treeMap.get(target);
                Object sizeObject = treeMap.get(size);
                if (sizeObject != null) {
                    // The size must parse as a decimal number; a non-numeric string makes the
                    // BigDecimal constructor throw.
                    BigDecimal sizeValue = new BigDecimal(sizeObject.toString());
                    // A null endpoint becomes the name "<NULL>", so every endpoint is a String and
                    // the casts below hold.
                    sourceObj = sourceObj instanceof String ? sourceObj : sourceObj != null ? sourceObj.toString() : "<NULL>";
                    targetObj = targetObj instanceof String ? targetObj : targetObj != null ? targetObj.toString() : "<NULL>";
                    // A name already used as a target gets a trailing space when it appears as a
                    // source, keeping the two roles as separate nodes. For rows A→B then B→C, the
                    // second source becomes "B ", so the edge is "B "→C.
                    if (targetNode.keySet().contains(sourceObj) == true) {
                        sourceObj = sourceObj.toString() + " ";
                    }
                    if (sourceNode.containsKey(sourceObj)) {
                        BigDecimal value = sourceNode.get(sourceObj);
                        sourceNode.put((String) sourceObj, value.add(sizeValue));
                    } else {
                        sourceNode.put((String) sourceObj, sizeValue);
                    }

                    // The check runs after this row's source was stored, so a self-loop A→A
                    // becomes A→"A ".
                    if (sourceNode.keySet().contains(targetObj) == true) {
                        targetObj = targetObj.toString() + " ";
                    }
                    if (targetNode.containsKey(targetObj)) {
                        BigDecimal value = targetNode.get(targetObj);
                        targetNode.put((String) targetObj, value.add(sizeValue));
                    } else {
                        targetNode.put((String) targetObj, sizeValue);
                    }

                    Map<String, Object> link = new HashMap<String, Object>();
                    link.put("source", sourceObj);
                    link.put("target", targetObj);
                    edges.add(link);
                }
            }

            // Both maps gain an entry for each accepted row, so this holds exactly when at least
            // one row had a size.
            if (sourceNode.size() > 0 && targetNode.size() > 0) {
                Double maxValue = null;
                Double minValue = null;

                BigDecimal sMaxVal = Collections.max(sourceNode.values());
                BigDecimal tMaxVal = Collections.max(targetNode.values());
                BigDecimal sMinVal = Collections.min(sourceNode.values());
                BigDecimal tMinVal = Collections.min(targetNode.values());

                // Minimum and maximum are taken across source and target sums together, so every
                // node shares one scale.
                int m = sMaxVal.compareTo(tMaxVal);
                if (m > 0) {
                    maxValue = sMaxVal.doubleValue();
                } else {
                    maxValue = tMaxVal.doubleValue();
                }

                m = sMinVal.compareTo(tMinVal);
                if (m < 0) {
                    minValue = sMinVal.doubleValue();
                } else {
                    minValue = tMinVal.doubleValue();
                }

                for (String key : sourceNode.keySet()) {
                    Map<String, Object> sNode = new HashMap<String, Object>();
                    BigDecimal value = sourceNode.get(key);
                    sNode.put("name", key);
                    sNode.put("value", value);
                    sNode.put("symbolSize", getNodeSymbolSize(value.doubleValue(), maxValue, minValue));
                    nodes.add(sNode);
                }

                for (String key : targetNode.keySet()) {
                    Map<String, Object> tNode = new HashMap<String, Object>();
                    BigDecimal value = targetNode.get(key);
                    tNode.put("name", key);
                    tNode.put("value", value);
                    tNode.put("symbolSize", getNodeSymbolSize(value.doubleValue(), maxValue, minValue));
                    nodes.add(tNode);
                }
            }
            // With no accepted rows both lists are empty, but the data is still replaced by this
            // map.
            data.put("data", nodes);
            data.put("edges", edges);
            result.setData(data);
        }
        return result;
    }

    /**
     * Linear scaling: with min 2, max 12 and a sum of 7, the size is (7−2)×35/10+10 = 27.5. When
     * every sum is equal, the range is zero and each node gets the minimum of 10 instead of
     * dividing by zero.
     */
    private Double getNodeSymbolSize(Double size, Double maxValue, Double minValue) {
        if (maxValue != null && minValue != null && maxValue - minValue != 0) {
            Double symbolSize = (size - minValue) * (MAXSYMBOLSIZE - MINSYMBOLSIZE) / (maxValue - minValue) + MINSYMBOLSIZE;
            return symbolSize;
        } else {
            return MINSYMBOLSIZE;
        }
    }
}
