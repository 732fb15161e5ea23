/*
 * Contract for finding a geographic rule, either in an already loaded table or by the table's
 * identifiers. It also builds the map position description for a column and formats limit
 * messages.
 */
package com.valdarex.tempo.chart.map.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.datasource.model.Rule;

import java.util.Map;

public interface IMapService {

    Rule getTableRule(DataTable table, String ruleId);
    Rule getRuleByID(String appId,String dataSourceCode,String tableName, String ruleId);

    Map<String,Object> getPositionData(String appId, String dataSourceCode, String tableName,String columnName,String ruleId);

    String fmtMsg(String msg, ChartLimitBean limit);
}
