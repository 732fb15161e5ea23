/*
 * Implements the grid service: it stores offline export file records with a permission row and
 * computes a footer totals row for a chart grid. uploadFootData calls buildFooterData, which
 * parses chart JSON into ChartParams and keeps only plain measure columns. It then builds a model
 * in which the base data is inner-joined to the grouped chart SQL on the dimension columns, and
 * runs it through ChartDataUtil. Each measure alias is mapped to the first value of its result
 * column. Those values are put in the order of the caller's keys and written as one row to the
 * first sheet of the exporter's workbook.
 */
package com.valdarex.tempo.chart.grid.service.impl;

import com.valdarex.tempo.chart.grid.service.IGridService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFilePermissionBean;
import com.valdarex.tempo.designer.bicommon.common.dao.IOffLineFileDao;
import com.valdarex.tempo.designer.bicommon.dataset.builder.DataSetBuilder;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.ColumnMapping;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.sql.gerator.ExpressionFactory;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.ConnectionKey;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GridServers implements IGridService {

    @Autowired
    IOffLineFileDao fileBaseDao;

    @Override
    public void saveOffLineFileInfo(OffLineFileBean fileInfo) {
        // The permission row gets a random UUID id, permission "1", hasApproved "0", the current
        // time as apply time, and an approve number one above the DAO's current maximum; for
        // example, a maximum of 41 gives 42.
        OffLineFilePermissionBean permis = new OffLineFilePermissionBean();
        permis.setFileId(fileInfo.getId());
        permis.setId(UUID.randomUUID().toString());
        permis.setPermission("1");
        String userId = fileInfo.getUserId();
        permis.setUserId(userId);
        permis.setApplyTime(new Date());
        permis.setApproveNum(fileBaseDao.getMaxApproveNum() + 1);
        // Department, project and theme names are looked up by user and theme, and object2String
        // turns each into text while keeping a missing value as null.
        Map<String, Object> currentInfo = fileBaseDao.getCurrentInfo(userId, fileInfo.getThemeId());
        permis.setDeptName(object2String(currentInfo.get("DEPTNAME")));
        permis.setProjectName(object2String(currentInfo.get("PROJECTNAME")));
        permis.setThemeName(object2String(currentInfo.get("THEMENAME")));
        permis.setHasApproved("0");

        // The file record is saved before its permission row, which refers to it by the same file
        // id.
        fileBaseDao.saveFileInfo(fileInfo);
        fileBaseDao.saveFilePermission(permis);
    }

    @Override
    public void uploadFootData(String json, DataSourceModel dataSource, List<String> keys, Boolean footerrow,
            JSONToExcelExporter jee, HttpServletRequest request, HttpServletResponse response,
            boolean isOffline, String fileId)
            throws IOException {
        // footerrow is unboxed here, so it must not be null; when it is false, nothing is written.
        if (footerrow) {
            Map<String, Object> footMap = buildFooterData(json, dataSource);
            Set<String> footName = footMap.keySet();
            List<Object> l = new ArrayList<Object>();
            // The row follows the order of keys, and a key with no footer value gets an empty
            // string; for example, keys [region, sales] with footer {sales=10} give ["", 10]. The
            // _process entry is skipped unless it is one of the keys.
            for (String key : keys) {
                if (footName.contains(key)) {
                    l.add(footMap.get(key));
                } else {
                    l.add("");
                }
            }
            // The footer row always goes to sheet 0 of the exporter's workbook, and
            // GridUtils.addRowToSheet also receives the exporter, the request, the response and
            // the offline flag.
            WritableWorkbook book = jee.getBook();
            WritableSheet s = book.getSheet(0);
            GridUtils.addRowToSheet(s, l, jee, request, response, isOffline, fileId);
        }
    }

    @Override
    public void saveDataToFile(HttpServletRequest request, ChartParams chartParams, String fileName, String fileId,
            List<String> tableTitles) {
        // save fileinfo to db

        OffLineFileBean fileInfo = new OffLineFileBean();
        // The caller's fileId becomes the record id, which saveOffLineFileInfo reuses as the
        // permission row's file id.
        fileInfo.setId(fileId);
        fileInfo.setFileName(fileName);
        HttpSession session = request.getSession();
        // Requires a User under the session attribute userInfo; if it is absent, the cast yields
        // null and getId throws.
        Object obj = session.getAttribute("userInfo");
        User userInfo = (User) obj;
        String userId = userInfo.getId();
        fileInfo.setUserId(userId);
        // The type is fixed to .xls, and the table titles are joined with commas into tableName;
        // for example, [Region, Sales] becomes "Region,Sales".
        fileInfo.setType(".xls");
        fileInfo.setThemeId(chartParams.getAppId());
        fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));
        saveOffLineFileInfo(fileInfo);
    }

    /**
     * Returns null for null, rather than the text "null" that String.valueOf would give.
     */
    private String object2String(Object o) {
        if (null == o) {
            return null;
        }
        return o.toString();
    }

    @Override
    public Map<String, Object> buildFooterData(String json, DataSourceModel dataSource) {
        TempoDataFrame df = null;
        Map<String, Object> result = new HashMap<String, Object>();
        // The chart JSON is parsed into ChartParams, and the data source is attached so that the
        // later SQL building uses it.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(json, ChartParams.class);
        chartParams.setDataSourceModel(dataSource);
        List<SceneColumn> tempcolumns = chartParams.getColumns();
        // Only measures without calculateType and without type NONE are kept; if none remain, the
        // empty map is returned and no query runs.
        List<SceneColumn> footColumns = filterFootColumns(tempcolumns);
        // 过滤掉非指标字段以及使用公式的指标字段
        if (footColumns.isEmpty()) {
            return result;
        }
        try {
            // The alias/name mapping is taken before the model is built. After the query, each
            // result column is renamed from its alias back to its name, and reverseMapping is
            // applied to the column list.
            List<ColumnMapping> mapping = DataSetBuilder.getMapping(tempcolumns);
            VModel model = DataSetBuilder.buildVModel(chartParams);
            PModel pModel = null;
            // A model with no dimension columns gives an empty footer; otherwise the joined model
            // from buildFootPModeWithDim is used.
            if (!hasDimension(model)) {
                return new HashMap<String, Object>();
            } else {
                pModel = this.buildFootPModeWithDim(chartParams, dataSource, tempcolumns, footColumns, model);
            }
            // getData is cast to TempoDataFrame. Each footer column then takes element 0 of its
            // result list, or an empty string when the frame has no column under that alias.
            df = (TempoDataFrame) ChartDataUtil.modelToDF(chartParams, dataSource, pModel).getData();

            for (ColumnMapping m : mapping) {
                df.withColumnRename(m.getAlias(), m.getName());
            }
            DataSetBuilder.reverseMapping(tempcolumns, mapping);

            for (SceneColumn column : footColumns) {
                if (df.get(column.getAliasName()) == null) {
                    result.put(column.getAliasName(), "");
                } else {
                    result.put(column.getAliasName(), ((List<Object>) df.get(column.getAliasName())).get(0));
                }
            }
            // When the first chart column is a dimension, its cell gets the localized grid.total
            // label, so the row reads as a total line.
            if (tempcolumns.get(0).getAreaType().equals("dimension")) {
                result.put(tempcolumns.get(0).getAliasName(), I18nUtils.getMessage("grid.total"));
            }
            chartParams.setColumns(tempcolumns);
            // The frame's process info is stored under the key _process in the same map as the
            // column values.
            result.put("_process", df.getProcess());
        } catch (Exception e) {
            // Any failure is printed and the map is returned as filled so far, so callers never
            // see an exception from here.
            e.printStackTrace();
        }
        return result;
    }

    private PModel buildFootPModeWithDim(ChartParams chartParams, DataSourceModel dataSource,
            List<SceneColumn> tempcolumns, List<SceneColumn> footColumns, VModel model) throws Exception {
        // Builds one footer column per usable measure, keyed by alias. If two columns share an
        // alias, only the last one is kept.
        Map<String, Column> cols = new HashMap<>();
        boolean canFoot = false;
        for (SceneColumn column : footColumns) {
            Column col = new Column();
            String expression = "";
            // Columns with aggregation options get one of three expressions. Aggregate-calculated
            // columns use their target expression as is. Other calculated columns wrap the target
            // expression in the chosen aggregate. Plain columns wrap their own name.
            if (column.getExpression().get("options") != null) {

                if (column.isCalculate()) {
                    if (column.isAggExpr()) {
                        expression = column.getTargetColumn().getExpression();
                    } else {
                        String exp = column.getTargetColumn().getExpression();
                        expression = getExpression(exp, (Map) column.getExpression().get("options"));
                    }
                } else {
                    expression = getExpression(column.getName(), (Map) column.getExpression().get("options"));
                }
            } else {
                // Without options, the target expression is kept only if it contains some chart
                // column's name, and each such name is replaced by this column's alias; for
                // example, SUM(amount) with alias a1 becomes SUM(a1). Columns that match nothing
                // are skipped and get no footer value.
                expression = column.getTargetColumn().getExpression();
                canFoot = false;
                for (SceneColumn column1 : tempcolumns) {
                    if (expression.indexOf(column1.getName()) != -1) {
                        expression = expression.replaceAll(column1.getName(), column.getAliasName());
                        canFoot = true;
                    }
                }
                if (!canFoot) {
                    continue;
                }
            }
            col.setExpression(new Expression(expression));
            col.setName(column.getAliasName());
            cols.put(col.getName(), col);

        }

        // The source table is the chart's base data and the target table is the chart's grouped
        // SQL. Both go into one PTable named TEST with the join relations, and that table is
        // wrapped in a single-table PModel.
        PTable sourceTable = buildFootSourceTable(chartParams);
        PTable targetTable = buildFootTargetTable(chartParams, dataSource, model);
        // create relations;
        List<Relation> relations = buildFootRelations(chartParams, sourceTable, targetTable);
        List<Table> tables = new ArrayList<>();
        tables.add(sourceTable);
        tables.add(targetTable);
        PTable ptable = new PTable();
        ptable.setName("TEST");
        ptable.setColumns(cols);
        ptable.setTables(tables);
        ptable.setTablesRelations(relations);
        List<Table> modelTables = new ArrayList<Table>();
        modelTables.add(ptable);

        PModel pModel = new PModel();
        pModel.setTables(modelTables);
        return pModel;
    }

    private PModel buildFootPModeNoDim(ChartParams chartParams, DataSourceModel dataSource,
            List<SceneColumn> tempcolumns, List<SceneColumn> footColumns, VModel model) throws Exception {
        // Works like the dimension variant, except that configured aggregates wrap the column's
        // alias instead of its name. The PTable also holds only the target SQL table, with no
        // relations.
        Map<String, Column> cols = new HashMap<>();
        boolean canFoot = false;
        for (SceneColumn column : footColumns) {
            Column col = new Column();
            String expression = "";
            if (column.getExpression().get("options") != null) {
                expression = getExpression(column.getAliasName(), (Map) column.getExpression().get("options"));
            } else {
                expression = column.getTargetColumn().getExpression();
                canFoot = false;
                for (SceneColumn column1 : tempcolumns) {
                    if (expression.indexOf(column1.getName()) != -1) {
                        expression = expression.replaceAll(column1.getName(), column.getAliasName());
                        canFoot = true;
                    }
                }
                if (!canFoot) {
                    continue;
                }
            }
            col.setExpression(new Expression(expression));
            col.setName(column.getAliasName());
            cols.put(col.getName(), col);

        }

        PTable targetTable = buildFootTargetTable(chartParams, dataSource, model);
        List<Table> tables = new ArrayList<>();
        tables.add(targetTable);
        PTable ptable = new PTable();
        ptable.setName("TEST");
        ptable.setColumns(cols);
        ptable.setTables(tables);
        List<Table> modelTables = new ArrayList<Table>();
        modelTables.add(ptable);

        PModel pModel = new PModel();
        pModel.setTables(modelTables);
        return pModel;
    }

    private List<Relation> buildFootRelations(ChartParams chartParams, PTable sourceTable, PTable targetTable) {
        // Produces a single INNER JOIN relation from source to target, with one equality key per
        // dimension column in chartParams order.
        List<Relation> relations = new ArrayList<>();
        List<ConnectionKey> connectionKey = new ArrayList<ConnectionKey>();
        ConnectionKey cKey;
        List<SceneColumn> charColumns = chartParams.getColumns();
        for (SceneColumn sc : charColumns) {
            if ("dimension".equals(sc.getAreaType())) {
                cKey = new ConnectionKey();
                Column sourceColumn = new Column();
                // DATE dimensions join on the alias on both sides, because buildFootSourceTable
                // adds a formatted date column under that alias. Other dimensions join the source
                // name to the target alias.
                if (sc.getType().equals("DATE")) {
                    sourceColumn.setName(sc.getAliasName());
                } else {
                    sourceColumn.setName(sc.getName());
                }
                Column targetColumn = new Column();
                targetColumn.setName(sc.getAliasName());
                cKey.setSourceKey(sourceColumn);
                cKey.setTargetKey(targetColumn);
                cKey.setOperator(" = ");
                connectionKey.add(cKey);
            }
        }
        Relation relationItem = new Relation();
        relationItem.setConnectionBy(" INNER JOIN ");
        relationItem.setConnkeys(connectionKey);
        relationItem.setSourceTable(sourceTable);
        relationItem.setTargetTable(targetTable);
        relations.add(relationItem);
        return relations;
    }

    private PTable buildFootSourceTable(ChartParams chartParams) throws Exception {
        // create source table
        PTable basicTable = DataSetBuilder.getBasicTable(chartParams);
        // For each DATE dimension, builds a to-char column named by its alias. It is keyed by the
        // underlying field, which is originalName when present and name otherwise, and the format
        // defaults to yyyy-MM-dd when none is set.
        List<SceneColumn> sceneColumns = chartParams.getColumns();
        Map<String, Map<String, Column>> dateDimColFormats = new HashMap<>();
        for (SceneColumn col : sceneColumns) {
            if (col.getAreaType().equals("dimension") && col.getType().equals("DATE")) {
                Column c = new Column();
                String formatter = col.getDateFormatter();
                formatter = (formatter == null || "".equals(formatter)) ? "yyyy-MM-dd" : formatter;
                String keyName = col.getName();
                if (col.getOriginalName() != null) {
                    keyName = col.getOriginalName();
                }
                String expression = ExpressionFactory.getToChar(keyName, formatter);
                c.setExpression(new Expression(expression));
                c.setName(col.getAliasName());
                c.setTitle(col.getTitle());
                // Dimensions over the same date field share one inner map keyed by alias; for
                // example, orderDate used with formats yyyy and yyyy-MM gives two columns under
                // orderDate.
                Map<String, Column> colMap = dateDimColFormats.get(keyName);
                if (colMap == null) {
                    colMap = new HashMap<>();
                }
                colMap.put(c.getName(), c);
                dateDimColFormats.put(keyName, colMap);
            }
        }
        // 构建源结构表时，将date 类型维度字段保留为原始数据，这样可以方便后继的维度计算组织
        List<Table> tables = basicTable.getTables();
        // Only nested PTables are scanned. When one holds a column whose key is a collected date
        // field, each formatted column is added to that table and the raw column stays in place.
        for (Table tb : tables) {
            if (tb instanceof PTable) {
                PTable ptable = (PTable) tb;
                Map<String, Column> columns = ptable.getColumns();
                // The keys are copied to an array first, so the loop does not iterate the live key
                // set while addColumn changes the map.
                Object[] obj = columns.keySet().toArray();
                for (int i = 0; i < obj.length; i++) {
                    if (dateDimColFormats.keySet().contains(obj[i])) {
                        Map<String, Column> dateCols = dateDimColFormats.get(obj[i]);
                        if (dateCols == null || dateCols.isEmpty()) {
                            continue;
                        }
                        for (Map.Entry<String, Column> c : dateCols.entrySet()) {
                            ptable.addColumn(c.getValue());
                        }
                    }
                }
            }
        }

        return basicTable;
    }

    private PTable buildFootTargetTable(ChartParams chartParams, DataSourceModel dataSource, VModel model)
            throws Exception {
        // create target table
        PTable targetTable = new PTable();
        // Clears the order on the caller's VModel before the SQL is built; the change persists on
        // that object.
        model.setOrder(null);
        String sql = ChartDataUtil.buildSqlResult(model, chartParams, dataSource).getSql();
        // For a webmem data source, the built string is JSON, and the query text is read from its
        // sql key.
        if ("webmem".equals(dataSource.getType())) {
            Map<String, Object> json = (Map<String, Object>) JSONUtils.json2JavaBean(sql, Map.class);
            sql = (String) json.get("sql");
        }
        // Wraps the query as an SQL-type PTable named TEST, the same name as the outer footer
        // table.
        targetTable.setSql(sql);
        targetTable.setName("TEST");
        targetTable.setType(SQLTable.EPTableType.SQL);
        return targetTable;
    }

    private List<SceneColumn> filterFootColumns(List<SceneColumn> tempcolumns) {
        List<SceneColumn> columns = new ArrayList<SceneColumn>();
        // A column passes only if its area type is measure, its expression map has no
        // calculateType, and its type is not NONE. For example, a dimension or a measure with
        // calculateType set is dropped, and the input order is kept.
        boolean canFoot = true;
        for (SceneColumn sceneColumn : tempcolumns) {
            canFoot = true;
            if (!sceneColumn.getAreaType().equals("measure")) {
                canFoot = false;
            } else {
                if (sceneColumn.getExpression().get("calculateType") != null) {
                    canFoot = false;
                }
                if (sceneColumn.getExpression().get("type") != null
                        && sceneColumn.getExpression().get("type").equals("NONE")) {
                    canFoot = false;
                }

            }
            if (canFoot) {
                columns.add(sceneColumn);
            }

        }
        return columns;
    }

    private boolean hasDimension(VModel model) {
        // True only when the model has a dimension with at least one column; a null dimension or a
        // null column list counts as none.
        Dimension dim = model.getDimension();
        boolean hasDimension = false;
        if (dim != null && dim.getColumns() != null && dim.getColumns().size() > 0) {
            hasDimension = true;
        }
        return hasDimension;
    }

    /**
     * 
     * 描述: 获取聚合表达式
     * 方法名: getExpression
     */
    private String getExpression(String aliasName, Map map) {
        // MAX 最大值;MIN 最小值;SUM 求和;AVG 平均值;COUNT 计数
        String result = "";
        // Maps the agg option to an ExpressionFactory call over the given name or expression, and
        // any value not listed, including SUM, falls back to a sum. The agg entry must not be
        // null, because toString is called on it.
        switch (map.get("agg").toString()) {
            case "MAX":
                result = ExpressionFactory.getMax(aliasName);
                break;
            case "MIN":
                result = ExpressionFactory.getMin(aliasName);
                break;
            case "AVG":
                result = ExpressionFactory.getAvg(aliasName);
                break;
            case "COUNT":
                result = ExpressionFactory.getCount(aliasName);
                break;
            case "COUNT_DISTINCT":
                result = ExpressionFactory.getCountDistinct(aliasName);
                break;
            case "STDDEV_POP":
                result = ExpressionFactory.getStdDevPop(aliasName);
                break;
            case "VAR_POP":
                result = ExpressionFactory.getVarPop(aliasName);
                break;
            default:
                result = ExpressionFactory.getSum(aliasName);
                break;
        }
        return result;
    }
}
