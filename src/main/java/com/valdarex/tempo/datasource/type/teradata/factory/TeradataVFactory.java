/*
 * Builds Teradata SELECT text from virtual models and table descriptions. Expressions, table names
 * and limits are handed to Teradata-specific helpers. vModelToSQL assembles measures, dimensions,
 * order, source, filter, grouping and having, and recurses into parent models. pTableToSQL builds
 * the table query through pTableToSqlNoLimit and then wraps it with limit SQL. Ordering becomes a
 * ROW_NUMBER column in the select list instead of an ORDER BY clause. pTableToSqlNoLimit stores
 * that column's alias on the table's Limit before the limit is applied.
 */
package com.valdarex.tempo.datasource.type.teradata.factory;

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

public class TeradataVFactory extends VFactoryBase {

    /**
     * Passes the expression's parent and this factory's database type to a Teradata visitor, and
     * passes this factory so the adapter can call back into it for nested parts.
     */
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr,
                new TeradataStatementVisitor(expr.getParent(), getDbType()), this);
    }

    /**
     * Used wherever a table is read directly: the plain name is qualified with schema and catalog
     * by TableNameDealer's Teradata rule.
     */
    protected String dealTableName(String originName,String schema,String catalog) {
        return TableNameDealer.dealTeradataName(originName,schema,catalog);
    }

    public String limitToSQL(Limit limit,String modelSql) throws SqlGeneratorException {
        return TeradataLimitFactory.limitToSQL(this, limit, modelSql);
    }

    /**
     * A model needs a table list or a parent model to read from, otherwise nothing can fill the
     * FROM clause.
     */
    protected String vModelToSQL(VModel model) throws SqlGeneratorException  {
        if(model.getTables() == null && model.getParents() == null)
            throw new SqlGeneratorException("模型中必须设置Tables列表,或者父模型！");
        // A model may join its own tables or read from a parent, not both; an empty relation list
        // counts as no relations.
        if(model.getTablesRelations() != null && model.getTablesRelations().size() > 0 && model.getParents() != null)
            throw new SqlGeneratorException("“表间关联关系”和“父模型”不能同时出现！");

        String filterSql = filterToSQL(model.getFilter());
        String measureSql = measureToSQL(model.getMeasure());

        String dimemSelSQL = "";
        String havingSQL = "";
        if (model.getDimension() != null)
            dimemSelSQL = columnsToSql(model.getDimension().getColumns(),
                    ",", Column.EUNDER_TYPE.TABLE);

        String dimensionGroupSql = "";
        Dimension dim = model.getDimension();
        if (null != dim && model.getDimension().isGroup())
            dimensionGroupSql = dimensionToSQL(dim);
        if (model.getHaving() != null)
            havingSQL = havingToSql(model.getHaving());

        String relationSql = relationsToSQL(model.getTablesRelations());

        // The parent is rendered by a recursive call, so a chain of parent models becomes one
        // nested subquery per level.
        String parentsSql = "";
        if (model.getParents() != null)
            parentsSql = vModelToSQL(model.getParents());
        // parentSql==null 不可能

        String orderSql = orderToSQL(model.getOrder());

        StringBuilder sbuilder = new StringBuilder(" SELECT ");
        // At least one of measures or dimensions must be present. Measures come first, and a comma
        // goes before the dimensions only when both exist.
        if (measureSql.equals("") && dimemSelSQL.equals(""))
            throw new SqlGeneratorException("缺少度量或者维度列!");

        if (!measureSql.equals(""))
            sbuilder.append(measureSql);
        if (!dimemSelSQL.equals("") && !measureSql.equals(""))
            sbuilder.append(",").append(dimemSelSQL);
        else
            sbuilder.append(dimemSelSQL);
        // A non-empty order is not emitted as ORDER BY; it becomes a ROW_NUMBER column named
        // TEMPO_SP_OWER_PREFIX_TD_RN after the selected columns.
        String orderConvertSql = "";
        if (!orderSql.equals(""))
            orderConvertSql = new StringBuilder().append(",ROW_NUMBER() OVER( ORDER BY ")
                    .append(orderSql).append(") AS ")
                    .append("TEMPO_SP_OWER_PREFIX_TD_RN").append(" ").toString();
        sbuilder.append(orderConvertSql);
        sbuilder.append(" FROM ");

        // With neither relations nor a parent, exactly one table must be listed; for example, a
        // list of zero or two tables throws.
        if (relationSql.equals("") && parentsSql.equals("")) {
            if (model.getTables().size() > 1 || model.getTables().size() == 0)
                throw new SqlGeneratorException("\"" + VModel.class.getName()
                        + "\"" + "类对象在连接关系为空的情况下，只能有一个表对象！");
            String tableName = model.getTables().get(0).getName();
            String tableSql = tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE);
            // If isBareTable accepts the table's SQL, it is placed directly; otherwise it is
            // wrapped in parentheses as a derived table aliased from its name.
            if(isBareTable(model.getTables().get(0), tableSql)){
                sbuilder.append(" " + tableSql + " ");
            }else{
                sbuilder.append(" ( ").append(tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE))
                        .append(" ) ");
                sbuilder.append(" " + changeToAlias(tableName ) + " ");
            }
        } else if (!relationSql.equals(""))
            sbuilder.append(relationSql);
        else if (!parentsSql.equals("")) {
            // The parent model's query is appended as a parenthesised subquery with no alias after
            // it.
            sbuilder.append(" ( ").append(parentsSql).append(" ) ");
        }
        if (!filterSql.equals(""))
            sbuilder.append(" WHERE ").append(filterSql);
        if (!dimensionGroupSql.equals(""))
            sbuilder.append(" GROUP BY ").append(dimensionGroupSql);
        // The having text is appended exactly as havingToSql returns it, with no keyword or
        // separator added here.
        if (!havingSQL.equals(""))
            sbuilder.append(havingSQL);
        return sbuilder.toString();
    }

    /**
     * 父模型TABLE 到SQL,存在Limit时追加分页语句
     *
     * @param table 表对象
     * @param type 所处类型
     * @return 生成的SQL
     * @throws SqlGeneratorException
     */
    @Override
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type)
            throws SqlGeneratorException {
        //表信息
        String pSql = pTableToSqlNoLimit(table,type);
        //limit信息
        if (table.getLimit() == null)
            return pSql;
        else
            return limitToSQL(table.getLimit(),pSql);

    }

    /**
     * Returns the table's SQL without any limit applied. As a side effect it sets the row number
     * alias on the table's Limit, which pTableToSQL then uses.
     */
    public String pTableToSqlNoLimit(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        if (table.getName() == null)
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        // SQL text is accepted only on SQL-typed tables; text that is empty after trimming is
        // treated as absent.
        if ((table.getSql() != null && !table.getSql().trim().isEmpty())
                && table.getType() != SQLTable.EPTableType.SQL)
            throw new SqlGeneratorException("Table对象的类不是SQL类型，"
                    + "但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        Map<String, Column> columns = table.getColumnsMap();
        StringBuilder sbTC = new StringBuilder();
        // For SQL tables, the raw query is returned when no columns are mapped; otherwise the
        // mapped columns are selected from it as an aliased subquery. Filter, relations, order and
        // grouping are not applied in this branch.
        if (table.getType() == SQLTable.EPTableType.SQL) {// 属于SQL
            if (columns == null || columns.size() == 0)// 判断列是否存在
                sbTC.append(table.getSql());
            else {
                sbTC.append(" SELECT ")
                        .append(mapColumnsToSql(columns,
                                ",", Column.EUNDER_TYPE.TABLE))
                        .append(" FROM ").append(" ( ").append(table.getSql())
                        .append(" ) ").append(changeToAlias(table));
            }
            return sbTC.toString();
        }

        String filterSQL = filterToSQL(table.getFilter());
        List<Relation> relations = table.getTablesRelations();
        String relationSql = relationsToSQL(relations);
        boolean haPTables = hasParentTables(table);
        // Shortcut when the table is used as a table and has no relations, no filter, only
        // original columns (as isAllOrign judges them) and no parents. In that case the qualified
        // name alone is returned, not a SELECT.
        if (type == PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("")
                && filterSQL.equals("") && isAllOrign(columns) && !haPTables)
            return dealTableName(table.getName(),table.getSchema(),table.getCatalog());

        sbTC.append(" SELECT ");
        if (columns == null || columns.size() == 0)
            sbTC.append(" * ");
        else
            sbTC.append(mapColumnsToSql(columns,
                    ",", Column.EUNDER_TYPE.TABLE));
        String orderSql = orderToSQL(table.getOrder());
        // The row number column is named RN_ followed by the alias changeToAlias produces for the
        // table name.
        String innerRN = "RN_" + changeToAlias(table.getName());
        // 设置Limit中的别名,
        Limit limit = table.getLimit();
        // Storing the alias here, before pTableToSQL calls limitToSQL, lets the limit SQL refer to
        // this column. The alias is set whether or not an order exists.
        if (limit != null)
            limit.setColumnAlia(innerRN);
        if (!orderSql.equals("")) {
            String tempRn = "ROW_NUMBER() OVER( ORDER BY " + orderSql
                    + ") AS " + innerRN;
            sbTC.append(",").append(tempRn);
        }
        sbTC.append(" FROM ");
        if (!relationSql.equals("")) {
            sbTC.append(relationSql);
        } else if (haPTables) {
            // When there are parent tables but no relations, only one parent is allowed; it
            // becomes an aliased subquery.
            if(table.getTables().size() > 1)
                throw new SqlGeneratorException("多个父表间没有包含连接关系!");
            sbTC.append(" ( ").append(tableToSQL(table.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE))
                    .append(" ) ");
            sbTC.append(" " + changeToAlias(table));
        } else {
            sbTC.append(dealTableName(table.getName(),
                    table.getSchema(),table.getCatalog()));
        }
        // A filter that is not nested goes into WHERE before GROUP BY, so it removes rows before
        // they are grouped.
        if (!table.isFilterNest() && !filterSQL.equals(""))
            sbTC.append(" WHERE ").append(filterSQL);
        String dimensionGroupSql = "";
        GroupColumns dim = table.getGroupColumns();
        if (null != dim)
            dimensionGroupSql = groupColumnsToSQL(dim);
        if (!dimensionGroupSql.equals(""))
            sbTC.append(" GROUP BY ").append(dimensionGroupSql);

        // A nested filter wraps the whole query, grouping included, as SELECT * FROM (...) alias
        // WHERE filter, so the condition applies to the grouped result.
        if (table.isFilterNest()) {
            if (!filterSQL.equals("")) {
                StringBuilder selectPackBuilder = new StringBuilder()
                        .append(" SELECT ").append(" ").append("*").append(" ")
                        .append(" FROM ").append(" ( ");
                selectPackBuilder.append(sbTC).append(" ) ");
                selectPackBuilder.append(" ").append(changeToAlias(table.getName())).append(" ");
                selectPackBuilder.append(" WHERE ").append(filterSQL);
                sbTC = selectPackBuilder;
            }
        }
        return sbTC.toString();
    }

}
