/*
 * Generates Spark SQL for virtual models and physical tables. vModelToSQL assembles SELECT, FROM,
 * WHERE, GROUP BY and HAVING from a VModel, rendering parent models recursively as subqueries.
 * pTableToSQL builds one table's query and then applies its Limit through
 * SparkSqlFactoryBase.limitToSQL. A set order is not emitted as ORDER BY; it becomes a
 * ROW_NUMBER() column named SYS_COLUMN_SPARKSQL_PREFIX_RN, which limitToSQL detects in order to
 * page by row number.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.factory;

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
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.List;
import java.util.Map;

/**
 * 虚表 Query
 */
public class SparkSqlVFactory extends VFactoryBase {
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new SparkSqlStatementVisitor(expr.getParent(), this.getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealHiveName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return SparkSqlFactoryBase.limitToSQL(this, limit, modelSql);
    }

    protected String vModelToSQL(VModel model) throws SqlGeneratorException {
        // A model needs tables or a parent model, and may not combine table relations with a
        // parent; either violation throws before any SQL is built.
        if (model.getTables() == null && model.getParents() == null) {
            throw new SqlGeneratorException("模型中必须设置Tables列表,或者父模型！");
        } else if (model.getTablesRelations() != null && model.getTablesRelations().size() > 0 && model.getParents() != null) {
            throw new SqlGeneratorException("“表间关联关系”和“父模型”不能同时出现！");
        }
        String filterSql = filterToSQL(model.getFilter());
        String measureSql = measureToSQL(model.getMeasure());
        String dimemSelSQL = "";
        String havingSQL = "";
        // Dimension columns pass through filterOnlyGroupColumn with the dimension's onlyGroup
        // setting before entering the select list; they go into GROUP BY only when isGroup is
        // true.
        if (model.getDimension() != null) {
            dimemSelSQL = columnsToSql(filterOnlyGroupColumn(model.getDimension().getColumns(), model.getDimension().getOnlyGroup()), ",", Column.EUNDER_TYPE.TABLE);
        }
        String dimensionGroupSql = "";
        Dimension dim = model.getDimension();
        if (null != dim && model.getDimension().isGroup()) {
            dimensionGroupSql = dimensionToSQL(dim);
        }
        if (model.getHaving() != null) {
            havingSQL = havingToSql(model.getHaving());
        }
        String relationSql = relationsToSQL(model.getTablesRelations());
        String parentsSql = "";
        if (model.getParents() != null) {
            // Parent models are rendered recursively, and the result becomes a parenthesised
            // subquery in FROM.
            parentsSql = vModelToSQL(model.getParents());
        }
        String orderSql = orderToSQL(model.getOrder());
        String rowNumberStr = "";
        StringBuilder sbuilder = new StringBuilder(" SELECT ");
        // The select list is * only when there are neither measures nor dimensions; otherwise
        // measures come first, then dimensions, with a comma only when both exist. For example,
        // measure sum(x) and dimension a give SELECT sum(x),a.
        if (measureSql.equals("") && dimemSelSQL.equals("")) {
            sbuilder.append(" ").append("*").append(" ");
        }

        if (!measureSql.equals("")) {
            sbuilder.append(measureSql);
        }
        if (!dimemSelSQL.equals("") && !measureSql.equals("")) {
            sbuilder.append(",").append(dimemSelSQL);
        } else {
            sbuilder.append(dimemSelSQL);
        }
        // The order becomes a row-number column appended to the select list, so limitToSQL finds
        // "ROW_NUMBER()" in this SQL and pages with rn <= end and rn > start-1.
        if (!orderSql.equals("")) {
            rowNumberStr = new StringBuilder().append("ROW_NUMBER() OVER( ORDER BY ").append(orderSql).append(") AS ").append(SparkSqlFactoryBase.SYS_COLUMN_SPARKSQL_PREFIX_RN).toString();
            sbuilder.append(",").append(rowNumberStr).append(" ");
        }

        sbuilder.append(" FROM ");
        // With no relations and no parent, exactly one table is required; zero tables or several
        // throw.
        if (relationSql.equals("") && parentsSql.equals("")) {
            if (model.getTables().size() > 1 || model.getTables().size() == 0) {
                throw new SqlGeneratorException(new StringBuilder().append("\"").append(VModel.class.getName()).append("\"").append("类对象在连接关系为空的情况下，只能有一个表对象！").toString());
            }
            String tableName = model.getTables().get(0).getName();
            String tableSql = tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE);
            // If tableToSQL returns just the name, the table is referenced directly; any other
            // text is wrapped in parentheses and given the alias from changeToAlias.
            if (tableName.equals(tableSql)) {
                sbuilder.append(" " + tableName + " ");
            } else {
                sbuilder.append(" ( ").append(tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
                sbuilder.append(" " + changeToAlias(tableName) + " ");
            }
        } else if (!relationSql.equals("")) {
            sbuilder.append(relationSql);
        } else if (!parentsSql.equals("")) {
            // The parent subquery is added without an alias.
            sbuilder.append(" ( ").append(parentsSql).append(" ) ");
        }
        if (!filterSql.equals("")) {
            sbuilder.append(" WHERE ").append(filterSql);
        }

        // Clauses follow SQL order: WHERE, then GROUP BY, then the having text exactly as
        // havingToSql returned it, with no keyword added here.
        if (!dimensionGroupSql.equals("")) {
            sbuilder.append(" GROUP BY ").append(dimensionGroupSql);
        }
        if (!havingSQL.equals("")) {
            sbuilder.append(havingSQL);
        }
        return sbuilder.toString();
    }

