package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.ConnectionKey;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Filter;
import com.valdarex.tempo.sql.model.core.GroupColumns;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 物理层模型(PModel)的 SQL 生成. 各数据库的工厂继承它, 覆盖表名处理(dealTableName)、分页(limitToSQL)
 * 与表达式翻译(statmentToSQL); 本类自身按通用 SQL 生成(表名不加引号, "limit n offset m" 分页).
 */
public class FactoryBase implements IFactoryBase {

    private String dbType;

    @Override
    public String getDbType() {
        return dbType;
    }

    @Override
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    /**
     * 模型对象转换到SQL语句, 模型带分页时追加分页.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public String modelToSQL(Model model) throws SqlGeneratorException {
        if (!(model instanceof PModel)) {
            throw new SqlGeneratorException("不支持的模型类型: " + (model == null ? null : model.getClass().getName()));
        }
        String sql = pModelToSQL((PModel) model);
        if (model.getLimit() != null) {
            sql = limitToSQL(model.getLimit(), sql);
        }
        return sql;
    }

    /**
     * 模型的唯一一张表生成查询, 模型有排序时在外层排序.
     */
    protected String pModelToSQL(PModel model) throws SqlGeneratorException {
        if (model.getTables() == null || model.getTables().size() != 1) {
            throw new SqlGeneratorException("\"" + PModel.class.getName() + "\"" + "类对象必须有且只有一个表对象！");
        }
        PTable table = model.getTables().get(0);
        String tableSql = tableToSQL(table, PTable.ET_UNDER_TYPE.MODEL);
        String orderSql = orderToSQL(model.getOrder());
        if (orderSql.equals("")) {
            return tableSql;
        }
        return " SELECT * FROM " + fromTable(table, tableSql) + " ORDER BY " + orderSql;
    }

