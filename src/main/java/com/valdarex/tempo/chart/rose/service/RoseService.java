/*
 * Loads and reshapes data for a rose chart. getData queries a limited data grid and cuts measures
 * that go past the limit, adding a localized notice. transData later turns the grid rows into
 * per-column lists keyed by column alias. transData expects each grid row to be a map keyed by
 * those alias names.
 */
package com.valdarex.tempo.chart.rose.service;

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

@Service
public class RoseService  extends ChartBaseService {


    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        ChartDataResult result = queryDataGrid(chartParams, limit);
        super.cutIfMeasureOverLength(result, limit, fmtMsg(I18nUtils.getMessage("rose.showMaxData"),limit), chartParams);
        return result;
    }


    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {
        // Errored results, and results whose grid is null, are returned unchanged.
        if (!result.isError()) {
            List<SceneColumn> columns = chartParams.getColumns();
            TempoDataGrid dataGrid = (TempoDataGrid) result.getData();
            Map<String, Object> map = new HashMap<>();
            if (dataGrid == null) return result;
            int length = dataGrid.size();
            String groupName = "";
            String groupType = "";

            // When there are several dimension columns the last one wins, because each match
            // overwrites groupName.
            for (SceneColumn sceneColumn : columns) {
                if ("dimension".equals(sceneColumn.getAreaType())) {
                    groupName = sceneColumn.getAliasName();
                    groupType = sceneColumn.getType();
                }
            }

            List<Map<String, Object>> datas = null;
            Map<String, Object> dataItem = null;
            List<String> names=null;
            // Each column yields one list entry per row. For rows [{region:N, sales:-5},
            // {region:S, sales:3}] the map becomes region -> [N, S] and sales -> [{value:0,
            // name:N}, {value:3, name:S}]. Columns of any other area type are left out.
            for (SceneColumn sceneColumn : columns) {
                //各数据项（度量，维度）
                String areaType = sceneColumn.getAreaType();
                String name = sceneColumn.getAliasName();
                names=new ArrayList<>();
                datas = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    Map<String, Object> data = (Map<String, Object>) dataGrid.get(i);
                    //维度
                    Object legend = data.get(groupName);
                    // A row that lacks the dimension value gets an empty label.
                    String label = legend==null?"":legend.toString();
                    dataItem = new HashMap<>();
                    if ("measure".equals(areaType)) {
                        Object obj = data.get(name);
                        if (obj != null) {
                            // A non-null value that is not a Number fails here with a
                            // ClassCastException.
                            Number targetValue = (Number) obj;
                            //负值按0处理
                            if (targetValue.doubleValue() < 0) {
                                // The replacement is an Integer zero, whatever the original
                                // numeric type was.
                                targetValue = 0;
                            }
                            dataItem.put("value", targetValue);
                        } else {
                            dataItem.put("value", obj);
                        }
                        dataItem.put("name", label);
                    }
                    // Non-measure columns still add an empty item here, but only their names list
                    // is kept.
                    datas.add(dataItem);
                    names.add(label);
                }
                //整合数据
                if ("measure".equals(areaType)) {
                    map.put(name, datas);
                }else if("dimension".equals(areaType)){
                    map.put(name, names);
                }
            }
            result.setData(map);
        }
        return result;
    }
}
