/*
 * Turns VModel and PTable trees into DB2 SELECT text. vModelToSQL assembles measures and
 * dimensions and always adds a ROWNUMBER() column named DB2FactoryBase.SYS_COLUMN_DB2_PREFIX_RN.
 * Its FROM source is one table, the table relations or a recursively built parent model, followed
 * by WHERE, GROUP BY and HAVING. Paging happens afterwards in limitToSQL, which wraps a query and
 * filters on that column or on the limit's own column alias. pTableToSQL therefore adds the column
 * whenever a table has an order or a limit.
 */
package com.valdarex.tempo.datasource.type.db2.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.GroupColumns;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.List;
import java.util.Map;

public class DB2VFactory extends VFactoryBase {

    /**
     * 表达式转换为SQL语句
     *
     * @param expr 表达式
     * @return 例:SELECT * from TABLE
     * @throws SqlGeneratorException
     */
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {

        // A new visitor is built for each call, with the expression's parent as its context
        // column.
        return StatementAdapter.statmentToSQL(expr, new DB2StatementVisitor(expr.getParent(), getDbType()), this);
    }

    protected String dealTableName(String originName, String schema, String catalog) {

        return TableNameDealer.dealDb2Name(originName, schema, catalog);
    }

    /**
     * 转换为分页SQL
     *
     * @param limit 分页对象
     * @param modelSql 模型语句
     * @return 分页模型SQL语句
     * @throws SqlGeneratorException
     */
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {

        // Pages by row number, not OFFSET: for start 11 and end 20 from getLimitStartEnd, modelSql
        // is wrapped as rows_ and rows are kept where rows_.TEMPO_SP_OWER_PREFIX_DB2_RN is <= 20
        // and > 10.
        return DB2FactoryBase.limitToSQL(this, limit, modelSql);
    }

