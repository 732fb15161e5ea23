/*
 * Queries a data grid for a sunburst chart, then turns its rows into nested maps with name, value
 * and children keys. Columns of area type dimension give the ring levels in column order, and the
 * measure column gives leaf sizes. transData expects the result data to still be the grid from the
 * query and replaces it with the tree, so it runs once, after a successful load.
 */
package com.valdarex.tempo.chart.sunburst.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SunburstService extends ChartBaseService {
    private static final String LAYER_FIELD = "dimension";//分层
    private static final String SIZE_FIELD = "measure";//区域大小
    /**
     * One shared formatter for numeric level names, so its use is synchronized; 1234.5 becomes
     * "1234.5", not "1,234.5".
     */
    private static NumberFormat nf = NumberFormat.getInstance();

    static {
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(10);
    }

    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = this.queryDataGrid(chartParams, limit);
        // The cap message is filled in with the limit before the result is checked against it.
        this.cutIfMeasureOverLength(result, limit,
                this.fmtMsg(I18nUtils.getMessage("sunburst.showMaxData"), limit), chartParams);
        return result;
    }

    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        TempoDataGrid dataGrid = (TempoDataGrid) result.getData();
        List<Map<String, Object>> sunburstData = buildSunburstData(dataGrid, chartParams);
        result.setData(sunburstData);
        return result;
    }

    private List<Map<String, Object>> buildSunburstData(TempoDataGrid dataGrid, ChartParams chartParams) {
        List<Map<String, Object>> sunburstData = new ArrayList<>();
        List<SceneColumn> columns = chartParams.getColumns();
        List<SceneColumn> layerColumns = new ArrayList<>();
        // If several columns are measures, the last one wins.
        SceneColumn sizeColumn = null;
        for (SceneColumn sceneColumn : columns) {
            if (LAYER_FIELD.equals(sceneColumn.getAreaType())) {
                layerColumns.add(sceneColumn);
            } else if (SIZE_FIELD.equals(sceneColumn.getAreaType())) {
                sizeColumn = sceneColumn;
            }
        }
        // Non-leaf nodes are keyed by the list of names on the path from the root, e.g. [A, B] for
        // B under A, so rows that share a prefix reuse one node.
        Map<List<String>, Map<String, Object>> nodes = new HashMap<>();
        for (Map<String, Object> rowData : dataGrid) {
            Object value = rowData.get(sizeColumn.getAliasName());
            List<String> names = new ArrayList<>();
            for (int i = 0; i < layerColumns.size(); i++) {
                Object name = rowData.get(layerColumns.get(i).getAliasName());
                // Null level values still form a node, under the name "<NULL>".
                if (name == null) {
                    name = "<NULL>";
                }
                if (name instanceof Number) {
                    synchronized (nf) { name = nf.format(name); }
                } else {
                    name = String.valueOf(name);
                }
                names.add((String) name);
            }
            // With one level the result is flat: one item per row, and rows with equal names are
            // not merged.
            if (layerColumns.size() == 1) {
                Map<String, Object> item = new HashMap<>();
                item.put("name", names.get(0));
                item.put("value", value);
                sunburstData.add(item);
            } else {
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);
                    // The last level is a leaf, added under the node for the path before it. Rows
                    // (A,B,5) and (A,C,3) give A with children B:5 and C:3; a repeated full path
                    // adds a second leaf rather than summing.
                    if (i == names.size() - 1) {
                        Map<String, Object> item = new HashMap<>();
                        item.put("name", name);
                        item.put("value", value);
                        // The subList works as a key because List equality and hashing depend only
                        // on the elements.
                        Map<String, Object> map2 = nodes.get(names.subList(0, i));
                        ((List<Map<String, Object>>) map2.get("children")).add(item);
                    } else {
                        // The key is copied so it does not hold a view of this row's list.
                        List<String> path = new ArrayList<>(names.subList(0, i + 1));
                        Map<String, Object> map = nodes.get(path);
                        if (map == null) {
                            map = new HashMap<>();
                            map.put("name", name);
                            map.put("children", new ArrayList<Map<String, Object>>());
                            nodes.put(path, map);
                            // First-level nodes go straight into the result; deeper ones attach to
                            // the parent created at the previous step of this loop.
                            if (i == 0) {
                                sunburstData.add(map);
                            } else {
                                Map<String, Object> map2 = nodes.get(names.subList(0, i));
                                ((List<Map<String, Object>>) map2.get("children")).add(map);
                            }
                        }
                    }
                }
            }
        }
        // Top-level nodes keep the order in which their first row appeared.
        return sunburstData;
    }
}