    /**
     * 表转换为SQL语句形式
     *
     * @param table
     * @param type  用于区分子视图节点，如果为VIEW，则通过视图的名称来查询视图，如果是表，则输入列名前面需要加上表名
     * @return
     * @throws SqlGeneratorException
     */
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        // The limit is applied to the finished SQL, so paging wraps or suffixes the whole table
        // query.
        String pSql = pTableToSqlNoLimit(table, type);
        if (table.getLimit() == null) {
            return pSql;
        } else {
            return limitToSQL(table.getLimit(), pSql);
        }
    }

    private String pTableToSqlNoLimit(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {

        if (table.getName() == null) {
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        }
        // Raw SQL is allowed only on SQL-typed tables; a non-blank sql on any other type throws.
        if (table.getSql() != null && !table.getSql().trim().isEmpty() && table.getType() != SQLTable.EPTableType.SQL) {
            throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        }
        Map<String, Column> columns = table.getColumnsMap();
        StringBuilder sbTC = new StringBuilder();
        //如果类型为sql
        if (table.getType() == SQLTable.EPTableType.SQL) {
            // An SQL table with no mapped columns returns its text as-is. Otherwise the text
            // becomes a subquery aliased by changeToAlias, and only the mapped columns are
            // selected.
            if (columns == null || columns.size() == 0) {
                sbTC.append(table.getSql());
            } else {
                sbTC.append(" SELECT ").append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE)).append(" FROM ").append(" ( ").append(table.getSql()).append(" ) ").append(changeToAlias(table));
            }
            return sbTC.toString();
        }
        String filterSQL = filterToSQL(table.getFilter());

        List<Relation> relations = table.getTablesRelations();
        String relationSql = relationsToSQL(relations);

        boolean haPTables = hasParentTables(table);


        // A table reference with nothing to add returns only its Hive-qualified name, not a
        // SELECT. Nothing to add means no relations, no filter, no parent tables, and all columns
        // original according to isAllOrign.
        if (type == PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("") && isAllOrign(columns) && !haPTables) {
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }

        sbTC.append(" SELECT ");
        if (columns == null || columns.size() == 0) {
            sbTC.append(" * ");
        } else {
            sbTC.append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE));
        }

        String orderSql = orderToSQL(table.getOrder());

        // Only a table with an order gets the row-number column in its select list, in the same
        // form vModelToSQL uses.
        if (orderSql.equals("")) {
            orderSql = "ROW_NUMBER() OVER(ORDER BY 1)";
        } else {
            orderSql = new StringBuilder().append("ROW_NUMBER() OVER( ORDER BY ").append(orderSql).append(") AS ").append(SparkSqlFactoryBase.SYS_COLUMN_SPARKSQL_PREFIX_RN).toString();
            sbTC.append(",").append(orderSql);
        }


        sbTC.append(" FROM ");
        if (!relationSql.equals("")) {
            sbTC.append(relationSql);
        } else if (haPTables) {
            // Without relations, there must be exactly one parent table, which is wrapped as a
            // subquery aliased by changeToAlias; several parents need relations to join them.
            if (table.getTables().size() > 1) {
                throw new SqlGeneratorException("多个父表间没有包含连接关系!");
            }
            sbTC.append(" ( ").append(tableToSQL(table.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
            sbTC.append(" " + changeToAlias(table));
        } else {
            sbTC.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
        }

        String dimensionGroupSql = "";
        GroupColumns dim = table.getGroupColumns();
        if (null != dim) {
            dimensionGroupSql = groupColumnsToSQL(dim);
        }
        // groupPos marks the end of the FROM part before GROUP BY is appended, so a non-nested
        // filter can later be inserted ahead of it. For example, SELECT a FROM t GROUP BY a with
        // filter x>1 becomes SELECT a FROM t WHERE x>1 GROUP BY a.
        int groupPos = sbTC.length();
        if (!dimensionGroupSql.equals("")) {
            sbTC.append(" GROUP BY ").append(dimensionGroupSql);
        }

        // A nested filter instead wraps the whole query, grouping included, as a subquery aliased
        // by the table name, and filters its output rows, so it can test grouped or computed
        // columns.
        if (table.isFilterNest()) {
            if (!filterSQL.equals("")) {
                StringBuilder selectPackBuilder = new StringBuilder().append(" SELECT ").append(" ").append("*").append(" ").append(" FROM ").append(" ( ");
                selectPackBuilder.append(sbTC).append(" ) ");
                selectPackBuilder.append(" ");
                selectPackBuilder.append(changeToAlias(table.getName()));
                selectPackBuilder.append(" ");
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
