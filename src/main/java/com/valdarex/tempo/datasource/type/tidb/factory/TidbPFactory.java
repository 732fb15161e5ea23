/*
 * Turns PTable query models into MySQL-syntax SQL for TiDB. pTableToSQL first asks
 * isRelationHasSqlTable whether the related tables include SQL-type or column-less tables. If so,
 * it hands off to the base factory; otherwise pTableToSqlNoLimit assembles SELECT, FROM, WHERE,
 * GROUP BY and ORDER BY itself, and limitToSQL appends a MySQL limit. The join methods give every
 * table the alias T_ plus changeToAlias of that table, so FROM, ON and the select list agree.
 * dealTableColumnExpression rewrites column expressions on the shared model objects in place
 * before those methods read them.
 */
package com.valdarex.tempo.datasource.type.tidb.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.ConnectionKey;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.GroupColumns;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TidbPFactory extends FactoryBase {

    /**
     * Renders one column expression with a TiDB visitor bound to the expression's parent column
     * and this factory's database type.
     */
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new TidbStatementVisitor(expr.getParent(), getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealMysqlName(originName, schema, catalog);
    }

    /**
     * When isRelationHasSqlTable is true, the base factory's SQL is returned. That includes tables
     * with no sub-tables or no relations, so only joined tables that pass every check there take
     * the local path.
     */
    @Override
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {

        if(isRelationHasSqlTable(table)) {
            return super.pTableToSQL(table, type);
        }

        String pSql = pTableToSqlNoLimit(table, type);
        if(table.getLimit() == null) {
            return pSql;
        }

        return limitToSQL(table.getLimit(), pSql);
    }

    /**
     * 判断关联的表中是否含有SQL类型的表或缺少字段的表，结果缓存到各表的normalTable属性
     */
    private boolean isRelationHasSqlTable(PTable table) throws SqlGeneratorException {
        // A flag stored by an earlier call, possibly while a parent table was processed, is reused
        // without rescanning.
        if(table.isNormalTable() != null) {
            return table.isNormalTable().booleanValue();
        }

        List<Table> tables = table.getTables();
        if(tables != null && tables.size() > 0 ) {
            List<Relation> relations = table.getTablesRelations();
            if(relations != null && relations.size() > 0) {
                boolean isOK = false;

                // isOK only ever changes from false to true, so breaks that leave just an inner
                // loop keep the result. The outer break stops at the first relation end with no
                // column map. Both ends are cast to PTable, so other Table types throw
                // ClassCastException.
                for(Relation relation : relations) {

                    Table sourceTable = relation.getSourceTable();
                    if(sourceTable.getColumnsMap() == null) {
                        isOK = true;
                        break;
                    }

                    PTable sourcePTable = (PTable) sourceTable;
                    List<Table> sourcePTables = sourcePTable.getTables();
                    if(sourcePTables != null) {
                        for(Table t : sourcePTables) {
                            PTable item = (PTable)t;
                            // On the source side only SQL-type sub-tables count; on the target
                            // side below, a sub-table without a column map counts too.
                            if(item.getType() == SQLTable.EPTableType.SQL) {
                                isOK = true;
                                break;
                            }
                        }
                    }

                    Table targetTable = relation.getTargetTable();
                    if(targetTable.getColumnsMap() == null) {
                        isOK = true;
                        break;
                    }

                    PTable targetPTable = (PTable) targetTable;
                    List<Table> targetPTables = targetPTable.getTables();
                    if(targetPTables!= null) {
                        for(Table t : targetPTables) {
                            PTable item = (PTable)t;
                            if(item.getType() == SQLTable.EPTableType.SQL || item.getColumnsMap() == null) {
                                isOK = true;
                                break;
                            }
                        }
                    }

                }

                //将查询出来的表进行存储
                for(Table tableItem : table.getTables()) {
                    ((PTable) tableItem).setNormalTable(isOK);
                }

                // The same flag is stored on both ends of every relation, so when one of them
                // reaches pTableToSQL later, isNormalTable answers at once.
                for(Relation relation : table.getTablesRelations()) {
                    ((PTable)relation.getSourceTable()).setNormalTable(isOK);;
                    ((PTable)relation.getTargetTable()).setNormalTable(isOK);
                }

                table.setTables(tables);
                return isOK;

            }else {
                // No relations, like no sub-tables below, yields true without caching anything.
                return true;
            }
        }else {
            return true;
        }
    }

    /**
     * Makes an identifier from the name's hashCode, turning a minus sign into T. For example, "ab"
     * has hashCode 3105 and gives T_3105, and a hash of -42 gives T_T42. Equal names always give
     * the same alias.
     */
    public String changeToAlias(String sourceName) {
        String alias = String.valueOf(sourceName.hashCode());
        alias = alias.replace("-", "T");
        return "T_" + alias;
    }

    private String pTableToSqlNoLimit(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        // Checks run before any SQL is built: a name is required, and raw SQL is accepted only on
        // SQL-type tables.
        if (table.getName() == null) {
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        }
        if (table.getSql() != null && !table.getSql().trim().isEmpty() && table.getType() != SQLTable.EPTableType.SQL) {
            throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        }
        if (type == PTable.ET_UNDER_TYPE.RELATION) {
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }
        Map<String, Column> columns = table.getColumnsMap();
        StringBuilder sbTC = new StringBuilder();
        // An SQL-type table without a column map returns its raw SQL as is. Otherwise the raw SQL
        // becomes a subquery: SELECT columns FROM ( sql ) alias.
        if (table.getType() == SQLTable.EPTableType.SQL) {
            if (columns == null || columns.size() == 0) {
                sbTC.append(table.getSql());
            } else {
                sbTC.append(" SELECT ")
                        .append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE)).append(" FROM ").append(" ( ")
                        .append(table.getSql()).append(" ) ").append(changeToAlias(table));
            }
            return sbTC.toString();
        }
        String filterSQL = filterToSQL(table.getFilter());
        List<Relation> relations = table.getTablesRelations();
        //如果有表达式则需要处理
        relations = dealRelationExpression(relations, columns);
        // Column expressions of the joined tables were qualified just above, so the join text and
        // select list see alias.originName forms.
        String relationSql = relationsToSQL2(relations);
        boolean haPTables = hasParentTables(table);
        // A plain read with no join, no filter, only original columns and no parent tables needs
        // no SELECT; the bare qualified name is returned.
        if (type == PTable.ET_UNDER_TYPE.TABLE
                && relationSql.equals("")
                && filterSQL.equals("")
                && isAllOrign(columns)
                && haPTables == false) {
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }
        sbTC.append(" SELECT ");
        if (columns == null || columns.size() == 0) {
            sbTC.append(" * ");
        } else {
            Column.EUNDER_TYPE etype = relations != null && relations.size() > 0 ? Column.EUNDER_TYPE.RELATION : Column.EUNDER_TYPE.TABLE;
            // With joins, the select items come from each joined table's own column map; this
            // table's map only supplies the output aliases.
            if (relations != null && relations.size() > 0) {
                sbTC.append(mapRelationColumnsToSql(relations, columns));
            } else {
                sbTC.append(mapColumnsToSql(columns, ",", etype));
            }
        }
        sbTC.append(" FROM ");

        // FROM uses the join text first, then a single parent table as an aliased subquery, then
        // the table itself. Two or more parents without relations cannot be joined and throw.
        if (!relationSql.equals("")) {
            sbTC.append(relationSql);
        } else if (haPTables) {
            if (table.getTables().size() > 1) {
                throw new SqlGeneratorException("多个父表间没有包含连接关系!");
            } else {
                sbTC.append(" ( ").append(tableToSQL(table.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
                sbTC.append(" " + changeToAlias(table) );
            }
        } else {
            sbTC.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
        }

        String dimensionGroupSql = "";
        GroupColumns dim = table.getGroupColumns();
        if (null != dim) {
            dimensionGroupSql = groupColumnsToSQL(dim);
        }
        // When isFilterNest is false, the filter is a WHERE before GROUP BY. When it is true, the
        // grouped query is wrapped and filtered afterwards, e.g. SELECT * FROM ( SELECT ... GROUP
        // BY g ) alias WHERE f.
        if (!table.isFilterNest() && !filterSQL.equals("")) {
            sbTC.append(" WHERE ").append(filterSQL);
        }
        if (!dimensionGroupSql.equals("")) {
                sbTC.append(" GROUP BY ").append(dimensionGroupSql);
        }
        if (table.isFilterNest()) {
            if (!filterSQL.equals("")) {
                StringBuilder selectPackBuilder = new StringBuilder()
                        .append(" SELECT ")
                        .append(" ")
                        .append("*")
                        .append(" ")
                        .append(" FROM ")
                        .append(" ( ");
                selectPackBuilder.append(sbTC).append(" ) ");
                selectPackBuilder.append(" ");
                selectPackBuilder.append(this.changeToAlias(table.getName()));
                selectPackBuilder.append(" ");
                selectPackBuilder.append(" WHERE ").append(filterSQL);

                sbTC = selectPackBuilder;
            }
        }

        // ORDER BY goes after any nesting, so it sorts the outer result.
        if (table.getOrder() != null) {
            String orderSql = orderToSQL(table.getOrder());
            if (!orderSql.equals("")) {
                        sbTC.append(" ").append(" ORDER BY ").append(orderSql);
            }
        }

        return sbTC.toString();

    }

    /**
     * Converts the start and end from getLimitStartEnd into MySQL's offset and count: start 11 and
     * end 20 give limit 10 , 10. A start below 1 is raised to 1 and an end below 0 to 0, so 0 and
     * 0 give limit 0 , 0.
     */
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = getLimitStartEnd(limit);

        if (startEnd[0] < 1)
            startEnd[0] = 1;

        if (startEnd[1] < 0)
            startEnd[1] = 0;

        return modelSql
                + " " + "limit"
                + " " + (startEnd[0] - 1)   // -1,表示从第几行后面开始取数
                + " " + ","
                + " " + (startEnd[1] - startEnd[0] + 1);  // 第二个参数：要取的行数

    }

    /**
     * Builds a join's select list from each relation's source and then target columns. A column
     * whose expression is still just its original name becomes alias.originName, and any other
     * expression is rendered by statmentToSQL. An output alias already used is skipped, so a table
     * in several relations, or two columns with one alias, contributes only the first occurrence.
     * Both column maps must be non-null.
     */
    public String mapRelationColumnsToSql(List<Relation> relations, Map<String, Column> columns) throws SqlGeneratorException {
        StringBuffer sql = new StringBuffer("");
        Set<String> aliasSet = new HashSet<>();
        for (Relation relation : relations) {

            Table sourceTable = relation.getSourceTable();
            Table targetTable = relation.getTargetTable();

            String sourceAlias = "T_" + changeToAlias(sourceTable);
            String targetAlias = "T_" + changeToAlias(targetTable);

            dealTableColumnExpression(sourceTable);
            dealTableColumnExpression(targetTable);

            Map<String, Column> sourceColumns = sourceTable.getColumnsMap();
            Map<String, Column> targetColumns = targetTable.getColumnsMap();

            for (Map.Entry<String, Column> c : sourceColumns.entrySet()) {

                Column columnItem = c.getValue();
                String statement = columnItem.getExpression().getStatment();
                if (statement.equals(columnItem.getOriginName())) {
                    statement = sourceAlias + "." + columnItem.getOriginName();
                } else {
                    statement = statmentToSQL(columnItem.getExpression());
                }
                String alias = findAliasFromColumns(columns, columnItem.getName());
                if (aliasSet.contains(alias)) {
                    continue;
                }
                sql.append(statement);
                sql.append(" ");
                sql.append(alias);
                sql.append(",");
                aliasSet.add(alias);
            }

            for (Map.Entry<String, Column> c : targetColumns.entrySet()) {

                Column columnItem = c.getValue();
                String statement = columnItem.getExpression().getStatment();
                if (statement.equals(columnItem.getOriginName())) {
                    statement = targetAlias + "." + columnItem.getOriginName();
                } else {
                    statement = statmentToSQL(columnItem.getExpression());
                }

                String alias = findAliasFromColumns(columns, columnItem.getName());
                if (aliasSet.contains(alias)) {
                    continue;
                }
                sql.append(statement);
                sql.append(" ");
                sql.append(alias);
                sql.append(",");
                aliasSet.add(alias);
            }

        }

        // Drops the trailing comma. If no column was appended, lastIndexOf gives -1 and substring
        // throws StringIndexOutOfBoundsException.
        String sqlText = sql.toString();
        sqlText = sqlText.substring(0, sqlText.lastIndexOf(','));
        return sqlText;
    }

    private List<Relation> dealRelationExpression(List<Relation> relations, final Map<String, Column> columns) throws SqlGeneratorException {
        if (relations == null || relations.size() <= 0) {
            return relations;
        }
        for (Relation relation : relations) {
            dealTableColumnExpression(relation.getSourceTable());
            dealTableColumnExpression(relation.getTargetTable());
        }
        return relations;
    }

    /**
     * Rewrites each column expression of the table in place. Names of bare sibling columns become
     * alias.originName, and "(originName" becomes "(alias.originName". Names are matched
     * literally and only as whole identifiers.
     */
    private void dealTableColumnExpression(Table table) throws SqlGeneratorException {

        // Worked case with alias A: a bare column named amt with original name amount turns
        // another column's sum(amt) into sum(A.amount), and sum(amount) becomes the same through
        // the parenthesis rule.
        String alias = "T_" + changeToAlias(table);
        Map<String, Column> columns = table.getColumnsMap();
        //列名如果为空，则跳过
        if (columns == null ) {
            return ;
        }
        // Bare columns are collected before any rewriting, because a rewritten expression no
        // longer equals its original name.
        Set<String> originKeys = new HashSet<>();
        for (Map.Entry<String, Column> c : columns.entrySet()) {
            if (c.getValue().getExpression().getStatment().equals(c.getValue().getOriginName())) {
                originKeys.add(c.getKey());
            }
        }
        for (Map.Entry<String, Column> c : columns.entrySet()) {
            Column columnItem = c.getValue();
            String expr = columnItem.getExpression().getStatment();
            for (Map.Entry<String, Column> other : columns.entrySet()) {
                String currName = other.getValue().getName();
                String currOriginName = other.getValue().getOriginName();

                // contains is only a quick pre-check; the regex then matches whole identifiers.
                // (?U) makes \w Unicode-aware, and the lookbehind rejects a name preceded by a
                // word character or a dot, so A.amount is not qualified again when this method
                // runs twice on one table.
                if (expr.contains(currName) && originKeys.contains(other.getKey())) {
                    // The quoting keeps any regex characters in names and alias literal. Each
                    // result is stored at once, and later replacements build on it.
                    expr = expr.replaceAll("(?U)(?<![\\w.])" + Pattern.quote(currName) + "(?!\\w)", Matcher.quoteReplacement(alias + "." + currOriginName));
                    columnItem.getExpression().setStatment(expr);
                }
                // Any original name right after an opening parenthesis is qualified whether or not
                // its column is bare, e.g. count(amount) becomes count(A.amount).
                String s = "(" + currOriginName;
                if (expr.contains(s)) {
                    expr = expr.replaceAll("(?U)" + Pattern.quote(s) + "(?!\\w)", Matcher.quoteReplacement("(" + alias + "." + currOriginName));
                    columnItem.getExpression().setStatment(expr);
                }
            }
        }
    }

    /**
     * A column in the output map whose expression text equals the given name supplies its own name
     * as the alias; e.g. expression amount with name total gives total. With no match, the name
     * itself is used.
     */
    private String findAliasFromColumns(final Map<String, Column> columns, String columnName) {
        for (Map.Entry<String, Column> c : columns.entrySet()) {
            Column columnItem = c.getValue();
            if (columnItem.getExpression().getStatment().equals(columnName)) {
                return columnItem.getName();
            }
        }
        return columnName;
    }

    /**
     * Chains joins left to right. The first relation contributes its source table and alias; every
     * relation then adds connectionBy, its target, its alias and the ON condition, so later source
     * tables are not emitted again. Each piece ends in a space and they are joined with no
     * separator.
     */
    public String relationsToSQL2(List<Relation> relations) throws SqlGeneratorException {
        if (relations == null || relations.size() == 0) {
            return "";
        }

        List<String> result = new ArrayList<String>();
        for (Relation r : relations) {
            if (r.getSourceTable() == null) {
                throw new SqlGeneratorException("Relation对象的左表对象(sourceTable)不能为空(null)");
            }

            Table sourceTable = r.getSourceTable();
            String sourceAlias = "T_" + changeToAlias(sourceTable);

            Table targetTable = r.getTargetTable();
            String targetAlias = "T_" + changeToAlias(targetTable);
            if (r.getTargetTable() == null) {
                throw new SqlGeneratorException("Relation对象的右表对象(targetTable)不能为空(null)");
            }

            if (r.getConnectionBy() == null) {
                throw new SqlGeneratorException("Relation对象的连接关键字(connectionBy)不能为空(null)");
            }

            if (result.size() == 0) {
                result.add(tableToSQL(sourceTable, PTable.ET_UNDER_TYPE.RELATION) + " " + sourceAlias + " ");
            }
            result.add(r.getConnectionBy() + " " + tableToSQL(targetTable, PTable.ET_UNDER_TYPE.RELATION) + " " + targetAlias + " ON " + getConnKey(r.getConnkeys(), sourceAlias, targetAlias, r) + " ");
        }
        if (result.size() > 0) {
            return  StringUtils.join(result.toArray());
        }
        return "";
    }

    /**
     * Each key becomes source, operator and target, such as A.id = B.user_id, joined by AND. An
     * empty key list gives an empty string.
     */
    public String getConnKey(List<ConnectionKey> keys, String sAlias, String tAlias, Relation r) throws SqlGeneratorException {
        List<String> result = new ArrayList<String>();
        for (ConnectionKey k : keys) {
            String sourceKey = getKeyName(k.getSourceKey(), r.getSourceTable(), sAlias);
            String targetKey = getKeyName(k.getTargetKey(), r.getTargetTable(), tAlias);
            result.add(sourceKey + " " + k.getOperator() + " " + targetKey);
        }
        if (result.size() > 0) {
            return  StringUtils.join(result.toArray(), " AND ");
        }
        return "";
    }

    /**
     * A matching column without an original name is rendered from its expression, and one with an
     * original name becomes alias.originName. A key not found falls back to its own expression
     * text. The column map must be non-null.
     */
    private String getKeyName(Column key, Table table, String sAlias) throws SqlGeneratorException {
        String name = key.getName();
        Column columnItem;
        Map<String, Column> columns = table.getColumnsMap();
        for (Map.Entry<String, Column> c : columns.entrySet()) {
            columnItem = c.getValue();
            if (columnItem.getName().equals(name)) {
                if (columnItem.getOriginName() == null) {
                    return statmentToSQL(columnItem.getExpression());
                } else {
                    return sAlias + "." + columnItem.getOriginName();
                }
            }
        }
        return key.getExpression().getStatment();
    }
}
