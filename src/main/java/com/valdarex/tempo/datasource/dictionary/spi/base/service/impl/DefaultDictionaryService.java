/*
 * Builds code-to-label dictionaries for result columns and returns them as a map from column alias
 * to a key/value map. getDicMaps merges two sources. Data columns find their dictionary through a
 * mapping looked up by the column's source coordinates. Scene columns name their dictionary table
 * configuration directly. Both paths end in queryDicMap, which filters the configured dictionary
 * SQL, has the SQL generator add a row limit for the data source type, runs it, and turns the
 * first two result columns into strings.
 */
package com.valdarex.tempo.datasource.dictionary.spi.base.service.impl;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryMappingService;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryTableConfigService;
import com.valdarex.tempo.datasource.dicconfig.utils.DictionaryUtils;
import com.valdarex.tempo.datasource.dictionary.bean.DataColumnDicConfig;
import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;
import com.valdarex.tempo.datasource.dictionary.bean.SceneColumnDicConfig;
import com.valdarex.tempo.datasource.dictionary.spi.base.service.IDefaultDictionaryService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.sql.gerator.PModelGenerator;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.util.DataUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultDictionaryService implements IDefaultDictionaryService {

    @Autowired
    private IDictionaryMappingService dictionaryMappingService;

    @Autowired
    private IDictionaryTableConfigService dictionaryTableConfigService;

    @Autowired
    private IDataSourceService dataSourceService;

    /**
     * Shared formatter for numeric keys and values. Grouping is off, so 1234567 becomes "1234567"
     * rather than a grouped form, and a Double 3.0 becomes "3" rather than "3.0". NumberFormat is
     * not thread-safe, so both uses below lock on it.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(10);
    }

    @Override
    public Map<String, Map<String, String>> getDicMaps(DictionaryConfigContext dicConfigContext) {
        Map<String, Map<String, String>> dicMap = new HashMap<>();
        List<DataColumnDicConfig> dataColumnDicConfigs = dicConfigContext.getDataColumnDicConfigs();
        List<SceneColumnDicConfig> sceneColumnDicConfigs = dicConfigContext.getSceneColumnDicConfigs();
        // Scene-column dictionaries are added after data-column ones, so when an alias appears in
        // both, the scene-column dictionary wins.
        dicMap.putAll(getDataColumnDic(dataColumnDicConfigs));
        dicMap.putAll(getSceneColumnDic(sceneColumnDicConfigs));
        return dicMap;
    }

    /**
     * Returns an empty map for a null list. A column gets no entry when it has no mapping, or when
     * its query fails or finds no rows. If two configs share an alias, the later one's dictionary
     * is kept.
     */
    private Map<String, Map<String, String>> getDataColumnDic(List<DataColumnDicConfig> dataColumnDicConfigs) {
        Map<String, Map<String, String>> dics = new HashMap<>();
        if(dataColumnDicConfigs == null){
            return dics;
        }
        for (DataColumnDicConfig dc : dataColumnDicConfigs) {
            String dsId = dc.getSrcDataSourceId();
            String catalogName = dc.getSrcCatalogName();
            String schemaName = dc.getSrcSchemaName();
            String tableName = dc.getSrcTableName();
            String colName = dc.getSrcColName();
            Map<String, Object> params = new HashMap<>();
            params.put("srcDataSourceId", dsId);
            params.put("srcCatalogName", catalogName);
            params.put("srcSchemaName", schemaName);
            params.put("srcTableName", tableName);
            params.put("srcColName", colName);
            DictionaryMapping dm = dictionaryMappingService.getBySrc(params);
            if (dm != null) {
                Map<String, String> dic = queryDicMap(dm.getDicConfigId(), dm.getDicProfileCode(), dm.getDicTypeCode());
                if (dic != null && dic.size() > 0) {
                    dics.put(dc.getSrcAliasName(), dic);
                }
            }
        }
        return dics;
    }

    /**
     * Scene columns carry the table configuration id and the profile and type codes themselves, so
     * no mapping lookup is made. A null or empty result leaves the alias out.
     */
    private Map<String, Map<String, String>> getSceneColumnDic(List<SceneColumnDicConfig> sceneColumnDicConfigs) {
        Map<String, Map<String, String>> dics = new HashMap<>();
        if(sceneColumnDicConfigs == null){
            return dics;
        }
        for (SceneColumnDicConfig sceneColumnDicConfig : sceneColumnDicConfigs) {
            String dicTableConfigId = sceneColumnDicConfig.getDicTableConfigId();
            String dicProfileCode = sceneColumnDicConfig.getDicProfileCode();
            String dicTypeCode = sceneColumnDicConfig.getDicTypeCode();
            String srcAliasName = sceneColumnDicConfig.getSrcAliasName();
            DictionaryTableConfig dicTableConfig = dictionaryTableConfigService.getById(dicTableConfigId);
            Map<String, String> dic = queryDicMap(dicTableConfig, dicProfileCode, dicTypeCode);
            if (dic != null && dic.size() > 0) {
                dics.put(srcAliasName, dic);
            }
        }
        return dics;
    }

    /**
     * Returns null if any step throws; otherwise it returns a map, which may be empty. The
     * configured SQL becomes the subquery T_TEMPODIC, filtered by type code, and also by profile
     * code only when that code is not blank.
     */
    private Map<String, String> queryDicMap(DictionaryTableConfig dicTableConfig, String dicProfileCode, String dicTypeCode) {
        try {
            String configDsId = dicTableConfig.getDsId().getId();
            String configSql = dicTableConfig.getDicSql();
            String keyColName = dicTableConfig.getDicKeyCol();
            String valueColName = dicTableConfig.getDicValueCol();
            String profileColName = dicTableConfig.getDicProfileCol();
            String typeColName = dicTableConfig.getDicTypeCodeCol();
            // With key column K, value column V, type column T and type code A, this line plus the
            // where clause gives: select K, V from (dictionary sql)  T_TEMPODIC where T_TEMPODIC.T
            // = 'A'.
            String sql = "select " + keyColName + ", " + valueColName + " from (" + configSql + ") " + " T_TEMPODIC ";
            // quotes in the codes are doubled so they stay inside the SQL literal
            String whereSql = "where " + "T_TEMPODIC." + typeColName + " = '" + StringUtils.replace(dicTypeCode, "'", "''") + "'";
            if (StringUtils.isNotBlank(dicProfileCode)) {
                whereSql += " and T_TEMPODIC." + profileColName + " = '" + StringUtils.replace(dicProfileCode, "'", "''") + "'";
            }
            sql = sql + whereSql;
            DataSourceModel ds = dataSourceService.getDataSourceById(configDsId);
            Map<String, Integer> pager = new HashMap<>();
            // Requests rows 1 through the configured dictionary row limit. toFinalSql adds the
            // limit because isPage is 1.
            int limit =  DictionaryUtils.getDicKVRowsLimit();
            pager.put("start", 1);
            pager.put("end", limit);
            pager.put("isPage", 1);
            String finalSql = toFinalSql(sql, ds, pager);
            TempoDataGrid tempDataGrid = DataUtil.builderTempDataGrid(finalSql, ds, true, true);
            // Columns are read by position: the first is the key and the second the value,
            // matching the select order above.
            String[] columnNames = tempDataGrid.getColumnNames();
            Map<String, String> dicMap = new HashMap<>();
            for (Map<String, Object> row : tempDataGrid) {
                Object key = row.get(columnNames[0]);
                if (key instanceof Number) {
                    synchronized (numberFormat) { key = key == null ? null : numberFormat.format(key); }
                }
                Object value = row.get(columnNames[1]);
                if (value instanceof Number) {
                    synchronized (numberFormat) { value = value == null ? null : numberFormat.format(value); }
                }
                // Rows with a null key or value are dropped. For a repeated key, the later row's
                // value replaces the earlier one.
                if (key != null && value != null) {
                    dicMap.put(key.toString(), value.toString());
                }
            }
            return dicMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the SQL as a single SQL-type table named T_TEMPODICSQL and lets PModelGenerator render
     * it for the data source type. The row limit is added first when isPage is 1. Returns null if
     * generation throws. pager must contain isPage, because its Integer is unboxed for the
     * comparison.
     */
    private String toFinalSql(String sql, DataSourceModel ds, Map<String, Integer> pager) {
        PTable table = new PTable();
        table.setSql(sql);
        table.setName("T_TEMPODICSQL");
        table.setType(SQLTable.EPTableType.SQL);
        List<Table> sqlTables = new ArrayList<>();
        sqlTables.add(table);
        PModel model = new PModel();
        model.setTables(sqlTables);
        if (pager.get("isPage") == 1) {
            sqlPager(model, pager);
        }
        String finalSql = null;
        try {
            PModelGenerator generator = new PModelGenerator(ds.getType(), "11");
            finalSql = generator.doGen(model).getSql();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalSql;
    }

    /**
     * Sets on the model a Limit holding one column whose expression is limit(start,end); start 1
     * and end 500 give limit(1,500). The model is changed in place and also returned.
     */
    private Model sqlPager(Model model,Map<String, Integer> pager){
        Limit limit =new Limit();
        ArrayList<Column> cLimit =new ArrayList<>();
        Expression exprLimit =new Expression("limit("+pager.get("start")+","+pager.get("end")+")");
        Column columnF1 =new Column("s","s",exprLimit,0);
        cLimit.add(columnF1);
        limit.setColumns(cLimit);
        model.setLimit(limit);
        return model;
    }
}