    /**
     * 表转换为SQL语句, 表带分页时追加分页.
     *
     * @param type 表所处的位置. 作为 FROM 中的表(TABLE)且只取原始列、没有过滤、分组、排序、分页、关联和父表时, 只返回表名
     */
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        String sql = pTableToSqlNoLimit(table, type);
        if (table.getLimit() == null) {
            return sql;
        }
        return limitToSQL(table.getLimit(), sql);
    }

    private String pTableToSqlNoLimit(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        if (table.getName() == null) {
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        }
        if (table.getSql() != null && !table.getSql().trim().isEmpty() && table.getType() != SQLTable.EPTableType.SQL) {
            throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        }
        Map<String, Column> columns = table.getColumnsMap();
        // SQL类型的表: 没有列时直接使用SQL, 有列时从SQL中选出各列
        if (table.getType() == SQLTable.EPTableType.SQL) {
            if (columns == null || columns.isEmpty()) {
                return table.getSql();
            }
            return " SELECT " + mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE) + " FROM " + " ( "
                    + table.getSql() + " ) " + changeToAlias(table);
        }
        String filterSQL = filterToSQL(table.getFilter());
        String relationSql = relationsToSQL(table.getTablesRelations());
        boolean hasParents = hasParentTables(table);
        if (type == PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("")
                && table.getGroupColumns() == null && table.getOrder() == null && table.getLimit() == null
                && isAllOrign(columns) && !hasParents) {
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }
        StringBuilder sb = new StringBuilder(" SELECT ");
        if (columns == null || columns.isEmpty()) {
            sb.append(" * ");
        } else {
            sb.append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE));
        }
        sb.append(" FROM ");
        if (!relationSql.equals("")) {
            sb.append(relationSql);
        } else if (hasParents) {
            if (table.getTables().size() > 1) {
                throw new SqlGeneratorException("多个父表间没有包含连接关系!");
            }
            Table parent = table.getTables().get(0);
            sb.append(fromTable(parent, tableToSQL(parent, PTable.ET_UNDER_TYPE.TABLE)));
        } else {
            sb.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
        }
        // 过滤条件套一层查询时作用于本表的输出列(包括分组结果)
        if (!filterSQL.equals("") && !table.isFilterNest()) {
            sb.append(" WHERE ").append(filterSQL);
        }
        String groupSql = groupColumnsToSQL(table.getGroupColumns());
        if (!groupSql.equals("")) {
            sb.append(" GROUP BY ").append(groupSql);
        }
        if (!filterSQL.equals("") && table.isFilterNest()) {
            sb = new StringBuilder(" SELECT * FROM ( ").append(sb).append(" ) ").append(changeToAlias(table.getName()))
                    .append(" WHERE ").append(filterSQL);
        }
        String orderSql = orderToSQL(table.getOrder());
        if (!orderSql.equals("")) {
            sb.append(" ORDER BY ").append(orderSql);
        }
        return sb.toString();
    }

    /**
     * 表转换为SQL: PTable 按 pTableToSQL, VTable 按它的物理层表.
     */
    protected String tableToSQL(Table table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        if (table instanceof PTable) {
            return pTableToSQL((PTable) table, type);
        }
        if (table instanceof VTable && ((VTable) table).getpTable() != null) {
            return pTableToSQL(((VTable) table).getpTable(), type);
        }
        throw new SqlGeneratorException("不支持的表类型: " + (table == null ? null : table.getClass().getName()));
    }

    /**
     * FROM 中的一张表: 只是表名时加上别名, 否则作为子查询加上别名.
     */
    protected String fromTable(Table table, String tableSql) {
        String alias = changeToAlias(table);
        Table source = table instanceof VTable ? ((VTable) table).getpTable() : table;
        if (source instanceof SQLTable) {
            SQLTable t = (SQLTable) source;
            if (tableSql.equals(dealTableName(t.getName(), t.getSchema(), t.getCatalog()))) {
                return tableSql + " " + alias;
            }
        }
        return " ( " + tableSql + " ) " + alias;
    }

    /**
     * 表间关联: 第一个关联的左表, 再依次 "连接方式 右表 ON 连接条件". 各表作为子查询, 以 changeToAlias 为别名,
     * 连接条件中的列按列名引用.
     */
    protected String relationsToSQL(List<Relation> relations) throws SqlGeneratorException {
        if (relations == null || relations.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Relation r : relations) {
            if (r.getSourceTable() == null) {
                throw new SqlGeneratorException("Relation对象的左表对象(sourceTable)不能为空(null)");
            }
            if (r.getTargetTable() == null) {
                throw new SqlGeneratorException("Relation对象的右表对象(targetTable)不能为空(null)");
            }
            if (r.getConnectionBy() == null) {
                throw new SqlGeneratorException("Relation对象的连接关键字(connectionBy)不能为空(null)");
            }
            if (sb.length() == 0) {
                sb.append(fromTable(r.getSourceTable(), tableToSQL(r.getSourceTable(), PTable.ET_UNDER_TYPE.RELATION)));
            }
            sb.append(" ").append(r.getConnectionBy().trim()).append(" ")
                    .append(fromTable(r.getTargetTable(), tableToSQL(r.getTargetTable(), PTable.ET_UNDER_TYPE.RELATION)));
            List<String> keys = new ArrayList<String>();
            if (r.getConnkeys() != null) {
                for (ConnectionKey k : r.getConnkeys()) {
                    keys.add(changeToAlias(r.getSourceTable()) + "." + k.getSourceKey().getName() + " "
                            + k.getOperator().trim() + " " + changeToAlias(r.getTargetTable()) + "." + k.getTargetKey().getName());
                }
            }
            if (!keys.isEmpty()) {
                sb.append(" ON ").append(StringUtils.join(keys, " AND "));
            }
        }
        return sb.toString();
    }

    /**
     * 列转换为SQL. 查询列与度量列为 DBSQL 类型时输出 "表达式 AS 列名"(表达式就是列名时只输出一次),
     * 其余位置只输出表达式; 没有表达式时输出列名.
     */
    public String columnToSQL(Column column, Column.EUNDER_TYPE type) throws SqlGeneratorException {
        if (column.getExpression() == null || column.getExpression().getStatment() == null) {
            return column.getName();
        }
        String statement = statmentToSQL(column.getExpression());
        if ((type == Column.EUNDER_TYPE.TABLE || type == Column.EUNDER_TYPE.MEASURE)
                && column.getcType() == Column.ECOLUMN_TYPE.DBSQL && column.getName() != null
                && !statement.trim().equals(column.getName())) {
            return statement + " AS " + column.getName();
        }
        return statement;
    }

    /**
     * 表达式转换为SQL语句
     */
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new StatementVisitorBase(expr.getParent(), getDbType()), this);
    }

    /**
     * 分页: 在 SQL 后追加 "limit 行数 offset 偏移".
     */
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = getLimitStartEnd(limit);
        int start = Math.max(startEnd[0], 1);
        int count = Math.max(startEnd[1] - start + 1, 0);
        return modelSql + " limit " + count + " offset " + (start - 1);
    }

    /**
     * 分页的起止行号, 从 1 开始并包含两端: limit(11,20) 为 {11, 20}.
     */
    public int[] getLimitStartEnd(Limit limit) throws SqlGeneratorException {
        if (limit == null || limit.getColumns() == null || limit.getColumns().isEmpty()
                || limit.getColumns().get(0).getExpression() == null) {
            throw new SqlGeneratorException("Limit对象缺少分页表达式limit(start,end)");
        }
        String statement = limit.getColumns().get(0).getExpression().getStatment();
        List<String> args = StatementAdapter.functionArgs(statement, "limit");
        if (args == null || args.size() != 2) {
            throw new SqlGeneratorException("分页表达式应为limit(start,end): " + statement);
        }
        try {
            return new int[]{Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1))};
        } catch (NumberFormatException e) {
            throw new SqlGeneratorException("分页表达式应为limit(start,end): " + statement, e);
        }
    }

    /**
     * 处理数据库表名称(按各数据库加引号等), 本类以 "." 连接 catalog、schema 与表名.
     */
    protected String dealTableName(String originName, String schema, String catalog) {
        List<String> names = new ArrayList<String>();
        for (String part : new String[]{catalog, schema, originName}) {
            if (StringUtils.isNotBlank(part)) {
                names.add(part);
            }
        }
        return StringUtils.join(names, ".");
    }

    /**
     * 由名称得到只含字母、数字与下划线的别名, 同一名称别名相同.
     */
    public String changeToAlias(String sourceName) {
        return "T_" + String.valueOf(sourceName.hashCode()).replace("-", "T");
    }

    public String changeToAlias(Table table) {
        return changeToAlias(table.getName());
    }

    protected String mapColumnsToSql(Map<String, Column> columns, String joinedBy, Column.EUNDER_TYPE type)
            throws SqlGeneratorException {
        return columns == null ? "" : columnsToSql(new ArrayList<Column>(columns.values()), joinedBy, type);
    }

    protected String columnsToSql(List<Column> columns, String joinedBy, Column.EUNDER_TYPE type)
            throws SqlGeneratorException {
        List<String> sqls = new ArrayList<String>();
        if (columns != null) {
            for (Column c : columns) {
                sqls.add(columnToSQL(c, type));
            }
        }
        return StringUtils.join(sqls, joinedBy);
    }

    /**
     * 各列是否都是原始列(表达式就是列名), 这样的表可直接以表名引用. 没有列时为 true.
     */
    protected boolean isAllOrign(Map<String, Column> columns) {
        if (columns == null) {
            return true;
        }
        for (Column c : columns.values()) {
            Expression e = c.getExpression();
            if (e == null || e.getStatment() == null || !e.getStatment().trim().equals(c.getName())) {
                return false;
            }
        }
        return true;
    }

    protected boolean hasParentTables(PTable table) {
        return table.getTables() != null && !table.getTables().isEmpty();
    }

    /**
     * 过滤条件, 多个条件以 AND 连接; 没有条件时为 "".
     */
    protected String filterToSQL(Filter filter) throws SqlGeneratorException {
        return conditionsToSql(filter == null ? null : filter.getColumns(), Column.EUNDER_TYPE.FILTER);
    }

    protected String conditionsToSql(List<Column> columns, Column.EUNDER_TYPE type) throws SqlGeneratorException {
        if (columns == null || columns.isEmpty()) {
            return "";
        }
        if (columns.size() == 1) {
            return columnToSQL(columns.get(0), type);
        }
        List<String> conditions = new ArrayList<String>();
        for (Column c : columns) {
            conditions.add("(" + columnToSQL(c, type) + ")");
        }
        return StringUtils.join(conditions, " AND ");
    }

    public String groupColumnsToSQL(GroupColumns groupColumns) throws SqlGeneratorException {
        return groupColumns == null ? "" : columnsToSql(groupColumns.getColumns(), ",", Column.EUNDER_TYPE.GROUPCOLUMNS);
    }

    /**
     * 排序, 各列的表达式如 "sum(x) desc"; 没有排序时为 "".
     */
    public String orderToSQL(Order order) throws SqlGeneratorException {
        return order == null ? "" : columnsToSql(order.getColumns(), ",", Column.EUNDER_TYPE.ORDER);
    }
}
