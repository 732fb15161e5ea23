/*
 * Fetches pie chart data under a row limit and reshapes it for the front end. getData queries the
 * grid, then calls cutIfMeasureOverLength with a localized pie message and the limit. transData
 * walks every column against every grid row and builds one map keyed by column alias. Each measure
 * column maps to a list of value and name items, and each dimension column maps to its list of
 * labels. The result object passed in is changed in place with setData and then returned.
 */
package com.valdarex.tempo.chart.pie.service;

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
public class PieService extends ChartBaseService {

  /**
   * 获取图表查询结果
   */
  public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit){

    // The limit given by the controller bounds the query.
    ChartDataResult result = this.queryDataGrid(chartParams, limit);
    super.cutIfMeasureOverLength(result,limit,
            fmtMsg(I18nUtils.getMessage("pie.showMaxData"),limit),chartParams);
    return result;
  }

  /**
   * 将查询结果转换为前台界面需要的格式
   */
  public ChartDataResult transData(ChartParams chartParams, ChartDataResult result) {

    // 错误信息验证
    if (result.isError()) {
      return result;
    }
    List<SceneColumn> columns = chartParams.getColumns();
    // The data is cast to TempoDataGrid, so any other non-null type throws ClassCastException
    // here.
    TempoDataGrid dataGrid = (TempoDataGrid) result.getData();
    //饼图中包含的所有分块区域的信息
    Map<String, Object> map = new HashMap<>();
    if (dataGrid==null) {
      return result;
    }
    int length = dataGrid.size();
    //维度的列名
    String groupName = "";
    // If several columns are dimensions, the last one's alias wins as the label key.
    for (SceneColumn sceneColumn : columns) {
      if ("dimension".equals(sceneColumn.getAreaType())) {
        groupName = sceneColumn.getAliasName();
      }
    }
    List<Map<String, Object>> datas = null;
    List<String> names = null;
    for (SceneColumn sceneColumn : columns) {
      String areaType = sceneColumn.getAreaType();
      //列的别名
      String name = sceneColumn.getAliasName();
      // The lists are rebuilt for each column so that each alias keeps its own lists in the map.
      names = new ArrayList<>();
      datas = new ArrayList<>();
      Map<String, Object> dataItem = null;

      /**将每行数据的度量值和维度名转化为key-value对，其名称相同，然后存入list，
       * 将每个list存入map*/
      for (int i = 0; i < length; i++) {
        Map<String, Object> data = (Map) dataGrid.get(i);
        Object legend = data.get(groupName);

        String label = legend == null ? "" : legend.toString();
        // For columns that are not measures, an empty item is still added, but only the names list
        // is stored for them.
        dataItem = new HashMap();
        if ("measure".equals(areaType)) {
          Object obj = data.get(name);
          //获取度量值
          if (obj != null) {
            // A non-numeric value in a measure cell throws ClassCastException.
            Number targetValue = (Number)obj;
            //如果度量值小于0，则将其置为0
            if (targetValue.doubleValue() < 0) {
              // A negative value such as -3.5 becomes Integer 0, so no slice gets a negative size.
              targetValue = 0;
            }
            dataItem.put("value", targetValue);
          }else {
            // A null measure is kept as a null value, so row positions stay aligned with the
            // labels.
            dataItem.put("value", obj);
          }
          dataItem.put("name", label);
        }
        datas.add(dataItem);
        names.add(label);
      }
      // Columns that are neither measure nor dimension add nothing, and a repeated alias
      // overwrites the earlier entry.
      if ("measure".equals(areaType)) {
        map.put(name, datas);
      }else if ("dimension".equals(areaType)) {
        map.put(name, names);
      }
    }
    //将所有key-value存入结果result中
    result.setData(map);
    return result;
  }
}