    /**
     * 模型对象转换到SQL语句
     *
     * @param model 模型对象
     * @return 例：SELECT xxx,xxx FROM xxx LEFT JOIN xxx ...
     * @throws SqlGeneratorException
     */
    @Override
    protected String vModelToSQL(VModel model) throws SqlGeneratorException {

        // A model needs either its own tables or a parent model to select from.
        if (model.getTables() == null && model.getParents() == null) {
            throw new SqlGeneratorException("模型中必须设置Tables列表,或者父模型！");
        }

        // An empty relations list does not count, so a parent model with no relations is allowed.
        if (model.getTablesRelations() != null && model.getTablesRelations().size() > 0 && model.getParents() != null) {
            throw new SqlGeneratorException("“表间关联关系”和“父模型”不能同时出现！");
        }


        // Each part is rendered up front, and an empty string marks a part as absent for the
        // choices further down.
        String filterSql = filterToSQL(model.getFilter());
        String measureSql = measureToSQL(model.getMeasure());
        String dimemSelSQL = "";
        String havingSQL = "";

        if (model.getDimension() != null) {

            dimemSelSQL = columnsToSql(filterOnlyGroupColumn(model.getDimension().getColumns(), model.getDimension().getOnlyGroup()), ",", Column.EUNDER_TYPE.TABLE);
        }

        String dimensionGroupSql = "";
        Dimension dim = model.getDimension();
        // Dimension columns are selected whenever a dimension exists, but GROUP BY is only emitted
        // when the dimension is marked as grouping.
        if (null != dim && model.getDimension().isGroup()) {
            dimensionGroupSql = dimensionToSQL(dim);
        }

        if (model.getHaving() != null) {

            havingSQL = havingToSql(model.getHaving());
        }

        String relationSql = relationsToSQL(model.getTablesRelations());

        // VModel PARENT
        String parentsSql = "";
        if (model.getParents() != null) {
            // The parent is rendered by this same method, so it carries its own row-number column
            // and is wrapped in parentheses below.
            parentsSql = vModelToSQL(model.getParents());
        }

        // The order is never emitted as an ORDER BY clause; it is used only inside the OVER clause
        // and decides how rows are numbered, which the paging relies on.
        String orderSql = orderToSQL(model.getOrder());

        // 拼接SELECT
        StringBuilder sbuilder = new StringBuilder(" SELECT ");

        // 度量和维度不能同时为空
        if (measureSql.equals("") && dimemSelSQL.equals("")) {
            throw new SqlGeneratorException("缺少度量或者维度列!");
        }

        if (!measureSql.equals("")) {
            sbuilder.append(measureSql);
        }

        // A comma is only needed when measures come before the dimension columns; otherwise the
        // dimension SQL is appended as is.
        if (!dimemSelSQL.equals("") && !measureSql.equals("")) {
            sbuilder.append(",").append(dimemSelSQL);
        } else {
            sbuilder.append(dimemSelSQL);
        }

        // ROWNUMBER() OVER(ORDER BY col_name)
        String rowNumberStr = "ROWNUMBER() OVER() AS " + DB2FactoryBase.SYS_COLUMN_DB2_PREFIX_RN;
        // If orderToSQL returned "A DESC", the column becomes ROWNUMBER() OVER( ORDER BY A DESC)
        // AS TEMPO_SP_OWER_PREFIX_DB2_RN; without an order, OVER() numbers rows in no defined
        // order.
        if (!orderSql.equals("")) {
            rowNumberStr = "ROWNUMBER() OVER( ORDER BY " + orderSql + ") AS "
                    + DB2FactoryBase.SYS_COLUMN_DB2_PREFIX_RN;
        }

        // 追加序号列
        sbuilder.append(",").append(rowNumberStr).append(" ");

        // 拼接FROM
        sbuilder.append(" FROM ");

        // Tables can only be null when a parent exists, and a parent always renders non-empty SQL,
        // so getTables() is non-null in this branch.
        if (relationSql.equals("") && parentsSql.equals("")) {
            // 无表间关联关系
            if (model.getTables().size() > 1 || model.getTables().size() == 0) {
                // Without relations or a parent, exactly one table is required, because nothing
                // would join several of them.
                throw new SqlGeneratorException(
                        "\"" + VModel.class.getName() + "\"" + "类对象在连接关系为空的情况下，只能有一个表对象！");
            }

            String tableName = model.getTables().get(0).getName();

            String tableSql = tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE);
            // A bare (quoted) table name is used as is. Anything else is wrapped as a subquery and
            // aliased from the table name.
            if (isBareTable(model.getTables().get(0), tableSql)) {
                sbuilder.append(" " + tableSql + " ");
            } else {
                sbuilder.append(" ( ").append(tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
                sbuilder.append(" " + changeToAlias(tableName) + " ");
            }
        } else if (!relationSql.equals("")) {
            // 表间关联
            sbuilder.append(relationSql);
        } else if (!parentsSql.equals("")) {
            // 存在VModel父模型
            sbuilder.append(" ( ").append(parentsSql).append(" ) ");
        }

        // 拼接FILTER
        if (!filterSql.equals("")) {
            sbuilder.append(" WHERE ").append(filterSql);
        }

        // 拼接分组
        if (!dimensionGroupSql.equals("")) {
            sbuilder.append(" GROUP BY ").append(dimensionGroupSql);
        }

        // 拼接HAVING
        if (!havingSQL.equals("")) {
            // No HAVING keyword is added here; havingSQL is appended exactly as havingToSql
            // returned it.
            sbuilder.append(havingSQL);
        }

        // No ORDER BY and no paging are added here; paging is left to limitToSQL.
        return sbuilder.toString();
    }

    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        String pSql = pTableToSqlNoLimit(table, type);
        // Without a limit the SQL is returned as built, with no paging wrapper.
        if (table.getLimit() == null) {
            return pSql;
        }
        // This needs the row-number column, which pTableToSqlNoLimit adds when the table has
        // an order or a limit.
        return limitToSQL(table.getLimit(), pSql);
    }

    private String pTableToSqlNoLimit(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {

        // Every table type needs a name, SQL tables included.
        if (table.getName() == null) {
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        }

        // SQL text is only allowed on SQL-type tables, and blank text counts as none.
        if ((table.getSql() != null) && !table.getSql().trim().isEmpty() && (table.getType() != SQLTable.EPTableType.SQL)) {
            throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        }

        Map<String, Column> columns = table.getColumnsMap();

        StringBuilder sbTC = new StringBuilder();

        // SQL类型表直接返回SQL语句
        if (table.getType() == SQLTable.EPTableType.SQL) {
            // For SQL-type tables, filters, relations, grouping and order are not applied. With
            // columns, the SQL is wrapped, aliased through changeToAlias(table) and only those
            // columns are projected; otherwise the text is returned unchanged.
            if (columns != null && columns.size() != 0) {
                sbTC.append(" SELECT ").append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE)).append(" FROM ").append(" ( ").append(table.getSql()).append(" ) ").append(changeToAlias(table));
            } else {
                sbTC.append(table.getSql());
            }
            return sbTC.toString();
        }

        String filterSQL = filterToSQL(table.getFilter());

        // （子）表间连接关系
        List<Relation> relations = table.getTablesRelations();
        String relationSql = relationsToSQL(relations);

        // 是否包含父表
        boolean haPTables = hasParentTables(table);

        // 如果不带连接关系，并且列全部只是表(Table)而不是SQL类型,直接反回表名称
        if (type == PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("") && isAllOrign(columns) && !haPTables
                && table.getLimit() == null) {
            // TABLE类型的对象名称包装成根据数据库类型包装(如给表名称加上引号等)
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }

        // 开始拼装表达式
        sbTC.append(" SELECT ");
        if (columns != null && columns.size() != 0) {
            sbTC.append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE));
        } else {
            sbTC.append(" * ");
        }

        // 排序
        // 自定义排序
        String orderSql = orderToSQL(table.getOrder());
        if (!orderSql.equals("") || table.getLimit() != null) {
            // An ordered or limited table gets the row-number column used by limitToSQL.
            orderSql = orderSql.equals("") ? "ROWNUMBER() OVER() AS " + DB2FactoryBase.SYS_COLUMN_DB2_PREFIX_RN
                    : "ROWNUMBER() OVER( ORDER BY " + orderSql + ") AS " + DB2FactoryBase.SYS_COLUMN_DB2_PREFIX_RN;
            sbTC.append(",").append(orderSql);
        }

        sbTC.append(" FROM ");
        // Relations take precedence, and parent tables are only used without them, in which case
        // exactly one is accepted.
        if (!relationSql.equals("")) {
            sbTC.append(relationSql);
        } else {
            if (haPTables) {
                if (table.getTables().size() > 1) {
                    throw new SqlGeneratorException("多个父表间没有包含连接关系!");
                }
                sbTC.append(" ( ").append(tableToSQL(table.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
                sbTC.append(" " + changeToAlias(table));
            } else {
                sbTC.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
            }
        }

        // 分组
        String dimensionGroupSql = "";
        GroupColumns dim = table.getGroupColumns();
        if (null != dim) {
            dimensionGroupSql = groupColumnsToSQL(dim);
        }

        // The position before GROUP BY is kept so that a non-nested filter can be inserted there;
        // " SELECT a FROM t GROUP BY a" with filter "x > 1" becomes " SELECT a FROM t WHERE x > 1
        // GROUP BY a".
        int groupPos = sbTC.length();
        if (!dimensionGroupSql.equals("")) {
            sbTC.append(" GROUP BY ").append(dimensionGroupSql);
        }

        // 过滤器是否套一层查询
        if (table.isFilterNest()) {
            // A nested filter is applied outside the grouped query, so it sees the inner select
            // list rather than the base table. SELECT * keeps the row-number column for paging,
            // and without a filter nothing is wrapped.
            if (!filterSQL.equals("")) {
                StringBuilder selectPackBuilder = new StringBuilder();
                selectPackBuilder.append(" SELECT ").append(" ").append("*").append(" ").append(" FROM ").append(" ( ");
                selectPackBuilder.append(sbTC).append(" ) ");
                selectPackBuilder.append(" ").append(changeToAlias(table.getName())).append(" ");
                selectPackBuilder.append(" WHERE ").append(filterSQL);

                sbTC = selectPackBuilder;
            }

        } else {
            if (!filterSQL.equals("")) {
                sbTC.insert(groupPos, " WHERE " + filterSQL);
            }
        }
        return sbTC.toString();
    }

}
