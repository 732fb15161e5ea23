/*
 * Resolves one rule and one column of a data table, then reads the name-to-code mapping stored in
 * that rule's configuration. The constructor resolves the rule first, because the column lookup
 * may fall back to column names kept in that rule's configuration. getDataMapping walks the rule's
 * nested "data" map, where each entry holds an optional "code" and an optional "children" map, and
 * returns the codes found at the level the path reaches.
 */
package com.valdarex.tempo.chart.map.builder;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.datasource.model.Rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapConfigBuilder {
    private DataTable table;
    private Rule currentRule;
    private DataColumn column;

    public MapConfigBuilder(DataTable table, String ruleId, String columnName) {
        this.table = table;
        // Must run before findColumn, which reads currentRule's config when no column name is
        // given.
        this.currentRule = this.findRule(ruleId);
        this.column = this.findColumn(columnName);
    }
    private Rule findRule(String ruleId){
        List<Rule> rules = table.getRules();
        Rule rule = null;
        // Scans the whole list, so if several rules share the id the last one wins; if none match,
        // the result is null.
        for (int i=0;i<rules.size();i++){
              if (rules.get(i).getId().equals(ruleId)){
                  rule = rules.get(i);
              }
        }
        return rule;
    }
    private DataColumn findColumn(String columnName){
        // With no column name, falls back to the first entry of the rule's "columnNames" array;
        // currentRule must be non-null here.
        if (columnName == null){
            Map<String, Object> config = currentRule.getConfig();
            String[] cns = (String[])config.get("columnNames");
            columnName = cns[0];
        }
        return table.getColumn().get(columnName);
    }

    /**
     * Follows the given path through the rule's data tree and collects the
     * name-to-code mapping of the node reached.
     * @param path keys to descend through; null or empty means the top level
     * @return mapping of entry names to their non-empty codes
     */
    public HashMap<String, Object> getDataMapping(String[] path){
        HashMap<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> config = currentRule.getConfig();
        Map<String, Object> data = (Map<String, Object>)config.get("data");
        Map<String, Object> targetConfig = null;
        if (path == null || path.length == 0){
            targetConfig = data;
        }else{
            targetConfig = data;
            // Each path key selects a node at the current level, and that node's "children" map
            // becomes the next level. For path {"A","B"}, data.get("A").children is searched for
            // "B", and B's children are the result.
            for (int i=0;i<path.length;i++){
                Map<String, Object> children = (Map<String, Object>)targetConfig.get(path[i]);
                if (children == null){
                    // An unknown key yields null, so the result is an empty map rather than a
                    // higher level.
                    targetConfig = null;
                    break;
                }
                targetConfig = (Map<String, Object>)children.get("children");
                // A node without children also leaves targetConfig null, so the returned mapping
                // is empty.
                if (targetConfig == null){
                    break;
                }
            }
        }

        if (targetConfig != null){
            Set<Map.Entry<String, Object>> entrySet = targetConfig.entrySet();
            for (Map.Entry<String, Object> entry: entrySet){
                Map<String, Object> value = (Map<String, Object>)entry.getValue();
                String code = (String)value.get("code");
                // Entries with a missing or empty code are left out of the mapping.
                if (code == null || code.isEmpty()){
                    continue;
                }
                String name = entry.getKey();
                map.put(name, code);
            }
        }
        return map;
    }



    public DataTable getTable() {
        return table;
    }

    public Rule getCurrentRule() {
        return currentRule;
    }

    public DataColumn getColumn() {
        return column;
    }
}
