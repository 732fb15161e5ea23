/*
 * Service that finds geographic rules on data tables and turns a rule's configuration into the map
 * description the chart uses. getPositionData loads the table, lets MapConfigBuilder resolve the
 * rule and column, and copies the top-level name-to-code mapping plus map type and level settings
 * into a result map. getData queries chart data through the base service and trims it to the given
 * limit.
 */
package com.valdarex.tempo.chart.map.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.map.builder.MapConfigBuilder;
import com.valdarex.tempo.chart.map.service.IMapService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.datasource.model.Rule;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MapService extends ChartBaseService implements IMapService {
    /**
     * 获规则
     * @param table 表（包含规则）
     * @param ruleId 规则id
     * @return
     */
    @Override
    public Rule getTableRule(DataTable table, String ruleId){
        List<Rule> rules = table.getRules();
        // A table without a rule list gives null, the same as when no id matches.
        if (rules != null){
            Rule rule = null;
            // The last rule whose id matches is returned.
            for (int i=0;i<rules.size();i++){
                if (rules.get(i).getId().equals(ruleId)){
                    rule = rules.get(i);
                }
            }
            return rule;
        }
        return null;

    }

    /**
     * 获规则
     * @param appId 应用id
     * @param ruleId 规则id
     * @return
     */
    @Override
    public Rule getRuleByID(String appId, String dataSourceCode, String tableName, String ruleId){
        // Loads the table by app, data source and table name, then reuses the in-table lookup.
        DataTable table = DSUtil.getTable(appId, dataSourceCode, tableName);
        return getTableRule(table, ruleId);
    }

    @Override
    public Map<String, Object> getPositionData(String appId, String dataSourceCode, String tableName,String columnName,String ruleId ) {

        //读取地理规则
        DataTable table = DSUtil.getTable(appId, dataSourceCode, tableName);
        MapConfigBuilder builder = new MapConfigBuilder(table, ruleId, columnName);
        // Without a matching rule there is no configuration to read, so the method returns null
        // instead of a result map.
        if (builder.getCurrentRule() == null){
            System.out.println("找不到对应的地理规则");
            return null;
        }
        // A null path takes the top level of the rule's data tree.
        HashMap<String, Object> mapping = builder.getDataMapping(null);
        Map<String, Object> config = builder.getCurrentRule().getConfig();
        String[] levels = (String[])config.get("levels");
        String mapType = (String)config.get("mapType");
        String level = (String)config.get("level");
        Map<String, Object> result = new HashMap<String, Object>();
        // "path" and "mapping" hold the same map instance.
        result.put("path", mapping);
        result.put("mapping", mapping);
        result.put("mapType", mapType);
        // Uses the first configured level; an empty levels array would throw here.
        result.put("mapLevel", levels[0]);
        result.put("mapCode", level);
        return result;
    }

    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit){
        // Runs the query first, then cuts rows beyond the limit, using the localized max-data
        // message filled in with the limit values.
        ChartDataResult result = super.queryDataFrame(chartParams, limit);
        super.cutIfOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("map.showMaxData"), limit));
        return result;
    }

    @Override
    public String fmtMsg(String msg, ChartLimitBean limit) {
        // Delegates to the base formatter so callers can reach it through IMapService.
        return super.fmtMsg(msg, limit);
    }

}
